/*
 * Keeps an empty view and a RecyclerView in opposite visibility, checking the adapter's count
 * again after every notification that can change it.
 */
package com.calvedex.hearing.applicationlivepro.change;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Shows the empty view instead of the list while the list's adapter has no items.
 */
public class RVEmptyObserver extends RecyclerView.AdapterDataObserver {
    private final RecyclerView recyclerView;
    private final View emptyView;

    public RVEmptyObserver(RecyclerView recyclerView, View emptyView) {
        this.recyclerView = recyclerView;
        this.emptyView = emptyView;
        // The adapter must be set before this is built; the first check runs at once so the views
        // start correct before any notification.
        recyclerView.getAdapter().registerAdapterDataObserver(this);
        checkIfEmpty();
    }

    private void checkIfEmpty() {
        boolean empty = recyclerView.getAdapter().getItemCount() == 0;
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /**
     * Range changes and moves keep the count, so only these three notifications need the check.
     */
    @Override
    public void onChanged() {
        checkIfEmpty();
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        checkIfEmpty();
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        checkIfEmpty();
    }
}
