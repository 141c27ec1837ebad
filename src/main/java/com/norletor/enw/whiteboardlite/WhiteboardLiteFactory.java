/*
 * Loads the native library once when the class is loaded, after Library.initialize(), and creates
 * whiteboard bridges. Native code answers the version, commit hash and commit date getters.
 */
package com.norletor.enw.whiteboardlite;

import com.norletor.whiteboard.tools.Library;

public class WhiteboardLiteFactory
{
	static 
	{
		Library.initialize();
        System.loadLibrary("SMARTWhiteboardLite");
	}
	
    public static IWhiteboardLite CreateWhiteboard()
    {
		return new WhiteboardLiteBridge();
    }

    public static native String getVersion();

    public static native String getCommitHash();

    public static native String getCommitDate();
}
