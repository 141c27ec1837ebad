/*
 * The plainest card: it fills BaseEntryViewHolder's hooks with no root layout changes, no extra
 * data to fetch and nothing extra to apply. The card therefore shows only the thumbnail, its
 * checkbox and its progress.
 */
package com.norletor.sharedlobby.ui;

import android.content.res.Resources;
import android.view.View;

import com.norletor.sharedlobby.LobbyEntry;
import com.norletor.sharedlobby.R;

import java.util.Collections;
import java.util.List;

/**
 * A plain entry card: the thumbnail with its checkbox and progress, without captions.
 */
public class EntryViewHolder extends BaseEntryViewHolder {

    public EntryViewHolder(View itemView, EntryDelegate delegate, boolean selectable) {
        super(itemView, delegate, selectable);
    }

    @Override
    void customizeRootLayoutParams() {
    }

    @Override
    void customizeUnselectable(View alphaLayout) {
        // INVISIBLE keeps the overlay's space, so unselectable cards keep the same layout as
        // selectable ones.
        alphaLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    int getUncheckedBackgroundColor(Resources resources) {
        return resources.getColor(R.color.item_background_alpha);
    }

    @Override
    int getRootBackground(Resources resources) {
        return R.drawable.view_item_background;
    }

    @Override
    List<Object> fetchAdditional(LobbyEntry newEntry) {
        // Nothing extra is fetched for this card, so resolveAdditional below has nothing to apply.
        return Collections.emptyList();
    }

    @Override
    void resolveAdditional(List<Object> additionalResult) {
    }

    @Override
    public View getItemView() {
        return itemView;
    }
}
