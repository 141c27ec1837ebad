/*
 * Carries an input-text dialog's settings and sends them through a Parcel after the base class's
 * fields. writeToParcel and the parcel constructor must keep the same order: limit, empty flag,
 * hint, predefined text, input type. A change to one side without the other misreads every later
 * field. The constructor tags the parameters as INPUT_TEXT_DIALOG.
 */
package com.norletor.board.commonui.commondialogs.parameters;

import android.os.Parcel;
import android.text.InputType;
import android.text.TextUtils;

import com.norletor.board.commonui.commondialogs.types.DialogType;

/**
 * Parameters of an input-text dialog: a line of plain text with no length limit, no hint and no
 * predefined text, where an empty input is allowed.
 */
public class InputTextDialogParameters extends AlertDialogParameters<InputTextDialogParameters> {
    /**
     * -1 means no limit.
     */
    private int mMaxCharNumber = -1;
    private boolean mEmptyAllowed = true;
    private CharSequence mInputTextHint;
    private CharSequence mPredefinedText;
    /**
     * Holds InputType class and variation flags; the default asks for plain text.
     */
    private int mInputType = InputType.TYPE_CLASS_TEXT;

    public InputTextDialogParameters() {
        setDialogType(DialogType.INPUT_TEXT_DIALOG);
    }

    public int getMaxCharNumber() {
        return this.mMaxCharNumber;
    }

    public boolean isEmptyAllowed() {
        return this.mEmptyAllowed;
    }

    public CharSequence getInputTextHint() {
        return this.mInputTextHint;
    }

    public CharSequence getPredefinedText() {
        return this.mPredefinedText;
    }

    public int getInputType() {
        return this.mInputType;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(mMaxCharNumber);
        // The flag travels as a byte, 1 or 0, and any non-zero byte reads back as true.
        parcel.writeByte((byte) (mEmptyAllowed ? 1 : 0));
        // TextUtils writes the text with its spans; a null hint or predefined text reads back as
        // null through CHAR_SEQUENCE_CREATOR.
        TextUtils.writeToParcel(mInputTextHint, parcel, flags);
        TextUtils.writeToParcel(mPredefinedText, parcel, flags);
        parcel.writeInt(mInputType);
    }

    protected InputTextDialogParameters(final Parcel parcel) {
        super(parcel);
        mMaxCharNumber = parcel.readInt();
        mEmptyAllowed = parcel.readByte() != 0;
        mInputTextHint = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
        mPredefinedText = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
        mInputType = parcel.readInt();
    }

    public static final Creator<InputTextDialogParameters> CREATOR = new Creator<InputTextDialogParameters>() {
        @Override
        public InputTextDialogParameters createFromParcel(final Parcel parcel) {
            return new InputTextDialogParameters(parcel);
        }

        @Override
        public InputTextDialogParameters[] newArray(final int size) {
            return new InputTextDialogParameters[size];
        }
    };
}
