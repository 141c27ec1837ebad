/*
 * Carries a validation callback's verdict as a ResponseType; subclasses publish extra columns by
 * overriding encode and adding to the map it returns.
 */
package com.norletor.settingsprovider.validation;

import com.norletor.settingsprovider.contracts.ValidationContract;

import java.util.LinkedHashMap;
import java.util.Map;

public class ValidationResponse {
    private final ValidationContract.ResponseType response;

    public ValidationResponse(ValidationContract.ResponseType response) {
        this.response = response;
    }

    public ValidationContract.ResponseType getResponse() {
        return response;
    }

    /**
     * Extra columns published beside the response; a plain response has none.
     */
    public Map<String, Object> encode() {
        // A fresh map on each call, so subclasses may add to it freely.
        return new LinkedHashMap<>();
    }
}
