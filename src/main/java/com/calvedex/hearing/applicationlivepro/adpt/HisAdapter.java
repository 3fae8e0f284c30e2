/*
 * Binds a mixed list of rows to a RecyclerView, choosing a layout per row by the row's runtime
 * type. getItemViewType tells headers from content rows, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder fills the one Holder type from the same list position. The adapter
 * keeps the caller's list itself, so changes to it show only after the owner notifies the adapter.
 */
package com.calvedex.hearing.applicationlivepro.adpt;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvedex.hearing.applicationlivepro.R;
import com.calvedex.hearing.applicationlivepro.types.ContentItem;
import com.calvedex.hearing.applicationlivepro.types.Header;
import com.calvedex.hearing.applicationlivepro.types.Items;

import java.util.List;

/**
 * The recordings list: a header row for each Header and a recording row for each ContentItem.
 */
public class HisAdapter extends RecyclerView.Adapter<HisAdapter.Holder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_CONTENT = 1;
    private final List<Items> list;
    private final LayoutInflater inflater;

    public HisAdapter(List<Items> list, Context context) {
        this.list = list;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemViewType(int position) {
        // Any row that is not a Header counts as content, and onBindViewHolder then casts it to
        // ContentItem, so the list may hold only these two types.
        return list.get(position) instanceof Header ? TYPE_HEADER : TYPE_CONTENT;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_HEADER ? R.layout.his_header : R.layout.his_item;
        // Passing false lets RecyclerView attach the view itself, while parent still supplies the
        // layout params.
        return new Holder(inflater.inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Items item = list.get(position);
        if (item instanceof Header) {
            holder.name.setText(((Header) item).getHeader());
        } else {
            holder.name.setText(((ContentItem) item).getName());
            holder.time.setText(((ContentItem) item).getCreationTime());
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView time;

        Holder(View view) {
            super(view);
            // findViewById returns null when the inflated layout lacks the id, which is why
            // binding reads time only for content rows.
            name = view.findViewById(R.id.name);
            time = view.findViewById(R.id.time);
        }
    }
}
