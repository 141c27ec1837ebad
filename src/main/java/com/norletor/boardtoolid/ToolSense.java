package com.norletor.boardtoolid;

/**
 * Identity and data blob of a ToolSense tool touching the board.
 */
public interface ToolSense {
    int getToolVendorId();

    int getToolProductId();

    byte[] getToolBlob();
}
