/*
 * Builds a Prompt validation answer: title and message are resolved from string resources once,
 * when it is constructed, and encode adds them as PromptTitle and PromptMessage columns.
 */
package com.norletor.settingsprovider.validation;

import android.content.Context;

import com.norletor.settingsprovider.contracts.ValidationContract;

import java.util.Map;

/**
 * Asks the settings app to confirm the change with the user before it is written.
 */
public class PromptValidationResponse extends ValidationResponse {
    private final String message;
    private final String title;

    public PromptValidationResponse(Context context, int messageRes, int titleRes) {
        super(ValidationContract.ResponseType.Prompt);
        this.message = context.getString(messageRes);
        this.title = context.getString(titleRes);
    }

    @Override
    public Map<String, Object> encode() {
        // Starts from the base map so that any columns the base class puts there are kept.
        Map<String, Object> values = super.encode();
        values.put("PromptTitle", title);
        values.put("PromptMessage", message);
        return values;
    }
}
