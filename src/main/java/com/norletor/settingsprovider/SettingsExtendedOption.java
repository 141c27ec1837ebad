package com.norletor.settingsprovider;

import java.util.Map;
import java.util.Set;

/**
 * One option of a choice field, published as a row whose columns are its keys.
 */
public interface SettingsExtendedOption {
    Set<String> getKeySet();

    Map<String, Object> serialize();
}
