/*
 * Decides whether a proposed value may be written to a field.
 */
package com.norletor.settingsprovider.validation;

public interface FieldValidationCallback {
    ValidationResponse validateField(String fieldID, Object proposedValue);
}
