package com.norletor.enw.whiteboardlite;

/**
 * Marker interface. Implementations carry the selection criteria, such as the timestamp in
 * AtOrAfterTimestampHistoryFilter.
 */
public interface IHistoryFilter
{
    // Class implement this to let IEraserStrokeHistory.getStrokes()
    // know what strokes to extract
}
