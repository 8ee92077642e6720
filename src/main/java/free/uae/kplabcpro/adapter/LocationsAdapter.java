package free.uae.kplabcpro.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import free.uae.kplabcpro.model.Server;
import free.uae.kplabcpro.vpn.R;

import java.util.ArrayList;

/**
 * Lists servers by name and filters them by case-insensitive substring match on ipName. Clicks on
 * a row are passed to the listener with the row's position in the list currently shown.
 */
public class LocationsAdapter extends RecyclerView.Adapter<LocationsAdapter.ViewHolder> implements Filterable {
    ArrayList<Server> servers;
    ArrayList<Server> filteredServers;
    private Context context;
    private ServerCheckedChangedListener listener;

    public LocationsAdapter(Context ctx, ArrayList<Server> servers, ServerCheckedChangedListener listener) {

        this.context = ctx;
        this.servers = servers;
        // Both fields start as the same list object. Until a filter result is published, a change
        // to one is also seen through the other.
        this.filteredServers = servers;
        this.listener = listener;
    }

    /**
     * The caller must pass s already lowercased, because only ipName is lowercased here. An empty
     * s matches every server.
     */
    protected ArrayList<Server> filterServers(String s) {
        ArrayList<Server> filteredItems = new ArrayList<Server>();
        for (Server server : servers) {
            if (server.ipName.toLowerCase().contains(s)) {

                filteredItems.add(server);
            }
        }
        return filteredItems;
    }

    /**
     * While filteredServers still refers to servers, clearing it empties the full list too, and
     * the new items then replace it.
     */
    public void addData(ArrayList<Server> filters) {
        filteredServers.clear();
        filteredServers.addAll(filters);
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {

        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                ArrayList<Server> list;
                // An empty query publishes the full servers list itself rather than a copy.
                if (charSequence.length() == 0) {
                    list = servers;
                } else {
                    list = filterServers(charSequence.toString().toLowerCase());
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = list;

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // After a non-empty query, filteredServers becomes a separate list, so later calls
                // to addData leave servers unchanged.
                filteredServers = (ArrayList<Server>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Returns the total number of items in the data set hold by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        return filteredServers.size();
    }

    /**
     * Shows the server name, its network logo and whether it is the connected one,
     * and reports clicks on the row to the listener.
     *
     * @param holder   The ViewHolder which should be updated to represent the contents of the
     *                 item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // The row reads from the filtered list. After filtering, position is an index into the
        // visible subset, not into the full list.
        final Server server = filteredServers.get(position);

        holder.tvCountryName.setText(server.ipName);

        // Network 1 and 2 each get their own logo. Any other value falls back to the placeholder
        // image.
        if (server.network == 1) {
            holder.imgFlag.setImageDrawable(context.getResources().getDrawable(R.drawable.etisalat));
        } else if (server.network == 2) {
            holder.imgFlag.setImageDrawable(context.getResources().getDrawable(R.drawable.du));
        } else {
            holder.imgFlag.setImageDrawable(context.getResources().getDrawable(R.drawable.no_image));
        }
        if (server.isConnected) {
            holder.imgConnectedState.setImageResource(R.drawable.round_background_selected);
        } else {
            holder.imgConnectedState.setImageResource(R.drawable.round_background_white);
        }

        // The position captured here is the one from this bind. If rows shift without a rebind,
        // the value passed to the listener can be stale.
        holder.rlCountry.setOnClickListener(v -> {
            if (listener!=null){
                listener.onServerChanged(position, server);
            }

        });
    }

    /**
     * Inflates a new row view for a server.
     *
     * @param parent   The ViewGroup into which the new View will be added after it is bound to
     *                 an adapter position.
     * @param viewType The view type of the new View.
     * @return A new ViewHolder that holds a View of the given view type.
     */
    @NonNull
    @Override
    public LocationsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_country_list_page, parent, false);
        return new ViewHolder(view);
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvCountryName;
        private ImageView imgFlag;

        private ImageView imgNetworkLevel;
        private ImageView imgConnectedState;
        private TextView tvConnectedState;
        private RelativeLayout rlCountry;


        public ViewHolder(View itemView) {
            super(itemView);
            tvCountryName = itemView.findViewById(R.id.tvCountryName);
            imgFlag = itemView.findViewById(R.id.imgFlag);
            imgNetworkLevel = itemView.findViewById(R.id.imgNetworkLevel);
            imgConnectedState = itemView.findViewById(R.id.imgConnectedState);
            tvConnectedState = itemView.findViewById(R.id.tvConnectedState);
            rlCountry = itemView.findViewById(R.id.rlCountry);

        }
    }

    public interface ServerCheckedChangedListener {
        void onServerChanged(int position, Server server);
    }

}
