/*
 * Publishes one choice option as a row: its ID and display name sit in an insertion-ordered map
 * keyed by the contract's column names.
 */
package com.norletor.settingsprovider;

import com.norletor.settingsprovider.contracts.SettingsContract;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An option with an ID (the stored value) and a display name.
 */
public class BasicSettingOption implements SettingsExtendedOption {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public BasicSettingOption(String id, Object name) {
        values.put(SettingsContract.COLUMN_OPTION_ID, id);
        values.put(SettingsContract.COLUMN_SETTINGS_NAME, name);
    }

    @Override
    public Set<String> getKeySet() {
        return values.keySet();
    }

    @Override
    public Map<String, Object> serialize() {
        // Returns a copy, so editing the returned row leaves this option's map unchanged.
        return new LinkedHashMap<>(values);
    }
}
