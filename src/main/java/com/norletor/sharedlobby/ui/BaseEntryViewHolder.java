/*
 * Binds one LobbyEntry to a card view, showing its thumbnail, load progress and selection state,
 * or turns the card into an empty placeholder or an add-new-whiteboard button. update records the
 * entry, restyles the card and starts a LoadTask on the delegate, which serves as the executor.
 * The task fetches the thumbnail and subclass-specific extras off the UI thread and applies them
 * in onPostExecute only if the holder still shows the same entry. Subclasses supply colours,
 * background, layout parameters and the extra data through the abstract hooks, and the delegate
 * receives open, selection and new-whiteboard clicks.
 */
package com.norletor.sharedlobby.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.norletor.lobby.LobbyView.ViewHolder;
import com.norletor.sharedlobby.LobbyEntry;
import com.norletor.sharedlobby.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseEntryViewHolder extends ViewHolder implements View.OnClickListener, IEntryViewHolder {
    private final static String TAG = EntryViewHolder.class.getSimpleName();
    /**
     * Thumbnail size in pixels, used both for the shared blank bitmap and for the size requested
     * from getThumbnail.
     */
    private static int width = 320;
    private static int height = 180;
    /**
     * White placeholder bitmap, created once and shared by all holders.
     */
    private static Bitmap s_blank_bitmap;
    protected final Resources resources;
    /**
     * The currently bound entry. It is null for placeholders and add buttons, which makes clicks
     * and late LoadTask results get ignored.
     */
    protected LobbyEntry entry;
    private final CheckBox checkbox;
    private final ImageView thumbnail;
    private final ProgressBar contentProgress;
    private final ViewGroup alphaLayout;
    private final View addNewLayout;
    protected final RelativeLayout rootLayout;
    protected final View thumbnailContainer;
    private final EntryDelegate delegate;
    private boolean selectable;

    BaseEntryViewHolder(View itemView, EntryDelegate delegate, boolean selectable) {
        super(itemView);
        resources = itemView.getResources();
        this.delegate = delegate;
        this.selectable = selectable;
        rootLayout = itemView.findViewById(R.id.relativelayout);
        thumbnail = itemView.findViewById(R.id.thumbnail);
        thumbnailContainer = itemView.findViewById(R.id.thumbnail_container);
        contentProgress = itemView.findViewById(R.id.content_progress);
        alphaLayout = itemView.findViewById(R.id.alpha_layout);
        // Starts in the unchecked colour before any entry is bound.
        alphaLayout.setBackgroundColor(getUncheckedBackgroundColor(resources));
        addNewLayout = itemView.findViewById(R.id.new_whiteboard);

        addNewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick new wb");
                delegate.onNewWhiteboardEntryClicked();
            }
        });

        thumbnailContainer.setOnClickListener(this);
        checkbox = itemView.findViewById(R.id.checkbox);

        if (selectable) {
            // A checkbox click reports the new state to the delegate and tints the overlay to
            // match.
            checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    delegate.setSelected(entry, checkbox.isChecked());
                    if (checkbox.isChecked()) {
                        alphaLayout.setBackgroundColor(resources.getColor(R.color.selected_item_background_alpha));
                    } else {
                        alphaLayout.setBackgroundColor(getUncheckedBackgroundColor(resources));
                    }
                }
            });
        } else {
            // Unselectable cards keep the checkbox hidden and let the subclass style the overlay
            // instead.
            checkbox.setVisibility(View.INVISIBLE);
            customizeUnselectable(alphaLayout);
        }
        // Progress values are percentages, matching the 0 to 100 range that update passes in.
        contentProgress.setMax(100);
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick()");
        if (entry == null) {
            Log.d(TAG, "Tapped on a non-existent or placeholder entry.");
            return;
        }
        // Only progress from 0 to 99 blocks opening: for example 42 returns here, while 100, -1
        // and -2 fall through to open.
        int contentProgress = entry.getContentProgress();
        if (contentProgress >= 0 && contentProgress < 100) {
            Log.d(TAG, "Entry progress at " + contentProgress + ", can't open it yet.");
            return;
        }
        delegate.open(entry, v);
    }

    /**
     * Creates the blank bitmap on first use, 320 by 180 pixels, white, ARGB_8888, and returns that
     * same instance on later calls.
     */
    private Bitmap getBlankBitmap() {
        synchronized (this) {
            if (s_blank_bitmap == null) {
                s_blank_bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(s_blank_bitmap);
                canvas.drawColor(Color.WHITE);
            }
        }
        return s_blank_bitmap;
    }

    /**
     * Shows the blank bitmap while LoadTask fetches the real one. Inside update, the checkbox
     * visibility set here is overwritten later by the progress-based rule.
     */
    protected void reloadThumbnail() {
        Bitmap blankBitmap = getBlankBitmap();
        thumbnail.setImageBitmap(blankBitmap);
        thumbnail.setAdjustViewBounds(true);

        if (selectable) {
            checkbox.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void update(LobbyEntry newEntry) {
        // The thumbnail is reloaded unless the same entry is rebound with an unchanged, nonzero
        // timestamp. Example: the same ID with timestamps 500 and 500 skips the reload, while 0
        // and 0, 500 and 600, or a different ID all reload.
        boolean doReloadThumbnail = true;
        long old_id = 0;
        if (entry != null) {
            old_id = entry.getID();
        }
        Log.d(TAG, "Updating view holder for entry: " + newEntry.getID() + " old ID: " + old_id);
        if (entry != null && entry.getID() == newEntry.getID()) {
            long old_modified_date = entry.getThumbnailTimestamp();
            long new_modified_date = newEntry.getThumbnailTimestamp();

            if (old_modified_date == 0 || old_modified_date != new_modified_date) {
                Log.d(TAG, "Thumbnail timestamps differ: " + old_modified_date + " != " + new_modified_date);
            } else {
                Log.d(TAG, "Not reloading thumbnail because timestamp matches previous one.");
                doReloadThumbnail = false;
            }
        }

        entry = newEntry;
        // A background resource of 0 means none, so the background is cleared rather than set.
        if (getRootBackground(resources) == 0) {
            rootLayout.setBackground(null);
        } else {
            rootLayout.setBackgroundResource(getRootBackground(resources));
        }
        customizeRootLayoutParams();
        if (doReloadThumbnail) {
            reloadThumbnail();
        }

        // Selection state is read from the delegate on each bind, because a recycled holder's
        // checkbox may still reflect another entry.
        if (selectable) {
            checkbox.setChecked(delegate.isSelected(entry));
            if (checkbox.isChecked()) {
                alphaLayout.setBackgroundColor(resources.getColor(R.color.selected_item_background_alpha));
            } else {
                alphaLayout.setBackgroundColor(getUncheckedBackgroundColor((resources)));
            }
        } else {
            alphaLayout.setBackgroundColor(getUncheckedBackgroundColor(resources));
        }

        final int progress = entry.getContentProgress();
        Log.d(TAG, "Content progress: " + progress);

        // -1: loading with unknown progress, 100: done, -2: nothing to load
        boolean isContentLoaded = true;
        if (progress == -1) {
            contentProgress.setVisibility(View.VISIBLE);
            contentProgress.setIndeterminate(true);
            thumbnail.setAlpha(0.5f);
            isContentLoaded = false;

        } else if (progress == 100
                || progress == -2) {
            contentProgress.setVisibility(View.INVISIBLE);
            thumbnail.setAlpha(1f);

        } else {
            // Any other value, for example 37, shows a determinate bar at 37 percent over a faded
            // thumbnail.
            contentProgress.setIndeterminate(false);
            contentProgress.setProgress(progress);
            contentProgress.setVisibility(View.VISIBLE);
            thumbnail.setAlpha(0.5f);
            isContentLoaded = false;
        }

        // The checkbox and overlay show only once content is loaded, and the checkbox also needs
        // selectable; the add layout is hidden because this card shows a real entry.
        checkbox.setVisibility(selectable && isContentLoaded ? View.VISIBLE : View.INVISIBLE);
        alphaLayout.setVisibility(isContentLoaded ? View.VISIBLE : View.INVISIBLE);
        addNewLayout.setVisibility(View.INVISIBLE);
        thumbnailContainer.setVisibility(View.VISIBLE);

        if (doReloadThumbnail) {
            // The task captures newEntry so that onPostExecute can detect whether the holder was
            // rebound in the meantime.
            new LoadTask(newEntry).executeOnExecutor(delegate);
        }
    }

    @Override
    public void flagPlaceholder() {
        // Clearing entry makes clicks return early and drops the result of any LoadTask still
        // running.
        entry = null;
        alphaLayout.setVisibility(View.INVISIBLE);
        checkbox.setVisibility(View.INVISIBLE);
        thumbnailContainer.setVisibility(View.INVISIBLE);
        contentProgress.setVisibility(View.INVISIBLE);

        addNewLayout.setVisibility(View.INVISIBLE);
        rootLayout.setBackgroundResource(R.drawable.whiteboard_placeholder_background);

    }

    @Override
    public void placeAddButton() {
        // Reuses the placeholder state to hide the entry views, then swaps in the item background
        // and shows the add layout.
        flagPlaceholder();
        rootLayout.setBackgroundResource(R.drawable.view_item_background);
        addNewLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Lets subclasses adjust the root layout's parameters on every bind.
     */
    abstract void customizeRootLayoutParams();

    /**
     * Called once from the constructor, only for unselectable cards.
     */
    abstract void customizeUnselectable(View alphaLayout);

    /**
     * Overlay colour when unchecked; also used on every bind of an unselectable card.
     */
    abstract int getUncheckedBackgroundColor(Resources resources);

    /**
     * Background resource for the root layout, or 0 for none.
     */
    abstract int getRootBackground(Resources resources);

    /**
     * Runs on the background thread inside LoadTask; its items are appended after the thumbnail.
     */
    abstract List<Object> fetchAdditional(LobbyEntry newEntry);

    /**
     * Runs on the UI thread with the whole result list, whose index 0 is the thumbnail or null.
     */
    abstract void resolveAdditional(List<Object> additionalResult);

    class LoadTask extends AsyncTask<Void, Void, List<Object>> {

        private final LobbyEntry lobbyEntry;

        LoadTask(LobbyEntry lobbyEntry) {
            this.lobbyEntry = lobbyEntry;
        }

        @Override
        protected List<Object> doInBackground(Void... params) {
            ArrayList<Object> results = new ArrayList<>();
            Bitmap bitmap = null;
            try {
                // A failed thumbnail load leaves null at index 0, so the extras keep their
                // positions after it.
                bitmap = lobbyEntry.getThumbnail(width, height);
            } catch (Exception e) {
                Log.d(TAG, "Unable to load thumbnail for entry", e);
            }
            results.add(bitmap);
            results.addAll(fetchAdditional(lobbyEntry));
            return results;
        }

        @Override
        protected void onPostExecute(List<Object> result) {
            super.onPostExecute(result);
            if (entry == null) {
                Log.d(TAG, "Entry null.  Not applying bitmap.");
                return;
            }
            // Drops results meant for an entry that this recycled holder no longer shows.
            if (lobbyEntry != null && entry.getID() != lobbyEntry.getID()) {
                Log.d(TAG, "Applying bitmap: Differing ID returned for entry: " + lobbyEntry.getID() + ", expecting: " + entry.getID());
                return;
            }
            Log.d(TAG, "Applying bitmap: entry: " + entry.getID());

            // A null bitmap keeps the blank one already shown.
            if ((Bitmap) result.get(0) != null) {
                thumbnail.setImageBitmap((Bitmap) result.get(0));
            }
            thumbnail.setAdjustViewBounds(true);
            // Selectable cards get the checkbox and overlay shown once the thumbnail result
            // arrives.
            if (selectable) {
                checkbox.setVisibility(View.VISIBLE);
                alphaLayout.setVisibility(View.VISIBLE);
            }
            resolveAdditional(result);
        }
    }
}
