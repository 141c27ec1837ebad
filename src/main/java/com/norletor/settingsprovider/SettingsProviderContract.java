package com.norletor.settingsprovider;

import android.net.Uri;

import com.norletor.settingsprovider.fields.VariableFieldAttr;

import java.util.Locale;

/**
 * URIs of a settings provider, relative to its base URI:
 * info; settings; settings/{field}; settings/{field}/options;
 * sections/{section}/settings; sections/{section}/settings/{field};
 * sections/{section}/settings/{field}/options; validate; validate/{section};
 * and a field URI followed by an attribute (value, flags, summary) for change notifications.
 */
public final class SettingsProviderContract {
    private static final String PATH_INFO = "info";
    private static final String PATH_SETTINGS = "settings";
    private static final String PATH_SECTIONS = "sections";
    private static final String PATH_OPTIONS = "options";
    private static final String PATH_VALIDATE = "validate";

    private SettingsProviderContract() {
    }

    public static Uri providerInfoEndpoint(Uri baseUri) {
        return baseUri.buildUpon().appendPath(PATH_INFO).build();
    }

    public static Uri settingListUri(Uri baseUri) {
        return settingListUri(baseUri, null);
    }

    /**
     * A null section gives the provider's top-level list.
     */
    public static Uri settingListUri(Uri baseUri, String sectionID) {
        Uri.Builder builder = baseUri.buildUpon();
        if (sectionID != null) {
            builder.appendPath(PATH_SECTIONS).appendPath(sectionID);
        }
        return builder.appendPath(PATH_SETTINGS).build();
    }

    public static Uri fieldUri(Uri baseUri, String sectionID, String fieldID) {
        return settingListUri(baseUri, sectionID).buildUpon().appendPath(fieldID).build();
    }

    /**
     * Takes a full "section:field" ID, or a bare field ID for a top-level field.
     */
    public static Uri fieldUri(Uri baseUri, String fullFieldID) {
        int separator = fullFieldID.indexOf(':');
        if (separator < 0) {
            return fieldUri(baseUri, null, fullFieldID);
        }
        return fieldUri(baseUri, fullFieldID.substring(0, separator), fullFieldID.substring(separator + 1));
    }

    public static Uri fieldOptionsUri(Uri baseUri, String sectionID, String fieldID) {
        return fieldUri(baseUri, sectionID, fieldID).buildUpon().appendPath(PATH_OPTIONS).build();
    }

    /**
     * The field ID and the proposed value go in the query's selection and selection arguments.
     */
    public static Uri validationUri(Uri baseUri, String sectionID) {
        Uri.Builder builder = baseUri.buildUpon().appendPath(PATH_VALIDATE);
        if (sectionID != null) {
            builder.appendPath(sectionID);
        }
        return builder.build();
    }

    public static Uri fieldAttributeURI(Uri baseUri, String sectionID, String fieldID, VariableFieldAttr attribute) {
        return fieldUri(baseUri, sectionID, fieldID).buildUpon()
                .appendPath(attribute.name().toLowerCase(Locale.ROOT)).build();
    }
}
