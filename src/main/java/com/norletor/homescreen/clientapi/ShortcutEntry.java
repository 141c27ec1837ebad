package com.norletor.homescreen.clientapi;

import android.graphics.Bitmap;

/**
 * One home-screen shortcut. uri identifies it in the lists; shortcutType must be set.
 */
public class ShortcutEntry {
    public enum ShortcutType {
        FILE(0);

        private final int value;

        ShortcutType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public String mimeType;
    public String name;
    public String previewUri;
    public String uri;
    public String appPackage;
    public String keyUri;
    public Long dateModified;
    public Bitmap previewBitmap;
    public ShortcutType shortcutType;
}
