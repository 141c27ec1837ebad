/*
 * Holds one timestamp as a history filter; EraserStrokeHistoryBridge reads it to ask native code
 * for strokes at or after that time.
 */
package com.norletor.enw.whiteboardlite;

public class AtOrAfterTimestampHistoryFilter
        implements IHistoryFilter
{
    public AtOrAfterTimestampHistoryFilter(long at_or_after_this_timestamp)
    {
        _atOrAfterTimestamp = at_or_after_this_timestamp;
    }

    public long getTimestamp()
    {
        return _atOrAfterTimestamp;
    }

    long _atOrAfterTimestamp = 0;
}
