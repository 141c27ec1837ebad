/*
 * Holds the settings for one alert dialog (title, message, dialog type, cancel and end-of-flow
 * flags, and for each of the positive, negative and neutral buttons a presence flag, disabled and
 * enabled-on-input flags and a label) and carries them across a Parcel. Callers chain the setters
 * to fill an instance, and each setter returns the same object typed as the subclass.
 * writeToParcel and the Parcel constructor must read and write the fields in exactly the same
 * order, because the Parcel holds values by position and not by name.
 */
package com.norletor.board.commonui.commondialogs.parameters;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.norletor.board.commonui.commondialogs.types.DialogType;

/**
 * The self-referencing type parameter lets a subclass declare itself as T so the inherited setters
 * return the subclass type and chaining can continue into subclass-only setters; each cast to T is
 * unchecked, so a subclass that passes a different T would fail only at the call site.
 */
public class AlertDialogParameters<T extends AlertDialogParameters> implements Parcelable {
    private boolean mWithWarningStrip;
    /**
     * Defaults to true, so a dialog counts as the end of its flow unless setEndOfFlow(false) is
     * called.
     */
    private boolean mEndOfFlow = true;
    private boolean mWithButtons;
    /**
     * Defaults to true; the other boolean flags start false.
     */
    private boolean mCancelable = true;
    private CharSequence mTitle;
    private CharSequence mMessage;
    /**
     * Used when setDialogType is never called; passing null here stores null and it is written to
     * the Parcel as null.
     */
    private DialogType mDialogType = DialogType.ALERT_DIALOG;
    private boolean mPositiveButton;
    private boolean mPositiveButtonDisabled;
    private boolean mPositiveButtonEnabledOnInput;
    private boolean mNegativeButton;
    private boolean mNegativeButtonDisabled;
    private boolean mNegativeButtonEnabledOnInput;
    private boolean mNeutralButton;
    private boolean mNeutralButtonDisabled;
    private boolean mNeutralButtonEnabledOnInput;
    private boolean mNeutralButtonAlignLeft;
    private CharSequence mPositiveButtonText;
    private CharSequence mNegativeButtonText;
    private CharSequence mNeutralButtonText;

    /**
     * The no-argument constructor keeps the field defaults: no buttons, no texts, cancelable, end
     * of flow.
     */
    public AlertDialogParameters() {
    }

    /**
     * Stores the flag and returns this, so calls chain, for example new
     * X().withWarningStrip(true).setCancelable(false).
     */
    public T withWarningStrip(final boolean mWithWarningStrip) {
        this.mWithWarningStrip = mWithWarningStrip;
        return (T) this;
    }

    public boolean hasWarningStrip() {
        return this.mWithWarningStrip;
    }

    public T setEndOfFlow(final boolean mEndOfFlow) {
        this.mEndOfFlow = mEndOfFlow;
        return (T) this;
    }

    public boolean isEndOfFlow() {
        return this.mEndOfFlow;
    }

    /**
     * This flag is stored separately from the per-button flags below, and no method here ties them
     * together, so whoever builds the dialog decides how they combine.
     */
    public T withButtons(final boolean mWithButtons) {
        this.mWithButtons = mWithButtons;
        return (T) this;
    }

    public boolean hasButtons() {
        return this.mWithButtons;
    }

    public T setCancelable(final boolean mCancelable) {
        this.mCancelable = mCancelable;
        return (T) this;
    }

    public boolean isCancelable() {
        return this.mCancelable;
    }

    public T setTitle(final CharSequence mTitle) {
        this.mTitle = mTitle;
        return (T) this;
    }

    /**
     * Resolves the resource at once through Context.getText, so styled spans are kept and the text
     * is fixed at call time; the context must be non-null and the id must exist, or getText
     * throws.
     */
    public T setTitle(final Context context, final int resId) {
        this.mTitle = context.getText(resId);
        return (T) this;
    }

    public CharSequence getTitle() {
        return this.mTitle;
    }

    public T setMessage(final CharSequence mMessage) {
        this.mMessage = mMessage;
        return (T) this;
    }

    public T setMessage(final Context context, final int resId) {
        this.mMessage = context.getText(resId);
        return (T) this;
    }

    public CharSequence getMessage() {
        return this.mMessage;
    }

    public T setDialogType(final DialogType mDialogType) {
        this.mDialogType = mDialogType;
        return (T) this;
    }

    public DialogType getDialogType() {
        return this.mDialogType;
    }

    /**
     * Presence, disabled and enabled-on-input are three independent booleans for each button;
     * nothing here stops a caller from setting both disabled and enabled-on-input.
     */
    public T withPositiveButton(final boolean mPositiveButton) {
        this.mPositiveButton = mPositiveButton;
        return (T) this;
    }

    public boolean hasPositiveButton() {
        return this.mPositiveButton;
    }

    public T setPositiveButtonDisabled(final boolean mPositiveButtonDisabled) {
        this.mPositiveButtonDisabled = mPositiveButtonDisabled;
        return (T) this;
    }

    public boolean isPositiveButtonDisabled() {
        return this.mPositiveButtonDisabled;
    }

    public T setPositiveButtonEnabledOnInput(final boolean mPositiveButtonEnabledOnInput) {
        this.mPositiveButtonEnabledOnInput = mPositiveButtonEnabledOnInput;
        return (T) this;
    }

    public boolean isPositiveButtonEnabledOnInput() {
        return this.mPositiveButtonEnabledOnInput;
    }

    public T withNegativeButton(final boolean mNegativeButton) {
        this.mNegativeButton = mNegativeButton;
        return (T) this;
    }

    public boolean hasNegativeButton() {
        return this.mNegativeButton;
    }

    public T setNegativeButtonDisabled(final boolean mNegativeButtonDisabled) {
        this.mNegativeButtonDisabled = mNegativeButtonDisabled;
        return (T) this;
    }

    public boolean isNegativeButtonDisabled() {
        return this.mNegativeButtonDisabled;
    }

    public T setNegativeButtonEnabledOnInput(final boolean mNegativeButtonEnabledOnInput) {
        this.mNegativeButtonEnabledOnInput = mNegativeButtonEnabledOnInput;
        return (T) this;
    }

    public boolean isNegativeButtonEnabledOnInput() {
        return this.mNegativeButtonEnabledOnInput;
    }

    public T withNeutralButton(final boolean mNeutralButton) {
        this.mNeutralButton = mNeutralButton;
        return (T) this;
    }

    public boolean hasNeutralButton() {
        return this.mNeutralButton;
    }

    public T setNeutralButtonDisabled(final boolean mNeutralButtonDisabled) {
        this.mNeutralButtonDisabled = mNeutralButtonDisabled;
        return (T) this;
    }

    public boolean isNeutralButtonDisabled() {
        return this.mNeutralButtonDisabled;
    }

    public T setNeutralButtonEnabledOnInput(final boolean mNeutralButtonEnabledOnInput) {
        this.mNeutralButtonEnabledOnInput = mNeutralButtonEnabledOnInput;
        return (T) this;
    }

    public boolean isNeutralButtonAlignLeft() {
        return this.mNeutralButtonAlignLeft;
    }

    /**
     * Alignment is stored only for the neutral button; the positive and negative buttons have no
     * matching flag.
     */
    public T setNeutralButtonAlignLeft(final boolean mNeutralButtonAlignLeft) {
        this.mNeutralButtonAlignLeft = mNeutralButtonAlignLeft;
        return (T) this;
    }

    public boolean isNeutralButtonEnabledOnInput() {
        return this.mNeutralButtonEnabledOnInput;
    }

    /**
     * Label is stored apart from withPositiveButton, so setting text alone does not turn the
     * button on.
     */
    public T setPositiveButtonText(final CharSequence mPositiveButtonText) {
        this.mPositiveButtonText = mPositiveButtonText;
        return (T) this;
    }

    public T setPositiveButtonText(final Context context, final int resId) {
        this.mPositiveButtonText = context.getText(resId);
        return (T) this;
    }

    public CharSequence getPositiveButtonText() {
        return this.mPositiveButtonText;
    }

    public T setNegativeButtonText(final CharSequence mNegativeButtonText) {
        this.mNegativeButtonText = mNegativeButtonText;
        return (T) this;
    }

    public T setNegativeButtonText(final Context context, final int resId) {
        this.mNegativeButtonText = context.getText(resId);
        return (T) this;
    }

    public CharSequence getNegativeButtonText() {
        return this.mNegativeButtonText;
    }

    public T setNeutralButtonText(final CharSequence mNeutralButtonText) {
        this.mNeutralButtonText = mNeutralButtonText;
        return (T) this;
    }

    public T setNeutralButtonText(final Context context, final int resId) {
        this.mNeutralButtonText = context.getText(resId);
        return (T) this;
    }

    public CharSequence getNeutralButtonText() {
        return this.mNeutralButtonText;
    }

    @Override
    public int describeContents() {
        // Zero means the Parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        // Each boolean is one byte, 1 for true and 0 for false, in a fixed order that the Parcel
        // constructor reads back one for one; adding a field means adding it at the same position
        // in both methods.
        parcel.writeByte((byte) (this.mWithWarningStrip ? 1 : 0));
        parcel.writeByte((byte) (this.mEndOfFlow ? 1 : 0));
        parcel.writeByte((byte) (this.mWithButtons ? 1 : 0));
        parcel.writeByte((byte) (this.mCancelable ? 1 : 0));
        parcel.writeByte((byte) (this.mPositiveButton ? 1 : 0));
        parcel.writeByte((byte) (this.mPositiveButtonDisabled ? 1 : 0));
        parcel.writeByte((byte) (this.mPositiveButtonEnabledOnInput ? 1 : 0));
        parcel.writeByte((byte) (this.mNegativeButton ? 1 : 0));
        parcel.writeByte((byte) (this.mNegativeButtonDisabled ? 1 : 0));
        parcel.writeByte((byte) (this.mNegativeButtonEnabledOnInput ? 1 : 0));
        parcel.writeByte((byte) (this.mNeutralButton ? 1 : 0));
        parcel.writeByte((byte) (this.mNeutralButtonDisabled ? 1 : 0));
        parcel.writeByte((byte) (this.mNeutralButtonEnabledOnInput ? 1 : 0));
        parcel.writeByte((byte) (this.mNeutralButtonAlignLeft ? 1 : 0));
        // TextUtils.writeToParcel keeps spans and accepts null, so styled or missing labels
        // round-trip; texts go in the order positive, negative, neutral, title, message, which is
        // not the field declaration order.
        TextUtils.writeToParcel(this.mPositiveButtonText, parcel, flags);
        TextUtils.writeToParcel(this.mNegativeButtonText, parcel, flags);
        TextUtils.writeToParcel(this.mNeutralButtonText, parcel, flags);
        TextUtils.writeToParcel(this.mTitle, parcel, flags);
        TextUtils.writeToParcel(this.mMessage, parcel, flags);
        // DialogType goes last and must itself be Parcelable for writeParcelable to accept it.
        parcel.writeParcelable(this.mDialogType, flags);
    }

    protected AlertDialogParameters(final Parcel parcel) {
        this.mEndOfFlow = true;
        this.mCancelable = true;
        // Any nonzero byte reads as true, mirroring the 1/0 written above.
        this.mWithWarningStrip = (parcel.readByte() != 0);
        this.mEndOfFlow = (parcel.readByte() != 0);
        this.mWithButtons = (parcel.readByte() != 0);
        this.mCancelable = (parcel.readByte() != 0);
        this.mPositiveButton = (parcel.readByte() != 0);
        this.mPositiveButtonDisabled = (parcel.readByte() != 0);
        this.mPositiveButtonEnabledOnInput = (parcel.readByte() != 0);
        this.mNegativeButton = (parcel.readByte() != 0);
        this.mNegativeButtonDisabled = (parcel.readByte() != 0);
        this.mNegativeButtonEnabledOnInput = (parcel.readByte() != 0);
        this.mNeutralButton = (parcel.readByte() != 0);
        this.mNeutralButtonDisabled = (parcel.readByte() != 0);
        this.mNeutralButtonEnabledOnInput = (parcel.readByte() != 0);
        this.mNeutralButtonAlignLeft = (parcel.readByte() != 0);
        // CHAR_SEQUENCE_CREATOR reads text written by TextUtils.writeToParcel, so these five reads
        // must stay in the write order.
        this.mPositiveButtonText = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
        this.mNegativeButtonText = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
        this.mNeutralButtonText = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
        this.mTitle = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
        this.mMessage = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
        // The class loader of DialogType is passed so the enum-like type can be found when the
        // Parcel is read in another component.
        this.mDialogType = (DialogType)parcel.readParcelable(DialogType.class.getClassLoader());
    }

    /**
     * Always builds the base class, so an instance of a subclass read back through this creator
     * comes back as AlertDialogParameters unless the subclass declares its own CREATOR.
     */
    public static final Creator<AlertDialogParameters> CREATOR = new Creator<AlertDialogParameters>() {
        @Override
        public AlertDialogParameters createFromParcel(final Parcel parcel) {
            return new AlertDialogParameters(parcel);
        }

        @Override
        public AlertDialogParameters[] newArray(final int size) {
            return new AlertDialogParameters[size];
        }
    };
}
