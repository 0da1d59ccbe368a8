/*
 * Lists channels by number and name and narrows them by a name search. The full list stays
 * untouched in channels, while filtered holds what is shown. Every count, item and row comes from
 * filtered. A finished filter swaps in a new list, toggles the optional empty view and refreshes
 * the rows.
 */
package com.torranex.elitetviptvbox.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.TeamCloud.CloudTvBox.R;
import com.torranex.elitetviptvbox.model.ChannelItem;

import java.util.ArrayList;
import java.util.Locale;

/** The channel list: each channel's number and name, filtered by name by the search. */
public class ChannelAdapter extends BaseAdapter implements Filterable {
    private final Context context;
    private final ArrayList<ChannelItem> channels;
    /**
     * Starts as the very same list as channels; it is later replaced, never changed in place.
     */
    private ArrayList<ChannelItem> filtered;
    private TextView emptyView;

    public ChannelAdapter(Context context, ArrayList<ChannelItem> channels) {
        this.context = context;
        this.channels = channels;
        this.filtered = channels;
    }

    public void setEmptyView(TextView emptyView) {
        this.emptyView = emptyView;
    }

    /** The channels that the filter left. */
    public ArrayList<ChannelItem> getItems() {
        // Returns the adapter's own list, so its positions match the rows on screen.
        return filtered;
    }

    @Override
    public int getCount() {
        return filtered.size();
    }

    @Override
    public ChannelItem getItem(int position) {
        return filtered.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change whenever the filter changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_channel, parent, false);
        ChannelItem channel = filtered.get(position);
        ((TextView) row.findViewById(R.id.tv_channel_number)).setText(channel.getNum());
        ((TextView) row.findViewById(R.id.tv_channel_name)).setText(channel.getName());
        return row;
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new Filter. performFiltering runs off the main thread, and
        // publishResults runs on it.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Matching is a case-insensitive substring test on the name, so "news" matches
                // "News Two". A null or empty constraint matches every channel that has a name, so
                // clearing the search still drops channels whose name is null.
                String query = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
                ArrayList<ChannelItem> matches = new ArrayList<>();
                for (ChannelItem channel : channels) {
                    if (channel.getName() != null && channel.getName().toLowerCase(Locale.getDefault()).contains(query)) {
                        matches.add(channel);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                filtered = (ArrayList<ChannelItem>) results.values;
                if (emptyView != null) {
                    emptyView.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE);
                }
                notifyDataSetChanged();
            }
        };
    }
}
