/*
 * Column names for settings rows, plus a flag enum that packs field flags into one integer bitmap.
 */
package com.norletor.settingsprovider.contracts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public interface SettingsContract {

    /**
     * Each value is a distinct power of two, so a set of flags maps to a single integer by OR.
     */
    enum FieldFlag {
        Disabled(1),
        RequiresValidation(2),
        Invisible(4);

        private final int value;

        FieldFlag(int value) {
            this.value = value;
        }

        public int toInteger() {
            return this.value;
        }

        // Encode collection of flags to integer bitmap
        public static int encode(Collection<FieldFlag> flags) {
            // Empty input gives 0 and duplicates change nothing; Disabled with Invisible gives 1 |
            // 4 = 5.
            int result = 0;
            for(FieldFlag flag : flags) {
                result |= flag.toInteger();
            }
            return result;
        }

        /**
         * Matches one exact value, not a bitmap: 4 gives Invisible, but 5 gives null.
         */
        public FieldFlag flagFromBit(int i) {
            for (FieldFlag flag : FieldFlag.values()) {
                if (flag.value == i) {
                    return flag;
                }
            }
            return null;
        }

        // Decode integer bitmap flags to array
        public static FieldFlag[] decode(int flags) {
            // Flags come back in declaration order and unknown bits are ignored, so 13 gives
            // Disabled and Invisible.
            List<FieldFlag> result = new ArrayList<>();

            for (FieldFlag flag : FieldFlag.values()) {
                if ((flag.toInteger() & flags) != 0) {
                    result.add(flag);
                }
            }
            return result.toArray(new FieldFlag[result.size()]);
        }
    }

    String COLUMN_SETTINGS_ID = "id";
    String COLUMN_SETTINGS_NAME = "name";
    String COLUMN_SETTINGS_SUMMARY = "summary";
    String COLUMN_SETTINGS_ICON = "iconDrawable";
    String COLUMN_SETTINGS_CATEGORY = "category";
    String COLUMN_SETTINGS_LOCKDOWN_BEHAVIOR = "lockdownBehavior";
    String COLUMN_SETTINGS_FLAGS = "flags";
    String COLUMN_SETTINGS_VALUE = "value";
    String COLUMN_SETTINGS_TYPE = "type";
    String COLUMN_SETTINGS_DISPLAY_TYPE = "displayType";
    String COLUMN_OPTION_ID = "id";
}
