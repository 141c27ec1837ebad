/*
 * Exposes a set of settings fields through a read-mostly content provider that answers queries
 * with single-use MatrixCursor results. onCreate resolves the provider's authority from the
 * manifest, registers one value retriever per cursor column, and maps URI patterns to match codes;
 * query and update then dispatch on those codes. Fields live either in a top-level ordered map or
 * inside nested sections, and a nested field's full ID takes the form "section:field". Stored
 * values are read and written through getFieldValue and setFieldValue. When a secondary user is
 * locked, reads of owner-value fields are redirected to the default user's copy of this provider.
 */
package com.norletor.settingsprovider.providers;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norletor.settingsprovider.BasicSettingOption;
import com.norletor.settingsprovider.FieldInfo;
import com.norletor.settingsprovider.FieldInfoResource;
import com.norletor.settingsprovider.ResourceID;
import com.norletor.settingsprovider.SettingsExtendedOption;
import com.norletor.settingsprovider.SettingsProviderContract;
import com.norletor.settingsprovider.SettingsProviderUtils;
import com.norletor.settingsprovider.contracts.ProviderContract;
import com.norletor.settingsprovider.contracts.ValidationContract;
import com.norletor.settingsprovider.fields.VariableFieldAttr;
import com.norletor.settingsprovider.lockdown.LockdownBehavior;
import com.norletor.settingsprovider.lockdown.LockdownSharedData;
import com.norletor.settingsprovider.validation.FieldValidationCallback;
import com.norletor.settingsprovider.validation.ValidationResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses pass a display-name string resource, register their fields with addField or
 * addNestedSection once onCreate has built the section map, and may override the category,
 * priority, flag and action hooks further down.
 */
public abstract class BaseSMARTSettingProvider extends ContentProvider implements SMARTSettingProvider {
    private static final String TAG = "BaseSMARTSettingProv";
    private static final boolean DEBUG = false;

    /**
     * Columns used whenever a caller passes a null projection. Each name is also a key in
     * fieldRetrievers. "value" is not in this list, so a caller must name it in the projection to
     * get the field's current value.
     */
    private static final String[] DEFAULT_SETTINGS_COLUMN = {"id", "type",
            "name", "category", "flags",
            "displayType", "iconDrawable", "summary", "lockdownBehavior"};

    /**
     * Match codes returned by the UriMatcher. All are positive, so isSettingProviderURI can test
     * for a match with "> 0", since NO_MATCH is -1.
     */
    private static final int ID_PROVIDER_INFO = 1;

    private static final int ID_SETTINGS = 2;
    private static final int ID_SETTING = 3;
    private static final int ID_SETTING_OPTIONS = 4;

    private static final int ID_NESTED_SETTINGS = 5;
    private static final int ID_NESTED_SETTING = 6;
    private static final int ID_NESTED_SETTING_OPTIONS = 7;

    private static final int ID_FIELD_VALIDATION = 8;
    private static final int ID_FIELD_VALIDATION_NESTED = 9;

    /**
     * The "*" placeholder fills the section and field positions of the pattern URIs. UriMatcher
     * reads "*" as any single text segment.
     */
    private static final String WILDCARD_SECTION_ID = "*";
    private static final String WILDCARD_FIELD_ID = "*";

    /**
     * Produces one cursor cell for a field. The section ID is passed so a retriever can build the
     * full field ID.
     */
    interface FieldValueRetriever {
        Object getValue(String sectionID, FieldInfoResource field);
    }

    /**
     * Keyed by column name and filled by initRetrievers. A projection column with no entry here
     * produces a null cell, not an error.
     */
    Map<String, FieldValueRetriever> fieldRetrievers = new HashMap<>();

    protected final UriMatcher matcher;
    private final int displayNameRes;
    private Uri baseUri;


    /**
     * The matcher starts empty, and onCreate fills it once the authority is known.
     */
    protected BaseSMARTSettingProvider(int displayNameRes) {
        this.matcher = new UriMatcher(UriMatcher.NO_MATCH);
        this.displayNameRes = displayNameRes;
    }

    /**
     * Registers ten retrievers: nine metadata columns and "value". It is protected, so a subclass
     * can add columns, and a put under an existing name replaces that retriever.
     */
    protected void initRetrievers() {
        fieldRetrievers.put("id", new FieldValueRetriever() {
            @Override
            public Object getValue(String sectionID, FieldInfoResource field) {
                return field.getID();
            }
        });

        fieldRetrievers.put("type", new FieldValueRetriever() {
            @Override
            public Object getValue(String sectionID, FieldInfoResource field) {
                return field.getType();
            }
        });

        fieldRetrievers.put("name", new FieldValueRetriever() {
            @Override
            public Object getValue(String sectionID, FieldInfoResource field) {
                return field.getName();
            }
        });

        fieldRetrievers.put("category", new FieldValueRetriever() {
            @Override
            public Object getValue(String sectionID, FieldInfoResource field) {
                return field.getCategory();
            }
        });

        fieldRetrievers.put("flags", new FieldValueRetriever() {
            @Override
            public Object getValue(String sectionID, FieldInfoResource field) {
                return field.getFlags();
            }
        });

        fieldRetrievers.put("displayType", new FieldValueRetriever() {
            @Override
            public Object getValue(String sectionID, FieldInfoResource field) {
                return field.getDisplayType();
            }
        });

        fieldRetrievers.put("iconDrawable", new FieldValueRetriever() {
            @Override
            public Object getValue(String sectionID, FieldInfoResource field) {
                return field.getIconResource();
            }
        });

        fieldRetrievers.put("summary", new FieldValueRetriever() {
            @Override
            public Object getValue(String sectionID, FieldInfoResource field) {
                return field.getSummary();
            }
        });

        fieldRetrievers.put("lockdownBehavior", new FieldValueRetriever() {
            @Override
            public Object getValue(String sectionID, FieldInfoResource field) {
                // The cursor cell holds the behavior's integer encoding, not the enum object.
                return field.getLockdownBehavior().toInteger();
            }
        });

        fieldRetrievers.put("value", new FieldValueRetriever() {
                    @Override
                    public Object getValue(String sectionID, FieldInfoResource field) {
                        // A nested field's stored value is keyed by its full ID. For example,
                        // section "wifi" with field "scan" is read as "wifi:scan", while a
                        // top-level field is read under its bare ID.
                        String fieldID = getFullFieldID(sectionID, field.getID());

                        Object fieldValue = getFieldValue(fieldID);
                        // If nothing is stored, the field's declared default is reported instead,
                        // so the column is null only when both are null.
                        if (fieldValue == null) {
                            fieldValue = field.getDefaultValue();
                        }
                        return fieldValue;
                    }
                }
        );
    }

    /**
     * Looks up this provider's own manifest entry, using the package name and the runtime class's
     * canonical name, so the concrete subclass is the one found. On NameNotFoundException it logs
     * and returns null.
     */
    protected ProviderInfo getProviderInfo() {
        String classCanonicalName = getClass().getCanonicalName();
        ComponentName componentName = new ComponentName(getContext().getPackageName(), classCanonicalName);
        try {
            return getContext().getPackageManager().getProviderInfo(componentName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
        }
        Log.e(TAG, "Unable to get provider info: " + classCanonicalName);
        return null;
    }

    /**
     * Succeeds only when the manifest entry exists and its authority forms a content URI.
     */
    protected boolean initBaseUri() {
        ProviderInfo providerInfo = getProviderInfo();
        return providerInfo != null && initBaseUriWithAuthority(providerInfo.authority);
    }

    /*
     * Build the base URI from the given authority
     */
    protected final boolean initBaseUriWithAuthority(String authority) {
        boolean didInit = true;
        try {
            baseUri = Uri.parse("content://" + authority);
        } catch (Exception e) {
            didInit = false;
        }
        return didInit;
    }

    /**
     * Returns null until initBaseUri has succeeded.
     */
    protected String getBaseAuthority() {
        String baseAuthority = null;
        if (baseUri != null) {
            baseAuthority = baseUri.getAuthority();
        }
        return baseAuthority;
    }

    public final Uri getBaseUri() {
        return baseUri;
    }

    /**
     * The base URI must come first because every matcher pattern and authority below derives from
     * it. nestedSections is also created only here, so addNestedSection and nested lookups depend
     * on onCreate having succeeded. Returning false leaves the matcher and retrievers empty.
     */
    @Override
    public boolean onCreate() {
        // init base uri could fail if the provider doesn't exist
        if (!initBaseUri()) {
            Log.e(TAG, "Failed to init base URI for settings provider");
            return false;
        }

        initRetrievers();
        nestedSections = new LinkedHashMap<>();

        Log.d(TAG, "Base Authority: " + getBaseAuthority());

        // Each pattern URI comes from SettingsProviderContract with "*" in the variable segments,
        // so the shapes accepted here match the URIs the contract builds for clients.
        addMatcher(SettingsProviderContract.providerInfoEndpoint(baseUri), ID_PROVIDER_INFO);
        addMatcher(SettingsProviderContract.settingListUri(baseUri), ID_SETTINGS);
        addMatcher(SettingsProviderContract.fieldOptionsUri(baseUri, null, WILDCARD_FIELD_ID), ID_SETTING_OPTIONS);
        addMatcher(SettingsProviderContract.fieldUri(baseUri, null, WILDCARD_FIELD_ID), ID_SETTING);

        addMatcher(SettingsProviderContract.settingListUri(baseUri, WILDCARD_SECTION_ID), ID_NESTED_SETTINGS);
        addMatcher(SettingsProviderContract.fieldOptionsUri(baseUri, WILDCARD_SECTION_ID, WILDCARD_FIELD_ID), ID_NESTED_SETTING_OPTIONS);
        addMatcher(SettingsProviderContract.fieldUri(baseUri, WILDCARD_SECTION_ID, WILDCARD_FIELD_ID), ID_NESTED_SETTING);
        addMatcher(SettingsProviderContract.validationUri(baseUri, null), ID_FIELD_VALIDATION);
        addMatcher(SettingsProviderContract.validationUri(baseUri, WILDCARD_FIELD_ID), ID_FIELD_VALIDATION_NESTED);

        return true;
    }

    /**
     * Registers the pattern's path under this provider's authority.
     */
    private void addMatcher(Uri uri, int id) {
        String uriPath = matcherPath(uri);
        matcher.addURI(getBaseAuthority(), uriPath, id);
    }

    /*
     * Pull out the path that will be used by the matcher
     */
    private String matcherPath(Uri uri) {
        // Strips one leading slash so the path is given to addURI in the relative form. For
        // example, "/a/b" becomes "a/b".
        String uriPath = uri.getPath();
        if (uriPath.length() > 0 && uriPath.startsWith("/")) {
            uriPath = uriPath.substring(1);
        }
        return uriPath;
    }

    /**
     * True for any of the registered patterns, because every match code is positive and NO_MATCH
     * is -1.
     */
    protected boolean isSettingProviderURI(Uri uri) {
        return matcher.match(uri) > 0;
    }

    /**
     * Counts from the end starting at 1: for segments [a, b, c], n=1 gives "c" and n=2 gives "b".
     * If n exceeds the segment count, the result is null. n must be at least 1, because n=0 would
     * index one past the last segment.
     */
    public static String getNthLastSegment(Uri uri, int n) {
        String nthSegment = null;
        List<String> segments = uri.getPathSegments();
        if (n <= segments.size()) {
            nthSegment = segments.get(segments.size() - n);
        }
        return nthSegment;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String sectionID;
        FieldInfoResource field;

        // Most branches return a cursor directly. The two single-field cases only set sectionID
        // and fall through to the shared lookup below the switch.
        switch (matcher.match(uri)) {
            case UriMatcher.NO_MATCH:
                return null;

            case ID_PROVIDER_INFO:
                return buildIdentifierInfo();

            case ID_SETTINGS:
                return buildSettingsList(null, providerFields.values(), projection);

            case ID_SETTING_OPTIONS:
                // In a top-level options URI, the field ID is the second-to-last segment.
                return buildFieldOptions(null, getNthLastSegment(uri, 2));

            case ID_SETTING:
                sectionID = null;
                break;

            case ID_NESTED_SETTINGS:
                // In a nested list URI, the section ID is the second-to-last segment. An unknown
                // section yields a null cursor, not an empty one.
                sectionID = getNthLastSegment(uri, 2);
                Log.d(TAG, "Query nested settings: " + sectionID);
                return buildSettingsList(sectionID, projection);

            case ID_NESTED_SETTING_OPTIONS:
                // In a nested options URI, the section is four segments from the end and the field
                // is two from the end.
                sectionID = getNthLastSegment(uri, 4);
                String fieldID = getNthLastSegment(uri, 2);
                return buildFieldOptions(sectionID, fieldID);

            case ID_NESTED_SETTING:
                // In a nested field URI, the section is three segments from the end, and the field
                // ID is always the last segment.
                sectionID = getNthLastSegment(uri, 3);
                break;

            case ID_FIELD_VALIDATION:
                // For validation, the field ID is taken from the selection string and the proposed
                // value from selectionArgs. The nested form takes the section ID from the URI's
                // last segment.
                return validateField(null, selection, selectionArgs);

            case ID_FIELD_VALIDATION_NESTED:
                return validateField(uri.getLastPathSegment(), selection, selectionArgs);

            default:
                Log.d(TAG, "Unmatched: " + uri);
                return null;
        }

        // continue evaluating settings
        field = getFieldById(sectionID, uri);
        if (field == null) {
            return null;
        }

        // On a locked secondary user, an owner-value field is answered by re-running the same
        // query against the default user's provider.
        if (shouldTakeDefaultUserValue(field)) {
            return queryValueFromDefaultUser(uri, projection, selection, selectionArgs, sortOrder);
        }

        return buildSettingCursor(sectionID, field, projection);
    }

    /**
     * A null section reads the top-level map. An unknown section returns null, as does an unknown
     * field.
     */
    private FieldInfoResource getFieldInfo(String sectionID, String fieldID) {
        if (sectionID == null) {
            return providerFields.get(fieldID);
        } else {
            NestedSettingProvider section = nestedSections.get(sectionID);
            if (section != null) {
                return section.getField(fieldID);
            }
        }
        return null;
    }

    private FieldInfoResource getFieldById(String sectionID, Uri uri) {
        String fieldID = uri.getLastPathSegment();
        FieldInfoResource fieldInfo = getFieldInfo(sectionID, fieldID);
        if (fieldInfo == null) {
            Log.e(TAG, "Feild not found: " + fieldID);
        }
        return fieldInfo;
    }

    /**
     * Produces exactly one row, with cells filled by the retrievers matching the requested columns
     * in projection order.
     */
    private Cursor buildSettingCursor(String sectionID, FieldInfoResource field, String[] settingColumns) {
        if (field == null) {
            return null;
        }

        if (settingColumns == null) {
            settingColumns = DEFAULT_SETTINGS_COLUMN;
        }

        MatrixCursor matrixCursor = new MatrixCursor(settingColumns);
        addRowForField(matrixCursor, buildRetrieverList(settingColumns), sectionID, field);
        return matrixCursor;
    }

    /**
     * The retriever array lines up index-for-index with the column array, so addRowForField can
     * fill cells by position.
     */
    private FieldValueRetriever[] buildRetrieverList(String[] settingColumns) {
        FieldValueRetriever[] retrievers = new FieldValueRetriever[settingColumns.length];
        for (int i = 0; i < settingColumns.length; i++) {
            retrievers[i] = fieldRetrievers.get(settingColumns[i]);
        }
        return retrievers;
    }

    private void addRowForField(MatrixCursor matrixCursor, FieldValueRetriever[] retrievers, String sectionID, FieldInfoResource field) {
        Object[] fieldParams = new Object[retrievers.length];
        for (int i = 0; i < retrievers.length; i++) {
            // A missing retriever leaves that cell null.
            fieldParams[i] = retrievers[i] == null ? null : retrievers[i].getValue(sectionID, field);
        }
        matrixCursor.addRow(fieldParams);
    }

    /*
     * Find any propsed value for the field
     */
    protected Object getProposedFromArgs(FieldInfo field, String[] args) {
        // Only the first argument is used, and it is converted by field type. A Number field is
        // parsed with Long.parseLong, so "42" gives 42L and non-numeric text throws
        // NumberFormatException to the caller. A Boolean field is true only for "true" in any
        // case, so "TRUE" gives true and "yes" gives false. Every other type keeps the raw string.
        if (args == null || args.length == 0) {
            return null;
        }

        Object proposed = null;
        String arg = args[0];
        if (arg == null) {
            return null;
        }

        switch (field.getType()) {
            case Number:
                proposed = Long.parseLong(arg);
                break;
            case Boolean:
                proposed = "true".equalsIgnoreCase(arg);
                break;
            default:
                proposed = arg;
                break;
        }

        return proposed;
    }

    private Cursor validateField(String sectionID, String fieldID, String[] args) {
        FieldInfoResource field = getFieldInfo(sectionID, fieldID);

        if (field == null) {
            Log.e(TAG, "Unable to verify field: " + fieldID + " as it's not known.");
            return null;
        }

        // The proposed value is converted before any rule is checked, so a parse failure surfaces
        // even for a disabled field.
        Object proposed = getProposedFromArgs(field, args);

        ValidationResponse validationResponse;

        // The checks run in a fixed order. A disabled field that holds a value is always
        // Disallowed. Otherwise, a field without required validation, or without a callback, is
        // Allowed. Only the remaining fields reach their callback.
        if (field.getType().hasValue() && field.isDisabled()) {
            validationResponse = new ValidationResponse(ValidationContract.ResponseType.Disallowed);

        } else if (!field.isValidationRequired()) {
            validationResponse = new ValidationResponse(ValidationContract.ResponseType.Allowed);
        } else {
            FieldValidationCallback validator = field.getValidationCallback();
            if (validator == null) {
                validationResponse = new ValidationResponse(ValidationContract.ResponseType.Allowed);
            } else {
                // The callback receives the field ID as it appeared in the selection, not the
                // section-qualified full ID.
                validationResponse = validator.validateField(fieldID, proposed);
            }
        }

        return buildValidationResponse(validationResponse);
    }

    /**
     * Builds a one-row cursor from the response's encoded entries, followed by one extra
     * "Response" column holding the integer response type. For example, two encoded entries
     * produce three columns, with "Response" at index 2.
     */
    private Cursor buildValidationResponse(ValidationResponse validationResponse) {
        Map<String, Object> responseData = validationResponse.encode();
        String[] columnNames = new String[responseData.size() + 1];
        Object[] rowValues = new Object[responseData.size() + 1];

        int index = 0;
        for (Map.Entry<String, Object> encodedValue : responseData.entrySet()) {
            columnNames[index] = encodedValue.getKey();
            rowValues[index] = encodedValue.getValue();
            index++;
        }

        columnNames[index] = "Response";
        rowValues[index] = validationResponse.getResponse().toInteger();

        MatrixCursor matrixCursor = new MatrixCursor(columnNames);
        matrixCursor.addRow(rowValues);

        return matrixCursor;
    }


    /**
     * With no options, the result is an empty cursor with a lone "id" column, not null. Otherwise
     * the columns are the union of every option's keys, so an option lacking a key gets a null
     * cell there.
     */
    private Cursor buildFieldOptions(String sectionID, String fieldID) {
        String fullFieldID = getFullFieldID(sectionID, fieldID);
        List<SettingsExtendedOption> options = getFieldOptions(fullFieldID);
        if (options == null) {
            return new MatrixCursor(new String[]{"id"});
        }

        Set<String> optionColumns = new HashSet<>();
        for (SettingsExtendedOption option : options) {
            optionColumns.addAll(option.getKeySet());
        }

        // The set is not changed after this point, so iterating it again below yields the same
        // column order used for the header.
        String[] columnNames = optionColumns.toArray(new String[optionColumns.size()]);
        MatrixCursor matrixCursor = new MatrixCursor(columnNames);

        for (SettingsExtendedOption option : options) {
            Object[] rowValues = new Object[optionColumns.size()];
            int index = 0;
            // Each row is filled by looking up every column name in the option's serialized map,
            // in the set's iteration order.
            Map<String, Object> serializedOption = option.serialize();

            for (String columnName : optionColumns) {
                rowValues[index] = serializedOption.get(columnName);
                index++;
            }

            matrixCursor.addRow(rowValues);
        }

        return matrixCursor;
    }

    /**
     * Returns a single row describing the provider as a whole. The values come from the
     * overridable hooks, the authority, the icon and the provider-level lockdown behavior.
     */
    private Cursor buildIdentifierInfo() {
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{
                "SMARTSettingsProviderIdentifier",
                "ProviderDescription",
                "CategoryID",
                "CategoryDisplayName",
                "PriorityInCategory",
                "KnifeSwitchSetting",
                "ProviderIconResource",
                "ProviderFlags",
                "ProviderDisplayFragment",
                "ProviderLockdownBehavior"});

        String providerID = getBaseAuthority();
        String description = getProviderDisplayName();
        String categoryID = getCategoryID();
        String categoryDisplayName = getCategoryDisplayName();
        String knifeSwitchID = getKnifeSwitchField();
        String displayFragmentClassName = getDisplayFragment();
        int priority = getPriorityInCategory();

        // A knife-switch ID is reported only when it names an existing top-level field; otherwise
        // the column is null.
        if (knifeSwitchID != null) {
            FieldInfoResource knifeSwitchField = providerFields.get(knifeSwitchID);
            if (knifeSwitchField == null) {
                knifeSwitchID = null;
            }
        }

        ArrayList<ProviderContract.ProviderFlag> flags = new ArrayList<>();
        if (isHiddenSection()) {
            flags.add(ProviderContract.ProviderFlag.Hidden);
        }

        if (isDisabledSection()) {
            flags.add(ProviderContract.ProviderFlag.Disabled);
        }

        // The collected flags are packed into one integer. With neither flag set, the encoding
        // covers an empty list.
        int flagValue = ProviderContract.ProviderFlag.encode(flags);

        matrixCursor.addRow(new Object[]{
                providerID, description, categoryID, categoryDisplayName, priority, knifeSwitchID, iconResource, flagValue, displayFragmentClassName, providerLockdownBehavior.toInteger()
        });

        return matrixCursor;
    }

    /**
     * Resolves the section's field collection and reuses the general list builder. An unknown
     * section gives null.
     */
    private Cursor buildSettingsList(String sectionID, String[] settingColumns) {
        NestedSettingProvider nestedSection = nestedSections.get(sectionID);
        if (nestedSection == null) {
            return null;
        }
        return buildSettingsList(sectionID, nestedSection.getFieldList(), settingColumns);
    }

    /**
     * Adds one row per field, in the collection's iteration order, which is registration order for
     * both kinds of map. A null collection gives a cursor with headers and no rows.
     */
    private Cursor buildSettingsList(String sectionID, Collection<FieldInfoResource> fields, String[] settingColumns) {
        if (settingColumns == null) {
            settingColumns = DEFAULT_SETTINGS_COLUMN;
        }

        FieldValueRetriever[] retrievers = buildRetrieverList(settingColumns);

        MatrixCursor matrixCursor = new MatrixCursor(settingColumns);
        if (fields != null) {
            for (FieldInfoResource field : fields) {
                addRowForField(matrixCursor, retrievers, sectionID, field);
            }
        }
        return matrixCursor;
    }

    /**
     * Splits a full ID back into section and field, builds the URI for the changed attribute, and
     * notifies observers registered on it. Before the base URI exists, nothing can be addressed,
     * so the call only logs.
     */
    public void notifyFieldChanged(String fullFieldID, VariableFieldAttr fieldAttribute) {
        if (baseUri == null) {
            Log.e(TAG, "notifyFieldValueChanged(): " + fullFieldID + " skipped");
            return;
        }

        String sectionID = sectionIDFromFullKey(fullFieldID);
        String fieldID = fieldIDFromFullKey(fullFieldID);
        Uri fieldValueUri = SettingsProviderContract.fieldAttributeURI(baseUri, sectionID, fieldID, fieldAttribute);
        getContext().getContentResolver().notifyChange(fieldValueUri, null);
    }

    public void notifyFieldValueChanged(String fullFieldID) {
        notifyFieldChanged(fullFieldID, VariableFieldAttr.Value);
    }

    protected String getProviderDisplayName() {
        return getContext().getString(displayNameRes);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

    /**
     * Only single-field URIs are writable; every other match, and an unknown field, reports 0 rows
     * changed.
     */
    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        FieldInfoResource field;
        String sectionID = null;
        String fieldID;

        switch (matcher.match(uri)) {
            case ID_SETTING:
                sectionID = null;
                break;

            case ID_NESTED_SETTING:
                sectionID = getNthLastSegment(uri, 3);
                break;

            default:
                return 0;
        }

        // continue evaluating settings
        fieldID = uri.getLastPathSegment();
        field = getFieldInfo(sectionID, fieldID);
        if (field == null) {
            Log.w(TAG, "Update unknown field with uri: " + uri);
            return 0;
        }

        String fullFieldID = getFullFieldID(sectionID, fieldID);
        Object fieldValue;

        // Action fields do not store a value: the content values go to executeAction, and 1 is
        // reported regardless of what the action did.
        if (field.getType() == FieldInfo.Type.Action) {
            executeAction(fullFieldID, contentValues);
            return 1;
        } else {
            // If "value" is absent from the content values, null is passed on to setFieldValue.
            fieldValue = contentValues.get("value");
        }

        // Observers are notified only when the write reports success, and the return value mirrors
        // that outcome.
        if (setFieldValue(fullFieldID, fieldValue)) {
            notifyFieldValueChanged(fullFieldID);
            return 1;
        }
        return 0;
    }

    /**
     * Checks if the current system user is a secondary user and the field takes the owner's
     * value while locked
     *
     * @return true if the value should be taken from the default user while locked
     */
    protected boolean shouldTakeDefaultUserValue(FieldInfoResource field) {
        // The current-user test runs first, so the lockdown state is read only for non-default
        // users. A null field counts as owner-value.
        return !SettingsProviderUtils.isCurrentUser(SettingsProviderUtils.DEFAULT_USER_ID) &&
                (field == null || LockdownBehavior.OwnerValue == field.getLockdownBehavior()) && LockdownSharedData.isLocked(getContext());
    }

    /**
     * The URI is rewritten to target the default user, and the same query is issued through the
     * content resolver. Any exception is logged and produces a null cursor.
     */
    protected Cursor queryValueFromDefaultUser(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            uri = SettingsProviderUtils.updateUriForUser(uri, SettingsProviderUtils.DEFAULT_USER_ID);
            return getContext().getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            Log.e(TAG, "Default user settings fetch failed: " + e.toString());
        }
        return null;
    }

    /**
     * Builds the field URI from a full ID and retargets it to the default user.
     */
    private Uri buildFieldUriForDefaultUser(String fullFieldID) {
        return SettingsProviderUtils.updateUriForUser(SettingsProviderContract.fieldUri(baseUri, fullFieldID), SettingsProviderUtils.DEFAULT_USER_ID);
    }

    /**
     * Queries the default user's copy of the field for the "value" and "type" columns only. It
     * returns null when there is no row, when either column is absent, or when any exception
     * occurs. The cursor is closed in every case.
     */
    protected final Object readFieldFromDefaultUser(String fullFieldID) {
        Object value = null;
        Cursor cursor = null;
        try {
            Uri fieldURI = buildFieldUriForDefaultUser(fullFieldID);
            cursor = getContext().getContentResolver().query(fieldURI, new String[]{"value", "type"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int valueIndex = cursor.getColumnIndex("value");
                int typeIndex = cursor.getColumnIndex("type");

                if (valueIndex > -1 && typeIndex > -1) {
                    FieldInfo.Type type = null;
                    try { // safe against type changes
                        // The type text is resolved with valueOf. If the name is not a known
                        // constant, type stays null and the value is read without a type hint.
                        type = FieldInfo.Type.valueOf(cursor.getString(typeIndex));
                    } catch (Exception e) {
                        // unknown type, read without it
                    }
                    value = SettingsProviderUtils.readTypeFromCursor(cursor, type, valueIndex);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }

    /**
     * Converts the value into update content values and sends them to the default user's field
     * URI. Failures are logged and not rethrown.
     */
    protected final void setFieldForDefaultUser(String fullFieldID, Object value) {
        ContentValues values = SettingsProviderUtils.buildFieldContentValues(value);
        try {
            Uri fieldURI = buildFieldUriForDefaultUser(fullFieldID);
            getContext().getContentResolver().update(fieldURI, values, null, null);
        } catch (Exception e) { // can crash
            Log.e(TAG, "setFieldForDefaultUser crashed", e);
        }
    }

    /**
     * Copies each field in order, stopping at the first one whose default-user value is null.
     * Fields copied before that point keep their new values, and false is returned.
     */
    private boolean migrateUserFields(String[] fields) {
        for (String field : fields) {
            Object value = readFieldFromDefaultUser(field);
            if (value == null) {
                Log.e(TAG, "Field " + field + " value is null, migration failed");
                return false;
            } else {
                setFieldValue(field, value);
            }
        }
        return true;
    }

    /**
     * The flag key is unique per concrete subclass. Migration runs only on a non-default user and
     * only while the flag is unset. The flag is written, synchronously with commit, only after
     * every field copied, so a failed run is retried on the next call.
     */
    protected void migrateFieldsFromDefaultUser(String[] fields) {
        String MIGRATED_USER_DEFAULTS_KEY = this.getClass().getCanonicalName() + "_user_defaults_migrated";
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        if (!sharedPreferences.contains(MIGRATED_USER_DEFAULTS_KEY)
                && !SettingsProviderUtils.isCurrentUser(SettingsProviderUtils.DEFAULT_USER_ID)
                && migrateUserFields(fields)) {
            sharedPreferences.edit().putBoolean(MIGRATED_USER_DEFAULTS_KEY, true).commit();
        }
    }

    /**
     * Section ID to section. It is created in onCreate and insertion-ordered, like providerFields.
     */
    private Map<String, NestedSettingProvider> nestedSections;
    /**
     * Reported in the provider info row. It stays Invisible unless setProviderLockdownBehavior
     * changes it.
     */
    private LockdownBehavior providerLockdownBehavior = LockdownBehavior.Invisible;
    /**
     * Top-level fields keyed by ID. The insertion order sets the row order of the settings list.
     */
    private final Map<String, FieldInfoResource> providerFields = new LinkedHashMap<>();

    private ResourceID iconResource;

    /**
     * Takes a full ID such as "wifi:scan" and resolves the field from the top-level map or from
     * the named section. It returns null for an unknown section or field, or when the field has no
     * choices. Choices with null values are dropped, and the rest keep the choice map's order.
     */
    public List<SettingsExtendedOption> getFieldOptions(String fieldID) {
        String sectionID = sectionIDFromFullKey(fieldID);
        FieldInfoResource field;

        String actualFieldID = fieldIDFromFullKey(fieldID);
        if (sectionID == null) {
            field = providerFields.get(fieldID);
        } else {
            NestedSettingProvider section = nestedSections.get(sectionID);
            if (section == null) {
                return null;
            }
            field = section.getField(actualFieldID);
        }

        if (field == null) {
            return null;
        }

        Map<String, Object> choices = field.getChoices();
        if (choices == null || choices.size() == 0) {
            return null;
        }

        List<SettingsExtendedOption> choicesArray = new ArrayList<>();

        for (Map.Entry<String, Object> option : choices.entrySet()) {
            if (option.getValue() == null) {
                continue;
            }
            choicesArray.add(new BasicSettingOption(option.getKey(), option.getValue()));
        }

        return choicesArray;
    }

    private String sectionIDFromFullKey(String fullKey) {
        // For example, "wifi:scan" gives "wifi", while a key without a colon, such as "scan",
        // gives null, which means top-level.
        String[] parts = fullKey.split(":");
        if (parts.length == 1) {
            return null;
        }
        return parts[0];
    }

    private String fieldIDFromFullKey(String fullKey) {
        // The counterpart of sectionIDFromFullKey: "wifi:scan" gives "scan", and "scan" is
        // returned unchanged.
        String[] parts = fullKey.split(":");
        if (parts.length == 1) {
            return parts[0];
        }
        return parts[1];
    }

    /**
     * update calls this for Action-type fields. The base version only logs, so a subclass must
     * override it to make actions do anything.
     */
    protected void executeAction(String fieldID, ContentValues contentValues) {
        Log.w(TAG, "Action called for field: " + fieldID + ", but provider did not implement method " + contentValues);
    }

    @Override
    public FieldInfoResource addField(FieldInfoResource field) {
        // Top-level IDs must be unique: registering an existing ID throws and leaves the original
        // in place.
        FieldInfoResource replacedField = providerFields.get(field.getID());
        if (replacedField != null) {
            throw new RuntimeException("Field " + field.getID() + " --> "
                    + replacedField + ", tried to replace with: "
                    + field);
        }

        providerFields.put(field.getID(), field);
        return field;
    }

    @Override
    public FieldInfoResource addField(FieldInfo.Type type, String ID, int nameRes) {
        return addField(
                new FieldInfoResource(getContext(), ID, type, nameRes));
    }

    @Override
    public FieldInfoResource addField(FieldInfo.Type type, String ID, int nameRes, int summaryRes) {
        return addField(new FieldInfoResource(getContext(), ID, type, nameRes, summaryRes));
    }

    /**
     * Affects only top-level fields. A nested section registered under the same ID remains in
     * nestedSections.
     */
    public void removeField(String fieldID) {
        providerFields.remove(fieldID);
    }

    /**
     * Registers a section plus a top-level Action field under the same ID with display type
     * "nestedsection", which is how the section appears in the top-level list. The section is
     * added to the map before addField runs, so an ID that is already a top-level field throws
     * after the map entry is made. Callers add the section's own fields to the returned object.
     */
    public SMARTSettingProvider addNestedSection(String categoryID, int nameRes) {
        NestedSettingProvider nestedSection = new NestedSettingProvider(getContext());
        nestedSections.put(categoryID, nestedSection);

        addField(FieldInfo.Type.Action, categoryID, nameRes)
                .withDisplayType("nestedsection");

        return nestedSection;
    }

    /**
     * Same as the basic overload, but the section's entry field also carries the given lockdown
     * behavior.
     */
    public SMARTSettingProvider addNestedSection(String categoryID, int nameRes, LockdownBehavior lockdownBehavior) {
        NestedSettingProvider nestedSection = new NestedSettingProvider(getContext());
        nestedSections.put(categoryID, nestedSection);

        addField(FieldInfo.Type.Action, categoryID, nameRes)
                .withDisplayType("nestedsection")
                .withLockdownBehavior(lockdownBehavior);

        return nestedSection;
    }

    /**
     * Same as the basic overload, with a summary string resource set on the section's entry field.
     */
    public SMARTSettingProvider addNestedSectionWithSummary(String categoryID, int nameRes, int summaryRes) {
        NestedSettingProvider nestedSection = new NestedSettingProvider(getContext());
        nestedSections.put(categoryID, nestedSection);

        addField(FieldInfo.Type.Action, categoryID, nameRes)
                .withDisplayType("nestedsection")
                .withSummary(summaryRes);

        return nestedSection;
    }

    /**
     * Combines both variants: the entry field gets a summary and a lockdown behavior.
     */
    public SMARTSettingProvider addNestedSectionWithSummary(String categoryID, int nameRes, int summaryRes, LockdownBehavior lockdownBehavior) {
        NestedSettingProvider nestedSection = new NestedSettingProvider(getContext());
        nestedSections.put(categoryID, nestedSection);

        addField(FieldInfo.Type.Action, categoryID, nameRes)
                .withDisplayType("nestedsection")
                .withSummary(summaryRes)
                .withLockdownBehavior(lockdownBehavior);

        return nestedSection;
    }

    /**
     * The inverse of the two split helpers: (null, "scan") gives "scan", and ("wifi", "scan")
     * gives "wifi:scan".
     */
    public static String getFullFieldID(String sectionID, String fieldID) {
        String fullID;

        if (sectionID == null) {
            fullID = fieldID;
        } else {
            fullID = sectionID + ":" + fieldID;
        }

        return fullID;
    }

    /**
     * By default, a provider with no top-level fields is flagged Disabled in the provider info
     * row.
     */
    protected boolean isDisabledSection() {
        return providerFields.isEmpty();
    }

    protected boolean isHiddenSection() {
        return false;
    }

    protected String getCategoryDisplayName() {
        return null;
    }

    protected String getKnifeSwitchField() {
        return null;
    }

    protected String getDisplayFragment() {
        return null;
    }

    /**
     * Category IDs that getCategoryID may return. The default is the application category.
     */
    public static final String CATEGORY_ID_SYSTEM = "system";
    public static final String CATEGORY_ID_PERSONALISATION = "personalisation";
    public static final String CATEGORY_ID_NETWORK = "network";
    public static final String CATEGORY_ID_APPLICATION = "application";
    public static final String CATEGORY_ID_DEFAULT = CATEGORY_ID_APPLICATION;

    /**
     * The value reported as PriorityInCategory unless getPriorityInCategory is overridden.
     */
    public static final int DEFAULT_PROVIDER_PRIORITY_IN_CATEGORY = 1000;

    protected int getPriorityInCategory() {
        return DEFAULT_PROVIDER_PRIORITY_IN_CATEGORY;
    }

    protected String getCategoryID() {
        return CATEGORY_ID_DEFAULT;
    }

    public LockdownBehavior getProviderLockdownBehavior() {
        return providerLockdownBehavior;
    }

    public void setProviderLockdownBehavior(LockdownBehavior providerLockdownBehavior) {
        this.providerLockdownBehavior = providerLockdownBehavior;
    }

    protected void setIconResource(ResourceID iconResource) {
        this.iconResource = iconResource;
    }

    /**
     * Stores the drawable as package and entry names rather than as the numeric ID, both resolved
     * through this provider's resources.
     */
    protected void setIconResource(int drawableResource) {
        String packageName = getContext().getResources().getResourcePackageName(drawableResource);
        String iconName = getContext().getResources().getResourceEntryName(drawableResource);
        setIconResource(new ResourceID(packageName, iconName));
    }


    /**
     * Holds one nested section's fields in insertion order. Unlike the outer addField, registering
     * an existing ID here replaces the earlier field without an error. The context is kept only to
     * construct FieldInfoResource objects.
     */
    private static class NestedSettingProvider implements SMARTSettingProvider {
        private Map<String, FieldInfoResource> sectionFields = new LinkedHashMap<>();
        private final Context ctxt;

        public NestedSettingProvider(Context ctxt) {
            this.ctxt = ctxt;
        }

        @Override
        public FieldInfoResource addField(FieldInfoResource field) {
            sectionFields.put(field.getID(), field);
            return field;
        }

        @Override
        public FieldInfoResource addField(FieldInfo.Type type, String ID, int nameRes) {
            return addField(
                    new FieldInfoResource(ctxt, ID, type, nameRes));
        }

        @Override
        public FieldInfoResource addField(FieldInfo.Type type, String ID, int nameRes, int summaryRes) {
            return addField(new FieldInfoResource(ctxt, ID, type, nameRes, summaryRes));
        }

        public Collection<FieldInfoResource> getFieldList() {
            // Returns the map's live values view, in registration order, which buildSettingsList
            // iterates directly.
            return sectionFields.values();
        }

        public FieldInfoResource getField(String fieldID) {
            return sectionFields.get(fieldID);
        }
    }

}
