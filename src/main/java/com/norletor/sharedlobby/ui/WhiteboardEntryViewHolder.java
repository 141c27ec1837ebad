/*
 * Binds one whiteboard entry into a list or grid cell by overriding hooks of BaseEntryViewHolder.
 * fetchAdditional hands over the entry's description, and resolveAdditional splits it into a left
 * and a right caption. reloadThumbnail shows the thumbnail and marks autosaved entries with an
 * indicator. flagPlaceholder hides the captions and the indicator, and update shows the caption
 * row again, so a recycled holder gets its captions back.
 */
package com.norletor.sharedlobby.ui;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norletor.sharedlobby.LobbyEntry;
import com.norletor.sharedlobby.R;

import java.util.Arrays;
import java.util.List;

public class WhiteboardEntryViewHolder extends BaseEntryViewHolder {

    private static final String TAG = WhiteboardEntryViewHolder.class.getSimpleName();

    private ViewGroup captionContainer;
    private TextView captionLeft;
    private TextView captionRight;
    private final View modifiedIndicator;

    public WhiteboardEntryViewHolder(final View view,
                                     final EntryDelegate delegate,
                                     final boolean isGrid) {
        super(view, delegate, isGrid);

        captionContainer = view.findViewById(R.id.caption_container);
        captionLeft = view.findViewById(R.id.thumbnail_caption_left);
        captionRight = view.findViewById(R.id.thumbnail_caption_right);
        modifiedIndicator = view.findViewById(R.id.modified_indicator);
    }

    @Override
    void customizeRootLayoutParams() {
        // Do nothing
    }

    /**
     * After the base reload, shows the inherited thumbnail container. The indicator uses INVISIBLE
     * rather than GONE, so the layout keeps its space.
     */
    @Override
    protected void reloadThumbnail() {
        super.reloadThumbnail();
        thumbnailContainer.setVisibility(View.VISIBLE);
        modifiedIndicator.setVisibility(entry.isAutosave() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    int getRootBackground(final Resources res) {
        return R.drawable.view_item_background;
    }

    @Override
    int getUncheckedBackgroundColor(final Resources res) {
        return res.getColor(R.color.item_background_alpha);
    }

    /**
     * Wraps the description in a one-item list; the cast makes the list typed as List<Object>.
     */
    @Override
    List<Object> fetchAdditional(final LobbyEntry entry) {
        return Arrays.asList((Object) entry.getDescription());
    }

    @Override
    void resolveAdditional(List<Object> added) {
        final String description = (String) added.get(1);
        // Splits at the first space only: "Board 12 copy" gives "Board" and "12 copy". Text
        // without a space goes wholly to the left caption and leaves the right one empty.
        final int spaceIndex = description.indexOf(" ");
        final String captionLeftString = spaceIndex < 0 ? description : description.substring(0, spaceIndex);
        final String captionRightString = spaceIndex < 0 ? "" : description.substring(spaceIndex + 1);
        captionLeft.setText(captionLeftString);
        captionRight.setText(captionRightString);
    }

    @Override
    public void update(LobbyEntry entry) {
        super.update(entry);
        captionContainer.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE hides the view but keeps its place in the layout.
     */
    @Override
    void customizeUnselectable(final View unselectableView) {
        unselectableView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void flagPlaceholder() {
        super.flagPlaceholder();
        captionContainer.setVisibility(View.INVISIBLE);
        modifiedIndicator.setVisibility(View.INVISIBLE);
    }

    @Override
    public View getItemView() {
        return itemView;
    }
}
