package com.norletor.boardtoolid;

/**
 * Identity and data blob of a ToolSense tool touching the board.
 */
public class ToolSense {
    private final int _toolVendorId;
    private final int _toolProductId;
    private final byte[] _toolBlob;

    public ToolSense(int toolVendorId, int toolProductId, byte[] toolBlob) {
        _toolVendorId = toolVendorId;
        _toolProductId = toolProductId;
        _toolBlob = toolBlob;
    }

    public int getToolVendorId() {
        return _toolVendorId;
    }

    public int getToolProductId() {
        return _toolProductId;
    }

    public byte[] getToolBlob() {
        return _toolBlob;
    }
}
