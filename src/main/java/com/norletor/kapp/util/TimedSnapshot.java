package com.norletor.kapp.util;

import com.fendevio.protocol.Snapshot;

import org.json.JSONException;
import org.json.JSONObject;

public class TimedSnapshot extends Snapshot {
    private long timestamp;

    public TimedSnapshot(long timestamp) {
        this.timestamp = timestamp;
        setT(timestamp);
    }

    /**
     * Return the timestamp provided at creation.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Provide a JSON representation of this snapshot, including the timestamp.
     */
    @Override
    public String toString() {
        // Re-parses the base JSON to add "timestamp". If the base output is not a JSON object, it
        // is returned without the timestamp.
        try {
            JSONObject jo = new JSONObject(super.toString());
            jo.put("timestamp", timestamp);
            return jo.toString();
        } catch (JSONException e) {
            return super.toString();
        }
    }
}
