package com.norletor.boardtoolid;

/**
 * Version of the board tool data this library reads from a contact.
 */
public final class Build {

    private Build() {
    }

    /**
     * Level 1: the extended tool type and preferred colour index packed in PointerProperties.
     * ToolSense data (level 2 and up) is not carried on this build.
     */
    public static int SDK_LEVEL() {
        return 1;
    }
}
