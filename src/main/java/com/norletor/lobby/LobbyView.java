/*
 * Shows a lobby adapter's items as captioned groups. notifyDataSetChanged scans the available
 * range once and splits runs of equal group keys into Group records. The outer GroupAdapter shows
 * one row per Group, and each row's nested grid gets an ItemAdapter that maps grid slots back to
 * adapter positions. All nested grids share one view pool. Until setLobbyAdapter is called there
 * are no groups.
 */
package com.norletor.lobby;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norletor.sharedlobby.R;
import com.norletor.sharedlobby.ui.GroupViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical list of groups. Neighbouring items of the adapter with the same group form one group:
 * a caption over a grid of its items, padded with placeholders (position -1) to whole rows.
 */
public class LobbyView extends RecyclerView {

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    /**
     * Supplies the items from getFirstAvailableItem() on, getAvailableItemCount() of them, with
     * the group of each and their views.
     */
    public abstract static class Adapter<VH extends ViewHolder> {

        public abstract int getFirstAvailableItem();

        public abstract Object getItemGroup(int position);

        public abstract int getAvailableItemCount();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        /**
         * @param position the item's position, or a negative one for a placeholder
         */
        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();
    }

    private static class Group {
        final Object name;
        /**
         * Adapter position of the group's first item; count items follow on from it, so the group
         * covers first to first+count-1.
         */
        final int first;
        int count;

        Group(Object name, int first) {
            this.name = name;
            this.first = first;
        }
    }

    private final List<Group> groups = new ArrayList<>();
    private final RecycledViewPool itemPool = new RecycledViewPool();
    private Adapter<ViewHolder> adapter;
    /**
     * Column count of every grid, kept at least 1 by setLobbyAdapter so the slot rounding never
     * divides by zero.
     */
    private int columns = 1;

    public LobbyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
        super.setAdapter(new GroupAdapter());
    }

    @SuppressWarnings("unchecked")
    public void setLobbyAdapter(Adapter<? extends ViewHolder> adapter, int columns) {
        this.adapter = (Adapter<ViewHolder>) adapter;
        this.columns = Math.max(1, columns);
        notifyDataSetChanged();
    }

    /**
     * Groups the adapter's items again and rebinds every group.
     */
    public void notifyDataSetChanged() {
        groups.clear();
        if (adapter != null) {
            int first = adapter.getFirstAvailableItem();
            Group group = null;
            // Walks the available range only, from getFirstAvailableItem over
            // getAvailableItemCount positions, not over getItemCount.
            for (int position = first; position < first + adapter.getAvailableItemCount(); position++) {
                Object name = adapter.getItemGroup(position);
                // Keys are compared with equals, and null matches only null. Only neighbours
                // merge, so keys A, A, B, A give three groups with counts 2, 1 and 1.
                if (group == null || !(name == null ? group.name == null : name.equals(group.name))) {
                    group = new Group(name, position);
                    groups.add(group);
                }
                group.count++;
            }
        }
        // Every outer row is rebound, since group boundaries may have moved.
        getAdapter().notifyDataSetChanged();
    }

    /**
     * @return the row of the group holding the item, or -1 if no group holds it
     */
    public int getGroupPosition(int itemPosition) {
        for (int i = 0; i < groups.size(); i++) {
            Group group = groups.get(i);
            // Linear search by range; with groups starting at 0 (3 items) and 3 (2 items), item 4
            // gives row 1 and item 5 gives -1.
            if (itemPosition >= group.first && itemPosition < group.first + group.count) {
                return i;
            }
        }
        return -1;
    }

    private class GroupAdapter extends RecyclerView.Adapter<GroupViewHolder> {

        @Override
        public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.lobby_group_row, parent, false);
            GroupViewHolder holder = new GroupViewHolder(row);
            RecyclerView items = holder.getRecyclerView();
            items.setLayoutManager(new GridLayoutManager(parent.getContext(), columns));
            // Sharing itemPool lets one group's grid reuse item views from another; the view types
            // all come from the single lobby adapter.
            items.setRecycledViewPool(itemPool);
            // Scrolling is left to the outer list, so the inner grid takes no part in nested
            // scrolling.
            items.setNestedScrollingEnabled(false);
            return holder;
        }

        @Override
        public void onBindViewHolder(GroupViewHolder holder, int position) {
            Group group = groups.get(position);
            holder.update(group.name == null ? "" : group.name.toString());
            // The divider is hidden only above the first group.
            holder.getDivider().setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            ((GridLayoutManager) holder.getRecyclerView().getLayoutManager()).setSpanCount(columns);
            // A new ItemAdapter ties the reused row to this group. Passing false lets the grid
            // rebind its current views instead of recycling all of them first.
            holder.getRecyclerView().swapAdapter(new ItemAdapter(group), false);
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }
    }

    private static class ItemHolder extends RecyclerView.ViewHolder {
        final ViewHolder holder;

        ItemHolder(ViewHolder holder) {
            super(holder.itemView);
            this.holder = holder;
        }
    }

    private class ItemAdapter extends RecyclerView.Adapter<ItemHolder> {
        private final Group group;

        ItemAdapter(Group group) {
            this.group = group;
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemHolder(adapter.onCreateViewHolder(parent, viewType));
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            // Slots past the group's items are placeholders and get -1; with count 5 and 3
            // columns, slots 0 to 4 map to first+0 to first+4 and slot 5 gets -1.
            adapter.onBindViewHolder(holder.holder, position < group.count ? group.first + position : -1);
        }

        @Override
        public int getItemCount() {
            // Rounds count up to whole rows: count 5 with 3 columns gives (5+2)/3 = 2 rows, so 6
            // slots; a count of 0 gives 0.
            return (group.count + columns - 1) / columns * columns;
        }
    }
}
