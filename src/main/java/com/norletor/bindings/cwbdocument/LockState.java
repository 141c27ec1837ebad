/*
 * Lock flags, each a single bit from 0x0001 up to 0x0100, with LOCK_NONE as zero. LOCK_ALL (0x1f)
 * combines only MOVE, RESIZE, ROTATE, DELETE and MARQUEE_SELECT; it does not include MODIFY,
 * PERMANENT or the vertical and horizontal move flags.
 */
package com.norletor.bindings.cwbdocument;

public class LockState {
    public static final int LOCK_NONE = 0x0000;
    public static final int LOCK_MOVE = 0x0001;
    public static final int LOCK_RESIZE = 0x0002;
    public static final int LOCK_ROTATE = 0x0004;
    public static final int LOCK_DELETE = 0x0008;
    public static final int LOCK_MARQUEE_SELECT = 0x0010;
    public static final int LOCK_MODIFY = 0x0020;
    public static final int LOCK_PERMANENT = 0x0040;
    public static final int LOCK_VERTICAL_MOVE = 0x0080;
    public static final int LOCK_HORIZONTAL_MOVE = 0x0100;
    public static final int LOCK_ALL = 0x001f;
}
