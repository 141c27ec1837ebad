package com.norletor.enw.whiteboardlite.settings;

public enum SettingsCode
{
    // No error with settings
    Successful,
    // Provided setting value is outside the accepted range.
    ValueOutOfRangeError,
    // The type of a setting is invalid
    ValueTypeInvalidError,
    // The setting field was not found. This indicates an invalid field name.
    SettingNotFoundError,
    // Unknown exceptions have occurred
    UnknownError,
}
