/*
 * Remembers keys for entries this client uploaded, so the same entries coming back from the server
 * can be recognised and dropped. The uploader calls add for each finished entry, and the
 * downloader calls remove for each incoming one. remove returns true, and forgets the key, when it
 * matches.
 */
package com.norletor.kapp.webinterface;

import com.fendevio.protocol.Message;
import com.fendevio.protocol.MessageType;
import com.fendevio.protocol.StrokeBegin;
import com.fendevio.protocol.Viewport;
import com.norletor.kapp.rclogger.RCLog;
import com.norletor.kapp.util.TimedSnapshot;
import com.norletor.kapp.webinterface.SharedSessionWebService.WebMessage;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class WebMessageEchoFilter {
    private static final String TAG = WebMessageEchoFilter.class.getSimpleName();

    // Formats are for sequenceId, time of the first message, then type specific values
    private static final String SNAPSHOT_FORMAT = "%d_%d";
    private static final String VIEWPORT_FORMAT = "%d_%d_%d_%d_%d_%d";
    private static final String STROKE_FORMAT = "%d_%d_%d_%d";
    /**
     * A concurrent set, so add and remove need no outside locking.
     */
    private Set<String> keys = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Builds the key from the sequence id and the first message. A first message that is not a
     * snapshot or a viewport is cast to StrokeBegin. Example: sequence id 4 with a StrokeBegin at
     * t 1200, x 10, y 20 gives 4_1200_10_20.
     */
    private String getKey(WebMessage stroke) {
        String key;

        Message m = stroke.messages.get(0);
        if (m.type() == MessageType.SNAPSHOT) {
            TimedSnapshot snapshot = (TimedSnapshot) m;
            // Locale.US makes the same values format to the same key whatever the device locale.
            key = String.format(Locale.US, SNAPSHOT_FORMAT, stroke.sequenceId, snapshot.t());
        } else if (m.type() == MessageType.VIEWPORT) {
            Viewport viewport = (Viewport) m;
            key = String.format(Locale.US, VIEWPORT_FORMAT, stroke.sequenceId, viewport.timestamp(), viewport.left(),
                    viewport.top(), viewport.right(), viewport.bottom());
        } else {
            StrokeBegin strokeBegin = (StrokeBegin) m;
            key = String.format(Locale.US, STROKE_FORMAT, stroke.sequenceId, strokeBegin.t(), strokeBegin.x(),
                    strokeBegin.y());
        }

        return key;
    }

    public boolean remove(WebMessage stroke) {
        String key = getKey(stroke);
        // Each stored key matches one incoming entry. A second identical incoming entry is not
        // matched.
        boolean containedKey = keys.remove(key);
        RCLog.v(TAG, "remove %s -> %s: %s", key, containedKey, stroke);
        return containedKey;
    }

    public void add(WebMessage stroke) {
        String key = getKey(stroke);
        RCLog.v(TAG, "add %s: %s", key, stroke);
        keys.add(key);
    }
}
