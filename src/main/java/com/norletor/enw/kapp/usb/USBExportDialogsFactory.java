/*
 * Builds and shows the single-choice dialog that asks which removable drive to use, listing each
 * mount point label in bold. The caller supplies the title and message string resources and the
 * callback. DialogManager displays the dialog and routes the user's answer to that callback. The
 * dialog has a Next button and a Cancel button.
 */
package com.norletor.enw.kapp.usb;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.norletor.board.commonui.commondialogs.DialogManager;
import com.norletor.board.commonui.commondialogs.callbacks.DialogCallback;
import com.norletor.board.commonui.commondialogs.parameters.SingleChoiceDialogParameters;
import com.norletor.enw.kapp.R;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class USBExportDialogsFactory {

    private Context context;
    private DialogManager dialogManager;

    public USBExportDialogsFactory(Context context, DialogManager dialogManager) {
        this.context = context;
        this.dialogManager = dialogManager;
    }

    public void showUSBSelectDialog(Map<String, File> mountPoints, int title, int message, DialogCallback callback){
        // The LinkedHashMap keeps the labels in the order of the mount point map, and each key
        // maps to its bold display text.
        Map<String, CharSequence> arrayListHashMap = new LinkedHashMap<>();
        for (String key : mountPoints.keySet()) {
            arrayListHashMap.put(key, getMarkedText(key));
        }
        // Next stays disabled until a choice is made, and the dialog cannot be cancelled, so the
        // user leaves it only through the buttons.
        SingleChoiceDialogParameters parameters = new SingleChoiceDialogParameters()
                .setTitle(context.getString(title))
                .setMessage(context.getString(message))
                .withButtons(true)
                .withWarningStrip(true)
                .withPositiveButton(true).setPositiveButtonEnabledOnInput(true)
                .setPositiveButtonText(context.getText(R.string.next))
                .withNeutralButton(false)
                .withNegativeButton(true)
                .setNegativeButtonText(context.getText(R.string.cancel))
                .setCancelable(false)
                .setEndOfFlow(false)
                .setChoiceMap(arrayListHashMap);
        dialogManager.showDialog(parameters, callback);
    }


    /**
     * An empty or null label yields null instead of a styled span. Otherwise the whole string is
     * bold, with exclusive bounds so text inserted at either edge is not bold.
     */
    private CharSequence getMarkedText(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        Spannable spannableText = new SpannableString(text);
        spannableText.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableText;
    }

}
