/*
 * Holds the single timestamp this history filter uses, fixed at construction and returned
 * unchanged.
 */
package com.norletor.bindings.whiteboard;

import com.norletor.enw.whiteboardlite.IHistoryFilter;

public class AtOrAfterTimestampHistoryFilter implements IHistoryFilter {
    public AtOrAfterTimestampHistoryFilter(long timestamp) {
        _atOrAfterTimestamp = timestamp;
    }
    public long getTimestamp() {
        return _atOrAfterTimestamp;
    }
    long _atOrAfterTimestamp = 0;
}
