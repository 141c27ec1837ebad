/*
 * Wraps a theme id and turns it into a CCB_MESSAGE_SET_THEME Message. Two ThemeInfos are equal
 * when their ids are equal, so they work as set or map keys.
 */
package com.norletor.commoncommandbar.themes;

import android.os.Bundle;
import android.os.Message;

import com.norletor.commoncommandbar.ipc.IPCValues;

/**
 * A command bar theme, named by its id.
 */
public class ThemeInfo {
    private final String themeId;

    private ThemeInfo(String themeId) {
        this.themeId = themeId;
    }

    public Message createThemeMessage() {
        Bundle data = new Bundle();
        data.putString(IPCValues.CCB_INTENT_PARAMETER_THEME, themeId);
        // The Message carries only the theme id, with no package name and no replyTo.
        Message message = Message.obtain();
        message.what = IPCValues.CCB_MESSAGE_SET_THEME;
        message.setData(data);
        return message;
    }

    @Override
    public boolean equals(Object o) {
        // Both this method and hashCode call methods on themeId, so a ThemeInfo needs a non-null
        // id.
        return o instanceof ThemeInfo && themeId.equals(((ThemeInfo) o).themeId);
    }

    @Override
    public int hashCode() {
        return themeId.hashCode();
    }

    public static class ThemeInfoBuilder {
        private final String themeId;

        public ThemeInfoBuilder(String themeId) {
            this.themeId = themeId;
        }

        public ThemeInfo build() {
            return new ThemeInfo(themeId);
        }
    }
}
