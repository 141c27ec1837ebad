/*
 * Holds a single-choice dialog's choices and selected key, and parcels them after the base class's
 * fields. The order is a count, then key and label pairs, then the selected key. Because the map
 * is a LinkedHashMap, choices read back from a parcel keep the order in which they were written.
 */
package com.norletor.board.commonui.commondialogs.parameters;

import android.os.Parcel;
import android.text.TextUtils;

import com.norletor.board.commonui.commondialogs.types.DialogType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters of a single-choice dialog: the choices as key to label, in the order given.
 */
public class SingleChoiceDialogParameters extends AlertDialogParameters<SingleChoiceDialogParameters> {
    private Map<String, CharSequence> mChoiceMap = new LinkedHashMap<>();
    private String mSelectedKey;

    public SingleChoiceDialogParameters() {
        setDialogType(DialogType.SINGLE_CHOICE_DIALOG);
    }

    public SingleChoiceDialogParameters setChoiceMap(final Map<String, CharSequence> choiceMap) {
        // Copies the caller's map, keeping its iteration order, so later changes to that map do
        // not reach these parameters; a null map throws NullPointerException.
        this.mChoiceMap = new LinkedHashMap<>(choiceMap);
        return this;
    }

    public Map<String, CharSequence> getChoiceMap() {
        return this.mChoiceMap;
    }

    public String getSelectedKey() {
        return this.mSelectedKey;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(mChoiceMap.size());
        for (Map.Entry<String, CharSequence> choice : mChoiceMap.entrySet()) {
            parcel.writeString(choice.getKey());
            // Keeps the labels' spans.
            TextUtils.writeToParcel(choice.getValue(), parcel, flags);
        }
        parcel.writeString(mSelectedKey);
    }

    protected SingleChoiceDialogParameters(final Parcel parcel) {
        super(parcel);
        int size = parcel.readInt();
        for (int i = 0; i < size; i++) {
            // Entries arrive in the written order, so the map rebuilds the same order. Reading
            // starts from the empty map made by the field initializer.
            mChoiceMap.put(parcel.readString(), TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel));
        }
        mSelectedKey = parcel.readString();
    }

    public static final Creator<SingleChoiceDialogParameters> CREATOR = new Creator<SingleChoiceDialogParameters>() {
        @Override
        public SingleChoiceDialogParameters createFromParcel(final Parcel parcel) {
            return new SingleChoiceDialogParameters(parcel);
        }

        @Override
        public SingleChoiceDialogParameters[] newArray(final int size) {
            return new SingleChoiceDialogParameters[size];
        }
    };
}
