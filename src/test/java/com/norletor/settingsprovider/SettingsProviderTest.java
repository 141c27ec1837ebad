/*
 * Tests the base settings provider purely through a ContentResolver and URIs built by
 * SettingsProviderContract. setUp registers SampleSettingsProvider under a test authority. The
 * sample declares a Boolean field with a validator, a disabled Number field and a nested section
 * holding a Choice field. It keeps values in a map keyed by full field id, such as "pens:count".
 * Framework string resources serve as labels, so expected names like "OK" and "Cancel" are those
 * strings' English text.
 */
package com.norletor.settingsprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.norletor.settingsprovider.contracts.SettingsContract;
import com.norletor.settingsprovider.contracts.ValidationContract;
import com.norletor.settingsprovider.providers.BaseSMARTSettingProvider;
import com.norletor.settingsprovider.providers.SMARTSettingProvider;
import com.norletor.settingsprovider.validation.PromptValidationResponse;
import com.norletor.settingsprovider.validation.ValidationResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsProviderTest {
    private static final String AUTHORITY = "com.norletor.test.settings";
    private static final Uri BASE = Uri.parse("content://" + AUTHORITY);

    private ContentResolver resolver;

    @Before
    public void setUp() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        info.name = SampleSettingsProvider.class.getName();
        // Registering the provider info lets the resolver route the authority; create(info) then
        // attaches the built instance to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(info);
        Robolectric.buildContentProvider(SampleSettingsProvider.class).create(info);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void publishesFieldsReadsWritesAndValidatesThroughUris() {
        Cursor list = resolver.query(SettingsProviderContract.settingListUri(BASE), null, null, null, null);
        List<String> ids = new ArrayList<>();
        while (list.moveToNext()) {
            ids.add(list.getString(list.getColumnIndex("id")));
        }
        // The top-level list follows declaration order, and the nested section counts as one
        // entry.
        assertEquals(Arrays.asList("saving", "lifetime", "pens"), ids);
        list.moveToFirst();
        assertEquals("OK", list.getString(list.getColumnIndex("name")));
        assertEquals("Cancel", list.getString(list.getColumnIndex("category")));
        assertEquals("Boolean", list.getString(list.getColumnIndex("type")));
        list.close();

        Uri saving = SettingsProviderContract.fieldUri(BASE, null, "saving");
        // Nothing is stored yet, so the read gets the withDefault value as the text "true".
        assertEquals("true", readValue(saving));

        final List<Uri> changes = new ArrayList<>();
        // Watches the field URI and its descendants, so a notification on a sub-path of the field
        // is caught too.
        resolver.registerContentObserver(saving, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });
        ContentValues values = new ContentValues();
        values.put(SettingsContract.COLUMN_SETTINGS_VALUE, false);
        assertEquals(1, resolver.update(saving, values, null, null));
        assertEquals("false", readValue(saving));
        // Exactly one notification, on the field URI with "value" appended.
        assertEquals(Arrays.asList(Uri.withAppendedPath(saving, "value")), changes);

        // The text "false" reaches the validator as Boolean.FALSE, since the prompt comes back;
        // its PromptTitle column reads "Select all".
        assertEquals(ValidationContract.ResponseType.Prompt.toInteger() + ":Select all", validate("saving", "false", "PromptTitle"));
        // An Allowed response has no PromptTitle column, so validate() yields ":null".
        assertEquals(ValidationContract.ResponseType.Allowed.toInteger() + ":null", validate("saving", "true", "PromptTitle"));
    }

    @Test
    public void nestedSectionsOptionsAndRefusals() {
        // Single-argument form taking the full id with the section prefix; the read gives the
        // default "2".
        Uri pens = SettingsProviderContract.fieldUri(BASE, "pens:count");
        assertEquals("2", readValue(pens));
        Cursor options = resolver.query(SettingsProviderContract.fieldOptionsUri(BASE, "pens", "count"), null, null, null, null);
        assertEquals(2, options.getCount());
        options.moveToLast();
        // Options come back in getFieldOptions order, so the last row is "4" / "Four".
        assertEquals("4", options.getString(options.getColumnIndex("id")));
        assertEquals("Four", options.getString(options.getColumnIndex("name")));
        options.close();
        Cursor nestedList = resolver.query(SettingsProviderContract.settingListUri(BASE, "pens"), null, null, null, null);
        assertEquals(1, nestedList.getCount());
        nestedList.close();

        // The lifetime field is disabled, so any proposed value is refused without its validator.
        assertEquals(ValidationContract.ResponseType.Disallowed.toInteger() + ":null", validate("lifetime", "7", "PromptTitle"));

        // An unknown field gives a null cursor on query and 0 rows on update.
        assertNull(resolver.query(SettingsProviderContract.fieldUri(BASE, null, "missing"), null, null, null, null));
        ContentValues values = new ContentValues();
        values.put(SettingsContract.COLUMN_SETTINGS_VALUE, 3L);
        assertEquals(0, resolver.update(SettingsProviderContract.fieldUri(BASE, null, "missing"), values, null, null));
    }

    private String readValue(Uri field) {
        // Projection of only "value", so the value is column 0.
        try (Cursor cursor = resolver.query(field, new String[]{"value"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    /** "response:extra" of a validation request; extra is null when the column is absent. */
    private String validate(String field, String proposed, String extraColumn) {
        // The field id travels as the selection and the proposed value as the single selection
        // argument.
        try (Cursor cursor = resolver.query(SettingsProviderContract.validationUri(BASE, null), null, field, new String[]{proposed}, null)) {
            assertTrue(cursor.moveToFirst());
            int extra = cursor.getColumnIndex(extraColumn);
            // A missing column gives index -1, which becomes the text "null" in the result.
            return cursor.getInt(cursor.getColumnIndex("Response")) + ":" + (extra < 0 ? null : cursor.getString(extra));
        }
    }
}

/**
 * The smallest provider on the base class: values in memory, framework strings as labels.
 */
class SampleSettingsProvider extends BaseSMARTSettingProvider {
    /**
     * Keys are full field ids; a missing key reads as null.
     */
    private final Map<String, Object> values = new HashMap<>();

    public SampleSettingsProvider() {
        // Passes a framework string resource as the provider's label.
        super(android.R.string.untitled);
    }

    @Override
    public boolean onCreate() {
        // Base setup runs before addField calls.
        super.onCreate();
        // The two resources become the field's name and category, read back as "OK" and "Cancel".
        addField(FieldInfo.Type.Boolean, "saving", android.R.string.ok, android.R.string.cancel)
                .withDefault(true)
                .withValidation((fieldID, proposed) -> Boolean.FALSE.equals(proposed)
                        ? new PromptValidationResponse(getContext(), android.R.string.no, android.R.string.selectAll)
                        : new ValidationResponse(ValidationContract.ResponseType.Allowed));
        addField(FieldInfo.Type.Number, "lifetime", android.R.string.copy)
                .setFlag(SettingsContract.FieldFlag.Disabled, true);
        SMARTSettingProvider pens = addNestedSection("pens", android.R.string.paste);
        // A Choice default is the text "2", matching the first option's id.
        pens.addField(FieldInfo.Type.Choice, "count", android.R.string.cut).withDefault("2");
        return true;
    }

    @Override
    public Object getFieldValue(String fullFieldID) {
        // Returns null for ids never set; the first read of "saving" still gives "true" from its
        // default.
        return values.get(fullFieldID);
    }

    @Override
    public boolean setFieldValue(String fullFieldID, Object value) {
        values.put(fullFieldID, value);
        // Accepts any id, yet the update on "missing" returns 0, so the base rejects unknown ids
        // before calling this.
        return true;
    }

    @Override
    public List<SettingsExtendedOption> getFieldOptions(String fullFieldID) {
        if ("pens:count".equals(fullFieldID)) {
            return Arrays.<SettingsExtendedOption>asList(new BasicSettingOption("2", "Two"), new BasicSettingOption("4", "Four"));
        }
        // Ids other than "pens:count" fall back to the base options.
        return super.getFieldOptions(fullFieldID);
    }
}
