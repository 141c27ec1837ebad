package com.norletor.settingsprovider.fields;

/**
 * The parts of a field that can change after it is published; each has its own change URI.
 */
public enum VariableFieldAttr {
    Value,
    Flags,
    Summary
}
