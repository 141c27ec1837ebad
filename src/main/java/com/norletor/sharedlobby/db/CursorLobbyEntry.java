/*
 * Builds a read-only entry from one database cursor row and serves its text, timestamps, progress
 * and images. The constructor copies every needed column into fields at once, so the entry no
 * longer depends on the cursor's position after it is built. Optional columns fall back to fixed
 * values when absent. The description is either the stored text or a localized date and time built
 * from the last-modified stamp. Bitmaps are written by compressing to PNG in memory and passing
 * the bytes to the stream-based writers. They are read by decoding the thumbnail and file streams,
 * which subclasses supply.
 */
package com.norletor.sharedlobby.db;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;
import android.util.Log;

import com.norletor.sharedlobby.LobbyEntry;
import com.norletor.sharedlobby.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class CursorLobbyEntry implements LobbyEntry {
    private static final String TAG = CursorLobbyEntry.class.getSimpleName();

    private static final String TIME_12_HOUR_FORMAT = "hh:mm:ss a";
    private static final String TIME_24_HOUR_FORMAT = "HH:mm:ss";
    private static final String DATE_FORMAT = "MM-dd-yyyy";
    private static final String FILES_SUBDIR = "files";
    
    public static final String SCREENSHOT_PREFIX = "Screenshot "; 
    
    protected final Context context;
    
    // IDs and timestamps.
    protected long id;
    private final long lastModified;
    
    protected boolean autosave;

    protected int contentProgress;

    protected String description;
    protected String groupName;
    protected final long thumbLastModified;

    protected String path;

    public CursorLobbyEntry(Context context, Cursor c) {
        this.context = context;
        
        final int descColIndex = c.getColumnIndex("ShortDesc");
        final int pathColIndex = c.getColumnIndex("Path");
        final int idColIndex = c.getColumnIndex("_id");
        final int nameColIndex = c.getColumnIndex("GroupName");
        final int dateColIndex = c.getColumnIndex("ModifiedDate");
        final int autosaveDateIndex = c.getColumnIndex("AutosaveModifiedDate");
        final int percentIndex = c.getColumnIndex("contentProgress");
        final int thumbDateColIndex = c.getColumnIndex("ThumbnailModifiedDate");
        
        description = c.getString(descColIndex);
        path = c.getString(pathColIndex);
        id = c.getLong(idColIndex);
        groupName = c.getString(nameColIndex);
        lastModified = c.getLong(dateColIndex);

        // A missing column gives -2, meaning progress is not supported. A present but SQL NULL
        // value gives 100; a stored 0 stays 0.
        if (percentIndex < 0) {
            Log.d(TAG, "No content progress column returned.  Indicating not supported.");
            contentProgress = -2;
        } else {
            contentProgress = c.getInt(percentIndex);
            // getInt returns 0 for NULL, so isNull is checked only when the value is 0, to tell
            // "never set" apart from a real zero.
            if (contentProgress == 0 && c.isNull(percentIndex)) {
                // The column is present, but it was never set by the application
                // so just set it to 100 for an empty content area.
                contentProgress = 100;
            }
        }
        
        // Without a thumbnail date column the timestamp is 0.
        if (thumbDateColIndex >= 0) {
            thumbLastModified = c.getLong(thumbDateColIndex);
        }
        else {
            thumbLastModified = 0;
        }

        // Without the autosave column, autosave keeps its default of false. With it, any non-NULL
        // autosave date marks the entry as autosaved.
        if (autosaveDateIndex >= 0) {
            autosave = !c.isNull(autosaveDateIndex);
        }
    }

    @Override
    public String getDescription() {
        // A stored description wins. Otherwise the text is rebuilt from lastModified on every
        // call, so it follows the current locale and clock setting.
        if (description != null)
            return description;

        final Date lastModified = this.getLastModified();

        // Make time and date portions.
        final String timeString = getTimeString(lastModified);
        final String dateString = getDateString(lastModified);

        // Create the string as a formatted entry within the app.
        return context.getString(R.string.entry_desc_last_modified_s_date_s_time, dateString, timeString);
    }
    
    @Override
    public String getDescriptionWithPrefix() {
        return getDescriptionWithPrefix(false);
    }

    @Override
    public String getDescriptionWithPrefix(boolean showPrefix) {
        // Only the prefix differs from getDescription: with showPrefix false the result matches
        // getDescription exactly.
        final String prefix = showPrefix ? SCREENSHOT_PREFIX : "";
        if (description != null)
            return prefix + description;
        
        final Date lastModified = this.getLastModified();

        // Make time and date portions.
        final String timeString = getTimeString(lastModified);
        final String dateString = getDateString(lastModified);

        // Create the string as a formatted entry within the app.
        return prefix + context.getString(R.string.entry_desc_last_modified_s_date_s_time, dateString, timeString);
    }

    private String getTimeString(Date date) {
        // The time pattern follows the device's 12/24-hour setting, while the date part uses the
        // system's locale date format.
        final String timeFormat = (DateFormat.is24HourFormat(context) ? TIME_24_HOUR_FORMAT : TIME_12_HOUR_FORMAT);
        return new SimpleDateFormat(timeFormat).format(date);
    }

    private String getDateString(Date date) {
        return DateFormat.getDateFormat(context).format(date);
    }
    
    @Override
    public String getPath() {
        return path;
    }

    @Override
    public boolean isAutosave() {
        return autosave;
    }
    
    @Override
    public boolean writeThumbnail(Bitmap thumbnailBitmap) {
        long serializeStart = System.currentTimeMillis();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        // PNG is lossless, so the quality argument has no effect. The whole encoded image is held
        // in memory before the stream overload writes it.
        thumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
        
        long serializeFinish = System.currentTimeMillis();
        
        Log.d(TAG, "Time to serialize raw bitmap to stream: " + (serializeFinish - serializeStart) + " ms");
        
        return writeThumbnail(new ByteArrayInputStream(baos.toByteArray()));
    }

    @Override
    public long getThumbnailTimestamp() {
        return thumbLastModified;
    }

    @Override
    public String getGroupName() {
        return groupName;
    }

    @Override
    public Date getLastModified() {
        return new Date(lastModified);
    }
    
    @Override
    public long getID() {
        return id;
    }

    @Override
    public int getContentProgress() {
        return contentProgress;
    }

    @Override
    public Bitmap getThumbnail(final int width, final int height) {
        Bitmap thumbnail = null;
        // The stream is read twice. The first pass only measures the image, and it consumes the
        // stream, so a fresh stream is opened for the real decode. A null stream yields a null
        // bitmap.
        try (InputStream is = getThumbnailStream()) {
            final int THUMBNAIL_WIDTH = width;
            final int THUMBNAIL_HEIGHT = height;
            if (is != null) {
                final BitmapFactory.Options options = searchSampledOptions(is,
                        THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
                is.close();
                final InputStream decodeStream = getThumbnailStream();
                thumbnail = BitmapFactory.decodeStream(decodeStream, null, options);
                decodeStream.close();
                Log.d(TAG, "Bitmap decoded for entry " + getID());
            }
        } catch (final FileNotFoundException e) {
            // A missing thumbnail is expected, so it is logged at debug level and null is
            // returned. Other errors are logged as errors and also give null.
            Log.d(TAG, "Thumbnail file doesn't exist: " + e.getMessage());
        } catch (final Exception e) {
            Log.e(TAG, "Caught exception opening bitmap: ", e);
        }

        if (thumbnail == null) {
            Log.d(TAG, "Unable to decode bitmap.");
        }
        return thumbnail;
    }

    
    /**
     * Worked example for an 800x1000 image and a 200x200 request. The half sizes are 400 and 500.
     * The factor goes 1 → 2 (400 and 500 fit) → 4 (200 and 250 still fit) and stops at 8 (100 is
     * below 200). The result 4 decodes to 200x250, never smaller than the request.
     */
    private static int calculateInSampleSize(final BitmapFactory.Options options,
            final int reqWidth, final int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image already within the requested size keeps factor 1, so it is never upscaled or
        // sampled.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (((halfHeight / inSampleSize) >= reqHeight)
                    && ((halfWidth / inSampleSize) >= reqWidth)) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    private static BitmapFactory.Options searchSampledOptions(
            final InputStream is, final int reqWidth,
            final int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With bounds-only decoding set, outWidth and outHeight are filled without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // The flag is cleared so the same options object can drive the real, subsampled decode.
        options.inJustDecodeBounds = false;

        return options;
    }

    @Override
    public Bitmap getImageFromFile(final String filename) {
        Bitmap img = null;
        // The image is decoded at full size with no sampling, unlike getThumbnail. A null stream
        // or missing file returns null.
        try (InputStream is = getFileStream(filename)) {
            if (is != null) {
                final BufferedInputStream bis = new BufferedInputStream(is);
                img = BitmapFactory.decodeStream(bis);
                bis.close();
                Log.d(TAG, "Bitmap decoded for entry " + getID());
            }
        } catch (final java.io.FileNotFoundException e) {
            Log.d(TAG, "Bitmap doesn't exist: " + e.getMessage());
        } catch (final Exception e) {
            Log.e(TAG, "Caught exception opening bitmap: ", e);
        }

        if (img == null) {
            Log.d(TAG, "Unable to decode bitmap.");
        }
        return img;
    }

    @Override
    public boolean writeImageToFile(Bitmap thumbnailBitmap, String filename) {
        long serializeStart = System.currentTimeMillis();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        thumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
        
        long serializeFinish = System.currentTimeMillis();
        
        Log.d(TAG, "Time to serialize raw bitmap to stream: " + (serializeFinish - serializeStart) + " ms");
        
        // The bitmap is serialized the same way as writeThumbnail, but the bytes go to the named
        // file instead of the thumbnail slot.
        return writeStreamToFile(new ByteArrayInputStream(baos.toByteArray()), filename);
    }

}
