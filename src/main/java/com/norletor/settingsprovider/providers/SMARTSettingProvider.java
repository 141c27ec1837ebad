package com.norletor.settingsprovider.providers;

import com.norletor.settingsprovider.FieldInfo;
import com.norletor.settingsprovider.FieldInfoResource;

/**
 * A place fields are registered in: the provider itself or one of its nested sections.
 */
public interface SMARTSettingProvider {
    FieldInfoResource addField(FieldInfoResource field);

    FieldInfoResource addField(FieldInfo.Type type, String ID, int nameRes);

    FieldInfoResource addField(FieldInfo.Type type, String ID, int nameRes, int categoryRes);

    /**
     * Takes a full "section:field" ID. Null means no stored value, so the field's default is used.
     */
    default Object getFieldValue(String fullFieldID) {
        return null;
    }

    /**
     * @return true when the value was stored
     */
    default boolean setFieldValue(String fullFieldID, Object value) {
        return false;
    }
}
