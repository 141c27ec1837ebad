package com.norletor.settingsprovider;

import android.content.Context;

import com.norletor.settingsprovider.contracts.SettingsContract.FieldFlag;
import com.norletor.settingsprovider.lockdown.LockdownBehavior;
import com.norletor.settingsprovider.validation.FieldValidationCallback;

import java.util.EnumSet;
import java.util.Map;

/**
 * A field whose texts are string resources, resolved through the provider's context when read.
 */
public class FieldInfoResource extends FieldInfo {
    private final Context context;
    private final int nameRes;
    private final int categoryRes;
    private int summaryRes;
    private String displayType;
    private Object defaultValue;
    private LockdownBehavior lockdownBehavior = LockdownBehavior.Accessible;
    private FieldValidationCallback validationCallback;
    private final EnumSet<FieldFlag> flags = EnumSet.noneOf(FieldFlag.class);

    public FieldInfoResource(Context context, String id, Type type, int nameRes) {
        this(context, id, type, nameRes, 0);
    }

    /**
     * @param categoryRes label of the category the field is listed under, 0 for none
     */
    public FieldInfoResource(Context context, String id, Type type, int nameRes, int categoryRes) {
        super(id, type);
        this.context = context;
        this.nameRes = nameRes;
        this.categoryRes = categoryRes;
    }

    public String getName() {
        return getString(nameRes);
    }

    public String getCategory() {
        return getString(categoryRes);
    }

    public String getSummary() {
        return getString(summaryRes);
    }

    private String getString(int res) {
        return res == 0 ? null : context.getString(res);
    }

    public String getDisplayType() {
        return displayType;
    }

    /**
     * Fields carry no icon of their own; the provider's icon is published with its info.
     */
    public ResourceID getIconResource() {
        return null;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public LockdownBehavior getLockdownBehavior() {
        return lockdownBehavior;
    }

    public FieldValidationCallback getValidationCallback() {
        return validationCallback;
    }

    /**
     * Fields list their options through the provider's getFieldOptions, so none are kept here.
     */
    public Map<String, Object> getChoices() {
        return null;
    }

    public int getFlags() {
        return FieldFlag.encode(flags);
    }

    public boolean isDisabled() {
        return flags.contains(FieldFlag.Disabled);
    }

    public boolean isValidationRequired() {
        return flags.contains(FieldFlag.RequiresValidation);
    }

    /**
     * Replaces all flags with the given one.
     */
    public FieldInfoResource setFlags(FieldFlag flag) {
        flags.clear();
        flags.add(flag);
        return this;
    }

    public FieldInfoResource setFlag(FieldFlag flag, boolean set) {
        if (set) {
            flags.add(flag);
        } else {
            flags.remove(flag);
        }
        return this;
    }

    public FieldInfoResource withDisplayType(String displayType) {
        this.displayType = displayType;
        return this;
    }

    public FieldInfoResource withLockdownBehavior(LockdownBehavior lockdownBehavior) {
        this.lockdownBehavior = lockdownBehavior;
        return this;
    }

    public FieldInfoResource withSummary(int summaryRes) {
        this.summaryRes = summaryRes;
        return this;
    }

    public FieldInfoResource withDefault(Object defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    /**
     * Proposed values are then checked by the callback before they are written.
     */
    public FieldInfoResource withValidation(FieldValidationCallback callback) {
        this.validationCallback = callback;
        flags.add(FieldFlag.RequiresValidation);
        return this;
    }

    @Override
    public String toString() {
        return "FieldInfoResource{" + getID() + ", " + getType() + "}";
    }
}
