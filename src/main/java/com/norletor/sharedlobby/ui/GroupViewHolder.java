/*
 * Keeps references to a group's caption, nested RecyclerView, its container and divider, so that
 * outer code can configure them when binding.
 */
package com.norletor.sharedlobby.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norletor.sharedlobby.R;

// Holds a group caption together with the list of its entries
public class GroupViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = GroupViewHolder.class.getSimpleName();
    private TextView caption;
    private RecyclerView rView;
    private LinearLayout rViewContainer;
    private View divider;

    public GroupViewHolder(View itemView) {

        super(itemView);
        caption = itemView.findViewById(R.id.group_name);
        rView = itemView.findViewById(R.id.recycler_view);
        rViewContainer = itemView.findViewById(R.id.recycler_container);
        divider = itemView.findViewById(R.id.divider);
    }

    public RecyclerView getRecyclerView() {
        return rView;
    }

    public LinearLayout getContainer() {
        return rViewContainer;
    }

    public View getDivider() {
        return divider;
    }

    /**
     * Only the caption is set here; the nested list, container and divider are handled by
     * whichever code fetches them through the getters.
     */
    public void update(String groupCaption) {
        caption.setText(groupCaption);
    }

}
