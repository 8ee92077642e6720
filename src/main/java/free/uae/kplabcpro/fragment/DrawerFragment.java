package free.uae.kplabcpro.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.utils.UserDefaults;

import free.uae.kplabcpro.vpn.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Drawer menu. Every button tap is forwarded to the host as the view id of that button.
 */
public class DrawerFragment extends Fragment implements View.OnClickListener{

    /**
     * The result rounds toward zero in the given unit. For example, 47 hours converted to DAYS
     * gives 1. A negative result means the expiry date is already past.
     */
    private long getUnitBetweenDates(Date current, Date expiry, TimeUnit unit) {
        long diffInMillies = expiry.getTime() - current.getTime();
        return unit.convert(diffInMillies, TimeUnit.MILLISECONDS);
    }

    public DrawerFragment() {
        // Required empty public constructor
    }

    private DrawerListener listener;

    /**
     * This hook is called once the fragment is associated with its activity.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement DrawerListener. If it does not, this cast throws
        // ClassCastException.
        listener = (DrawerListener) context;
    }

    /**
     * Called to do initial creation of a fragment.
     *
     * @param savedInstanceState If the fragment is being re-created from
     *                           a previous saved state, this is the state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the drawer menu and shows the user name, expiry date and remaining days.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_drawer, container, false);
        v.findViewById(R.id.btn_privacy).setOnClickListener(this);
        v.findViewById(R.id.btn_disclaimer).setOnClickListener(this);
        v.findViewById(R.id.btn_copy).setOnClickListener(this);
        v.findViewById(R.id.btn_mail).setOnClickListener(this);
        v.findViewById(R.id.btn_logout).setOnClickListener(this);
        v.findViewById(R.id.llMenuBack).setOnClickListener(this);
        // Any failure while filling in the text is only logged, and the views keep whatever the
        // layout defines.
        try {
            TextView tvVersion = v.findViewById(R.id.tv_version);
            TextView tvUserName = v.findViewById(R.id.tvUserName);
            TextView tvExpiryDate = v.findViewById(R.id.tvExpiryDate);
            TextView tvRemainingDays = v.findViewById(R.id.tv_remaining_days);

            tvVersion.setText("Version 1.0.0");
            UserDefaults defaults = new UserDefaults(getActivity().getApplicationContext());
            tvUserName.setText(defaults.getUserName());
            tvExpiryDate.setText("Expiry Date: " + defaults.getValidity());
            String strDays;
            // Only counts above 1 use "days". So 0 and negative counts show "day left", for
            // example "-3 day left".
            if (getDaysBetweenDates() > 1) {
                strDays = getDaysBetweenDates() + " days left";
            } else {
                strDays = getDaysBetweenDates() + " day left";
            }
            tvRemainingDays.setText(strDays);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Gives whole days from today until the validity date, which is read in dd-MMM-yyyy format. If
     * the date is missing or cannot be parsed, the result is 0.
     */
    public long getDaysBetweenDates() {
        long days = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
        try {
            UserDefaults defaults = new UserDefaults(getActivity().getApplicationContext());
            // The current time is formatted and then parsed back, which drops it to midnight. Both
            // dates then start at midnight, so the difference is in whole days.
            Date dateCurrent = sdf.parse(sdf.format(new Date()));
            Date dateExp = sdf.parse(defaults.getValidity());
            days = getUnitBetweenDates(dateCurrent, dateExp, TimeUnit.DAYS);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return days;
    }

    @Override
    public void onClick(View view) {
        // The listener is null after onDetach, so a click that arrives after detaching would throw
        // here.
        listener.onDrawerListener(view.getId());
    }


    public interface DrawerListener {
        public void onDrawerListener(int id);
    }
}
