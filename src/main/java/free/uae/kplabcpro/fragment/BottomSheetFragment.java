/*
 * Shows a bottom sheet that lists servers read from stored JSON, lets the user search them by
 * name, and records the one picked. onCreateView parses the stored list with parseServers, marks
 * the saved position as connected, and hands the list to LocationsAdapter with this fragment as
 * its click listener. Each edit of the search field runs the adapter's filter. A row click lands
 * in onServerChanged, which saves the server and position through UserDefaults and passes the
 * position to the host, obtained in onAttach.
 */
package free.uae.kplabcpro.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.utils.UserDefaults;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import free.uae.kplabcpro.adapter.LocationsAdapter;
import free.uae.kplabcpro.model.Server;
import free.uae.kplabcpro.vpn.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BottomSheetFragment extends BottomSheetDialogFragment implements LocationsAdapter.ServerCheckedChangedListener {

    private EditText etSearch;
    private RecyclerView rvServersList;
    private ArrayList<Server> allServers = new ArrayList<>();
    private SheetListener listener;
    private LocationsAdapter adapter;

    public BottomSheetFragment() {
    }

    // Servers on network 0 or 1 are only listed when their connection type is 2
    ArrayList<Server> parseServers(String result) {
        // The field is replaced on each call, so the returned list holds only servers from this
        // result string.
        allServers = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(result);
            // org.json getString and getInt throw when a key is missing or cannot be converted, so
            // one incomplete entry sends control to the catch below.
            for (int i = 0; i <array.length() ; i++) {
                JSONObject object = array.getJSONObject(i);
                if (object != null) {
                    String ip = object.getString("ip");
                    String bundle_name = object.getString("bundleName");
                    String ip_name = object.getString("ipName");
                    String note = object.getString("note");
                    String type_txt = object.getString("typeTxt");
                    String priority = object.getString("priority");
                    String config = object.getString("config");
                    String countryName = object.getString("countryName");
                    String countryCode = object.getString("countryCode");
                    int type = object.getInt("type");
                    int network = object.getInt("network");
                    int connection_type = object.getInt("connection_type");
                    String sslIp = object.getString("ssl_ip");
                    Server server = new Server();
                    server.ip = ip;
                    server.bundleName = bundle_name;
                    server.ipName = ip_name;
                    server.note = note;
                    server.typeTxt = type_txt;
                    server.priority = priority;
                    server.type = type;
                    server.config = config;
                    server.network = network;
                    server.connectType = connection_type;
                    server.sslIP = sslIp;
                    server.countryName = countryName;
                    server.countryCode = countryCode;
                    // For example, an entry with network 1 and connection_type 0 is dropped, while
                    // one with network 2 is kept whatever its connection type.
                    if (network == 0 || network == 1) {
                        if (connection_type == 2) {
                            allServers.add(server);
                        }
                    } else {
                        allServers.add(server);
                    }

                }
            }
            return allServers;
        } catch (Exception e) {
            e.printStackTrace();
            // On any parse failure every server gathered so far is discarded and the sheet shows
            // an empty list.
            return new ArrayList<>();
        }
    }

    /**
     * This hook is called once the fragment is associated with its activity.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host context must implement SheetListener; otherwise this cast throws
        // ClassCastException when the fragment attaches.
        listener = (SheetListener) context;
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
     * Builds the server list from the stored servers and marks the selected one as connected.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_bottom_sheet, container, false);

        rvServersList = v.findViewById(R.id.rvServersList);


        UserDefaults defaults = new UserDefaults(getActivity().getApplicationContext());
        String result = defaults.getServerList();
        // The stored string is parsed again each time the view is built, so the list reflects the
        // latest saved server data.
        allServers = parseServers(result);
        // All flags are cleared first so that at most one row, the saved position, is shown as
        // connected.
        for (int i = 0; i < allServers.size(); i++) {
            allServers.get(i).isConnected = false;
        }
        int selectedPosition = defaults.getSelectedServerPosition();
        // The saved position indexes the list after the network filtering in parseServers; a value
        // of -1 or one past the end, for example after the list shrank, marks no row.
        if (selectedPosition >= 0 && selectedPosition < allServers.size()) {
            allServers.get(selectedPosition).isConnected = true;
        }

        LinearLayoutManager manager = new LinearLayoutManager(getActivity().getApplicationContext());
        rvServersList.setLayoutManager(manager);
        rvServersList.setHasFixedSize(true);
        rvServersList.setClipToPadding(true);
        // The adapter keeps this same list object as both its full and displayed list, so the
        // connected flags set above are what it draws.
        adapter = new LocationsAdapter(getActivity(), allServers, this);
        rvServersList.setAdapter(adapter);
        etSearch = v.findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke re-filters: empty text restores the full list, otherwise rows
                // whose ipName contains the lower-cased text are kept.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops the fragment from holding on to the host after it detaches.
        listener = null;
    }

    @Override
    public void onServerChanged(int position, Server server) {
        UserDefaults defaults = new UserDefaults(getActivity().getApplicationContext());
        // The chosen server and its position are written together and saved, so onCreateView can
        // mark the same row next time the sheet opens.
        defaults.setServerSelected(server);
        defaults.setSelectedServerPosition(position);
        defaults.save();
        // The host is told only the position, and reads the server details from UserDefaults if it
        // needs them.
        listener.onBottomSheetListener(position);
    }


    public interface SheetListener {
        public void onBottomSheetListener(int position);
    }
}
