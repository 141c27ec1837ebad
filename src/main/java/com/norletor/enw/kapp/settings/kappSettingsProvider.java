/*
 * Presents a section of whiteboard, library, annotation and inking options in a settings
 * framework, storing most values in a separate advanced-settings content provider and finger
 * inking in a secure system setting. onCreate registers the fields, some only for certain board
 * types, hardware or beta flags, then posts a task that adjusts field flags for non-default users
 * and for fields that depend on others. getFieldValue and setFieldValue route each field ID to a
 * reader or writer that queries or updates the provider, keyed by the public ASP_ names. Saving
 * and sharing are linked: switching saving off also marks sharing disabled. On scaler boards, two
 * receivers share state that switches saving off while Bluetooth is off and restores it when
 * Bluetooth returns, unless a full shutdown has begun.
 */
package com.norletor.enw.kapp.settings;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.SMARTBuild;
import android.provider.Settings;
import android.util.Log;

import com.norletor.commonframework.SMARTPersistenceSettings;
import com.norletor.commonframework.SMARTPersistenceStorage;
import com.norletor.commonframework.SMARTUserHandle;
import com.norletor.commonframework.beta.BetaFeatureHelper;
import com.norletor.commonframework.beta.IBetaFeatureObserver;
import com.norletor.commonframework.hardware.Hardware;
import com.norletor.enw.kapp.R;
import com.norletor.enw.kapp.utils.BoardSettings;
import com.norletor.settingsprovider.BasicSettingOption;
import com.norletor.settingsprovider.FieldInfo;
import com.norletor.settingsprovider.FieldInfoResource;
import com.norletor.settingsprovider.SettingsExtendedOption;
import com.norletor.settingsprovider.contracts.SettingsContract;
import com.norletor.settingsprovider.contracts.ValidationContract;
import com.norletor.settingsprovider.fields.VariableFieldAttr;
import com.norletor.settingsprovider.lockdown.LockdownBehavior;
import com.norletor.settingsprovider.providers.BaseSMARTSettingProvider;
import com.norletor.settingsprovider.validation.FieldValidationCallback;
import com.norletor.settingsprovider.validation.PromptValidationResponse;
import com.norletor.settingsprovider.validation.ValidationResponse;
import com.norletor.userserviceclient.UserServiceConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class kappSettingsProvider extends BaseSMARTSettingProvider
{
    /**
     * Value returned by getPriorityInCategory to place this provider among others in its category.
     */
    private static final int PROVIDER_PRIORITY_IN_CATEGORY = 200;

    public kappSettingsProvider()
    {
        super(R.string.display_name_whiteboard_section);
    }

    @Override
    protected boolean isDisabledSection()
    {
        // Relies on mPersistenceSettings, which onCreate assigns, so this must not be reached
        // before onCreate has run.
        return !mPersistenceSettings.isIqEnabled();
    }

    private static final String TAG = kappSettingsProvider.class.getSimpleName();
    /**
     * Reads append the setting name to this URI as a path segment; writes update this base URI
     * with a column named after the setting.
     */
    private static final Uri ADVANCED_SETTINGS_URI = Uri.parse("content://smart.settings.advanced.AdvancedSettingsProvider");
    /**
     * Stored keys for the retention choice, offered by getFieldOptions; the indefinite value is
     * also written for non-default users.
     */
    private static final String RETENTION_ONE_WEEK_VALUE = "For 1 week";
    private static final String RETENTION_ONE_MONTH_VALUE = "For 1 Month";
    private static final String RETENTION_INDEFINITELY_VALUE = "Indefinitely";
    /**
     * FIELD_ID_ constants identify fields to the framework, while the ASP_ strings below are the
     * keys used in the advanced-settings provider.
     */
    private static final String FIELD_ID_ENABLE_LIBRARY           = "enableLibrary";
    private static final String FIELD_ID_LOBBY_ENTRY_LIFETIME     = "libraryEntryLifetime";
    private static final String FIELD_ID_ENABLE_PRESSURE_SENSITIVE_PEN     = "enablePressureSensitivePen";

    public static final String ASP_ENABLE_LIBRARY_FIELD = "Enable library";
    public static final String ASP_RETENTION_POLICY_FIELD = "Retention policy";

    /**
     * Holds the retention choice field, whose flags follow the library setting.
     */
    private FieldInfoResource saveField;

    public static final String ASP_SAVING_WHITEBOARD_FIELD        = "Saving whiteboards";
    public static final String ASP_ENABLE_PRESSURE_SENSITIVE_PEN_FIELD       = "Enable Pressure Sensitive Pen";

    private static final String FIELD_ID_SHARE_WHITEBOARDS        = "shareWhiteboard";
    private static final String FIELD_ID_SAVE_WHITEBOARDS         = "saveWhiteboard";
    /**
     * Stays null when BoardSettings.isMooseBoard() is true, which is why every use checks for
     * null.
     */
    private FieldInfoResource shareField;
    private FieldInfoResource enableLibraryField;
    public static final String ASP_DISABLE_SHARING_FIELD          = "Disable Remote Sharing";

    private static final String FIELD_ID_ENABLE_ANNOTATIONS       = "enableAnnotations";
    public static final String ASP_ENABLE_ANNOTATIONS_FIELD            = "Enable Annotations";

    private static final String FIELD_ID_ENABLE_SHARED_WHITEBOARD = "enableSharedWhiteboard";
    private static final String FINGER_INKING_FIELD = "fingerInking";
    private static final String MONETIZATION = "monetization";
    private FieldInfoResource fingerInkField;
    public static final String ASP_ENABLE_SHARED_WHITEBOARD_FIELD       = "Enable Shared Whiteboard";

    private FieldInfoResource enablePressureSensitivePenField;
    private FieldInfoResource sharedWhiteboardField;

    /**
     * Snapshots taken when Bluetooth goes off, so the later STATE_ON event can put both settings
     * back.
     */
    private boolean saveWhiteboardsLastState = false;
    private boolean shareWhiteboardsLastState = false;
    /**
     * Set on STATE_OFF and cleared only after a restore, so a STATE_ON with no earlier STATE_OFF
     * changes nothing.
     */
    private boolean needRestoreSaveWhiteboardsLastState = false;
    /**
     * Set by the shutdown receiver; no shown code resets it, so Bluetooth events are ignored for
     * the rest of the process.
     */
    private boolean shutdownProcess = false;
    private SMARTPersistenceSettings mPersistenceSettings;

    private final BroadcastReceiver mBtStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (shutdownProcess) {
                Log.d(TAG, "Bluetooth state changed. Skipping in shutdown process.");
                return;
            }
            String action = intent.getAction();
            // Integer.MIN_VALUE as the default means a missing extra matches neither STATE_OFF nor
            // STATE_ON and the event does nothing.
            final int intExtra = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
            if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
                if (BluetoothAdapter.STATE_OFF == intExtra) {
                    // Both states are read before saving is forced off, because
                    // setWhiteboardSave(false) also writes sharing as disabled and would otherwise
                    // lose the sharing choice.
                    saveWhiteboardsLastState = (boolean) getFieldValue(FIELD_ID_SAVE_WHITEBOARDS);
                    shareWhiteboardsLastState = (boolean) getFieldValue(FIELD_ID_SHARE_WHITEBOARDS);
                    setFieldValue(FIELD_ID_SAVE_WHITEBOARDS, false);
                    needRestoreSaveWhiteboardsLastState = true;
                    Log.d(TAG, "Bluetooth has been turned off. Set 'Saving whiteboards' disabled (by design). Save saveWhiteboardsLastState - " + saveWhiteboardsLastState + " Save shareWhiteboardsLastState - " + shareWhiteboardsLastState);
                } else if (BluetoothAdapter.STATE_ON == intExtra) {
                    // Restores only if an earlier STATE_OFF was recorded and saving is still off.
                    // Saving is restored first because setWhiteboardSave rewrites sharing; the
                    // second call then applies the saved sharing value. Example: saved save=true,
                    // share=false gives disabled-sharing false, then true.
                    if (needRestoreSaveWhiteboardsLastState && !isSavingWhiteboards()) {
                        setFieldValue(FIELD_ID_SAVE_WHITEBOARDS, saveWhiteboardsLastState);
                        setFieldValue(FIELD_ID_SHARE_WHITEBOARDS, shareWhiteboardsLastState);
                        Log.d(TAG, "Bluetooth has been turned on after waking up the board from sleep mode. Applying previous 'Saving whiteboards' state - " + saveWhiteboardsLastState + "previous 'Sharing whiteboards' state - " + shareWhiteboardsLastState);
                        needRestoreSaveWhiteboardsLastState = false;
                    }
                }
            }
        }
    };

    /**
     * Only a full shutdown counts; a userspace-only shutdown leaves the flag unset, so Bluetooth
     * events keep being handled.
     */
    private final BroadcastReceiver mShutdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean userspaceOnly = intent.getBooleanExtra("android.intent.extra.SHUTDOWN_USERSPACE_ONLY", false);
            if (Intent.ACTION_SHUTDOWN.equals(action) && !userspaceOnly) {
                shutdownProcess = true;
                Log.d(TAG, "The board went to shutdown mode");
            }
        }
    };

    @Override
    public boolean onCreate()
    {
        super.onCreate();

        // Assigned here so that isDisabledSection has persistence settings to ask.
        SMARTPersistenceStorage storage = SMARTPersistenceStorage.create(getContext());
        mPersistenceSettings = new SMARTPersistenceSettings(getContext(), storage);

        // requireNonNull throws at once if there is no context, instead of failing later inside
        // the connection setup.
        UserServiceConnection.initUserServiceConnection(Objects.requireNonNull(getContext()).getApplicationContext());
        // Turning the library off is not accepted outright: the validator returns a confirmation
        // prompt, while turning it on is allowed at once.
        enableLibraryField = addField(FieldInfo.Type.Boolean, FIELD_ID_ENABLE_LIBRARY, R.string.lobby_enabled_tag, R.string.lobby_storage_label)
                .withDefault(true)
                .withLockdownBehavior(LockdownBehavior.Invisible)
                .withValidation(new FieldValidationCallback()
                {
                    @Override
                    public ValidationResponse validateField(String s, Object proposedValue)
                    {
                        // Boolean.valueOf is true only for "true" in any letter case; any other
                        // text gives false and so leads to the prompt.
                        final boolean enabled = Boolean.valueOf(proposedValue.toString());
                        if (enabled)
                        {
                            return new ValidationResponse(ValidationContract.ResponseType.Allowed);
                        }
                        else
                        {
                            return new PromptValidationResponse(getContext(), R.string.lobby_enabled_tag, R.string.dialog_confirmation_title);
                        }
                    }
                });

        // A choice field with no default; its options come from getFieldOptions and its value from
        // the retention setting.
        saveField = addField(FieldInfo.Type.Choice, FIELD_ID_LOBBY_ENTRY_LIFETIME, R.string.lobby_entry_lifetime, R.string.lobby_storage_label)
                .withLockdownBehavior(LockdownBehavior.Invisible);

        // Save and share fields exist only when isMooseBoard() is false; on those boards
        // shareField stays null.
        if(!BoardSettings.isMooseBoard())
        {
            addField(FieldInfo.Type.Boolean, FIELD_ID_SAVE_WHITEBOARDS, R.string.remote_save_whiteboard, R.string.mobile_app_category)
                    .withDefault(true)
                    .withLockdownBehavior(LockdownBehavior.Invisible)
                    .withSummary(R.string.remote_save_whiteboard_summary);
            shareField = addField(FieldInfo.Type.Boolean, FIELD_ID_SHARE_WHITEBOARDS, R.string.remote_share_whiteboard, R.string.mobile_app_category)
                    .withDefault(true)
                    .withLockdownBehavior(LockdownBehavior.Invisible)
                    .withSummary(R.string.remote_share_whiteboard_summary);
        }

        addField(FieldInfo.Type.Boolean, FIELD_ID_ENABLE_ANNOTATIONS, R.string.annotations_enabled_title, R.string.annotations_category)
                .withSummary(R.string.annotations_enabled_summary)
                .withLockdownBehavior(LockdownBehavior.Invisible);

        this.setIconResource(R.drawable.ic_kapp_settings_icon);
        // The Bluetooth and shutdown receivers are registered only on scaler boards, so the
        // save/restore logic runs nowhere else.
        if (SMARTBuild.MODEL.isScalerBoard()) {
            getContext().registerReceiver(mBtStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            getContext().registerReceiver(mShutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
        }

        // Its value lives in Settings.Secure, not the advanced provider, and its visibility is
        // driven by the beta observer in updateFieldsAsync.
        fingerInkField = addField(FieldInfo.Type.Boolean, FINGER_INKING_FIELD, R.string.finger_inking, R.string.other_category);
        sharedWhiteboardField = addField(FieldInfo.Type.Boolean, FIELD_ID_ENABLE_SHARED_WHITEBOARD, R.string.shared_whiteboard, R.string.other_category)
            .withDefault(false);

        // Added only when the hardware reports pressure-capable pens and the beta feature is on,
        // though getFieldValue and setFieldValue handle the ID in every case.
        if (Hardware.boolValue("touchscreen.pens.pressure") && BetaFeatureHelper.isFeatureEnabled(getContext(), "pressure_sensitive_pen_settings")) {
            addField(FieldInfo.Type.Boolean, FIELD_ID_ENABLE_PRESSURE_SENSITIVE_PEN, R.string.enable_pressure_sensitive_pen, R.string.other_category)
                    .withDefault(false);
        }

        // Runs after all fields are created, because the posted task sets flags on saveField,
        // enableLibraryField, shareField and fingerInkField.
        updateFieldsAsync();

        // The provider as a whole stays accessible under lockdown, while the fields above set to
        // Invisible are hidden.
        setProviderLockdownBehavior(LockdownBehavior.Accessible);
        return true;
    }


    /**
     * Handler() binds to the calling thread's looper, so the task runs after onCreate returns
     * rather than inside it.
     */
    private void updateFieldsAsync() {
        (new Handler()).post(new Runnable() {
            public void run() {
                // Non-default users get the library fields hidden and retention forced to
                // indefinite; the early return also skips the dependent-flag logic and the
                // finger-inking observer.
                if (!SMARTUserHandle.isDefaultUser()) {
                    saveField.setFlags(SettingsContract.FieldFlag.Invisible);
                    enableLibraryField.setFlags(SettingsContract.FieldFlag.Invisible);
                    setAdvancedSetting(ASP_RETENTION_POLICY_FIELD, RETENTION_INDEFINITELY_VALUE);
                    notifyFieldChanged(saveField.getID(), VariableFieldAttr.Flags);
                    notifyFieldChanged(enableLibraryField.getID(), VariableFieldAttr.Flags);
                    return;
                }

                // Same rule as setWhiteboardSave: sharing cannot be changed while saving is off.
                if (!isSavingWhiteboards() && shareField != null) {
                    shareField.setFlags(SettingsContract.FieldFlag.Disabled);
                    notifyFieldChanged(shareField.getID(), VariableFieldAttr.Flags);
                }

                // Same rule as setSaveInLibrary: the retention choice is disabled while the
                // library is off.
                if (!isLibraryEnabled() && saveField != null) {
                    saveField.setFlags(SettingsContract.FieldFlag.Disabled);
                    notifyFieldChanged(saveField.getID(), VariableFieldAttr.Flags);
                }

                BetaFeatureHelper.observeFeature(getContext(), "notebook_finger_inking", new Handler(), new IBetaFeatureObserver() {
                    @Override
                    public void onBetaFeatureState(String feature, boolean isBeta, boolean isBetaEnabled) {
                        // The finger-inking field is visible only while the feature is reported as
                        // beta, and each callback sends a flags change.
                        fingerInkField.setFlag(SettingsContract.FieldFlag.Invisible, !isBeta);
                        notifyFieldChanged(fingerInkField.getID(), VariableFieldAttr.Flags);
                    }
                });
            }
        });
    }

    @Override
    public Object getFieldValue(String s)
    {
        // Each field ID maps to one reader; the share field reports the inverse of the stored
        // disable flag, and an unknown ID gives null.
        if (FIELD_ID_ENABLE_LIBRARY.equals(s)) return isLibraryEnabled();
        if (FIELD_ID_LOBBY_ENTRY_LIFETIME.equals(s)) return getLobbyEntryLifetime();
        if (FIELD_ID_SAVE_WHITEBOARDS.equals(s)) return isSavingWhiteboards();
        if (FIELD_ID_SHARE_WHITEBOARDS.equals(s)) return !isSharingDisabled();
        if (FIELD_ID_ENABLE_ANNOTATIONS.equals(s)) return areAnnotationsEnabled();
        if (FIELD_ID_ENABLE_PRESSURE_SENSITIVE_PEN.equals(s)) return isPressureSensitivePenEnabled();
        if (FIELD_ID_ENABLE_SHARED_WHITEBOARD.equals(s)) return isSharedWhiteboardEnabled();
        if (FINGER_INKING_FIELD.equals(s)) return getFingerInkingEnabled();

        return null;
    }

    private String getLobbyEntryLifetime()
    {
        return getAdvancedSetting(ASP_RETENTION_POLICY_FIELD);
    }

    /**
     * Returns the first row's "value" column for the given setting, or null when there is no
     * cursor, no row or no such column; the finally block closes the cursor on every return.
     */
    private String getAdvancedSetting(String settingName)
    {
        Cursor cursor = null;
        try
        {
            // appendPath encodes the name, so a setting such as "Enable library" becomes one
            // encoded path segment.
            Uri entryUri = ADVANCED_SETTINGS_URI.buildUpon().appendPath(settingName).build();
            cursor = getContext().getContentResolver().query(entryUri, null, null, null, null);
            if (cursor == null) return null;

            if (!cursor.moveToFirst()) return null;

            int valueColumnIndex = cursor.getColumnIndex("value");
            if (valueColumnIndex < 0) return null;

            return cursor.getString(valueColumnIndex);
        }
        finally
        {
            if (cursor != null) cursor.close();
        }
    }

    @Override
    public boolean setFieldValue(String s, Object value)
    {
        Log.d(TAG, "setFieldValue("+s+" --> "+value);
        // Casts assume the framework passes a Boolean or String matching the field type; a wrong
        // type throws ClassCastException and a null Boolean throws on unboxing.
        if (FIELD_ID_ENABLE_LIBRARY.equals(s)) return setSaveInLibrary((boolean) value);
        if (FIELD_ID_LOBBY_ENTRY_LIFETIME.equals(s)) return setAdvancedSetting(ASP_RETENTION_POLICY_FIELD, (String) value);
        if (FIELD_ID_SAVE_WHITEBOARDS.equals(s)) return setWhiteboardSave((boolean) value);
        // Inverts again: sharing value true writes "Disable Remote Sharing" as false.
        if (FIELD_ID_SHARE_WHITEBOARDS.equals(s)) return setAdvancedSetting(ASP_DISABLE_SHARING_FIELD, !(boolean) value);
        if (FIELD_ID_ENABLE_ANNOTATIONS.equals(s)) return setAdvancedSetting(ASP_ENABLE_ANNOTATIONS_FIELD, (boolean)value);
        if (FIELD_ID_ENABLE_PRESSURE_SENSITIVE_PEN.equals(s)) return setAdvancedSetting(ASP_ENABLE_PRESSURE_SENSITIVE_PEN_FIELD, (Boolean) value);
        if (FIELD_ID_ENABLE_SHARED_WHITEBOARD.equals(s)) return setAdvancedSetting(ASP_ENABLE_SHARED_WHITEBOARD_FIELD, (Boolean) value);
        if (FINGER_INKING_FIELD.equals(s)) return setFingerInkingEnabled((boolean) value);

        return false;
    }

    /**
     * Flags are changed before the write, but value and summary changes are sent after it, so
     * listeners re-reading the retention field see the stored result.
     */
    private boolean setSaveInLibrary(boolean saveAnnotations)
    {
        if (null != saveField) {
            saveField.setFlag(SettingsContract.FieldFlag.Disabled, !saveAnnotations);
            notifyFieldChanged(saveField.getID(), VariableFieldAttr.Flags);
        }

        // The result reports only whether the library key was written.
        boolean result = setAdvancedSetting(ASP_ENABLE_LIBRARY_FIELD, saveAnnotations);

        if (null != saveField) {
            notifyFieldChanged(saveField.getID(), VariableFieldAttr.Value);
            notifyFieldChanged(saveField.getID(), VariableFieldAttr.Summary);
        }

        return result;
    }

    /**
     * Returns only the result of the saving write; the sharing write's result is not checked.
     */
    private boolean setWhiteboardSave(boolean saveWhiteboards)
    {
        boolean result = setAdvancedSetting(ASP_SAVING_WHITEBOARD_FIELD, saveWhiteboards);
        // Forces sharing to follow saving: off disables sharing, on re-enables it whatever sharing
        // was before.
        setAdvancedSetting(ASP_DISABLE_SHARING_FIELD, ! saveWhiteboards);
        if (null != shareField) {
            notifyFieldChanged(shareField.getID(), VariableFieldAttr.Value);
            shareField.setFlag(SettingsContract.FieldFlag.Disabled, !saveWhiteboards);
            notifyFieldChanged(shareField.getID(), VariableFieldAttr.Flags);
        }

        return result;
    }

    private boolean setAdvancedSetting(String settingName, String value)
    {
        ContentValues values = new ContentValues();
        values.put(settingName, value);
        return setAdvancedSetting(values);
    }

    private boolean setAdvancedSetting(String settingName, boolean value)
    {
        ContentValues values = new ContentValues();
        values.put(settingName, value);
        return setAdvancedSetting(values);
    }

    private boolean setAdvancedSetting(ContentValues values)
    {
        int retval = getContext().getContentResolver().update(ADVANCED_SETTINGS_URI, values, null, null);
        android.util.Log.d(TAG, "Updating Advanced settings: "+values+", retval = "+retval);
        // Success means the provider reported at least one updated row; zero rows yields false.
        return retval != 0;
    }


    public boolean isLibraryEnabled()
    {
        // When the provider has no value, this default is used: library, saving and annotations
        // default on, sharing disabled, pressure pen and shared whiteboard default off.
        return getBooleanAdvancedSetting(ASP_ENABLE_LIBRARY_FIELD, /* defValue */ true);
    }

    private boolean isSharingDisabled ()
    {
        return getBooleanAdvancedSetting(ASP_DISABLE_SHARING_FIELD, /* defValue */ false);
    }

    private boolean isSavingWhiteboards ()
    {
        return getBooleanAdvancedSetting(ASP_SAVING_WHITEBOARD_FIELD, /* defValue */ true);
    }

    private boolean areAnnotationsEnabled()
    {
        return getBooleanAdvancedSetting(ASP_ENABLE_ANNOTATIONS_FIELD, /* defValue */ true);
    }

    private boolean isPressureSensitivePenEnabled() {
        return getBooleanAdvancedSetting(ASP_ENABLE_PRESSURE_SENSITIVE_PEN_FIELD, /* defValue */ false);
    }

    private boolean isSharedWhiteboardEnabled() {
        return getBooleanAdvancedSetting(ASP_ENABLE_SHARED_WHITEBOARD_FIELD, /* defValue */ false);
    }

    /**
     * Null from the provider gives defaultValue; otherwise Boolean.valueOf applies, so "TRUE"
     * gives true and "1" gives false.
     */
    private boolean getBooleanAdvancedSetting(String settingName, boolean defaultValue)
    {
        final String settingValue = getAdvancedSetting(settingName);
        if (settingValue == null) return defaultValue;
        return Boolean.valueOf(settingValue);
    }

    @Override
    public List<SettingsExtendedOption> getFieldOptions(String fieldName)
    {
        // fieldName is dereferenced, so a null name throws; other fields fall through to the base
        // class.
        if (fieldName.equals(FIELD_ID_LOBBY_ENTRY_LIFETIME))
        {
            ArrayList<SettingsExtendedOption> options = new ArrayList<SettingsExtendedOption>();
            options.add(new BasicSettingOption(RETENTION_ONE_WEEK_VALUE, getContext().getResources().getString(R.string.lifetime_one_week)));
            options.add(new BasicSettingOption(RETENTION_ONE_MONTH_VALUE, getContext().getResources().getString(R.string.lifetime_one_month)));
            options.add(new BasicSettingOption(RETENTION_INDEFINITELY_VALUE, getContext().getResources().getString(R.string.lifetime_forever)));
            return options;
        }

        return super.getFieldOptions(fieldName);
    }

    private boolean getFingerInkingEnabled() {
        try {
            // getInt without a default throws when the setting is absent; the catch turns that
            // into false. Any positive stored value counts as enabled.
            return Settings.Secure.getInt(getContext().getContentResolver(), "com.smart.fingerInking") > 0;
        } catch (Exception e) {
            android.util.Log.e(TAG, "Failed to read finger enabled setting", e);
        }

        return false;
    }

    private boolean setFingerInkingEnabled(Boolean enabled) {
        try {
            // Stores 1 or 0 and returns putInt's success; any exception is logged and reported as
            // false.
            return Settings.Secure.putInt(getContext().getContentResolver(), "com.smart.fingerInking", enabled ? 1 : 0);
        } catch (Exception e) {
            android.util.Log.e(TAG, "Failed to read finger enabled setting", e);
        }

        return false;
    }

    @Override
    protected int getPriorityInCategory()
    {
        // Fixed priority from PROVIDER_PRIORITY_IN_CATEGORY, with no dependence on board or user.
        return PROVIDER_PRIORITY_IN_CATEGORY;
    }
}
