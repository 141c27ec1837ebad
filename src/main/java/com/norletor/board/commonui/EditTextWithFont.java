/*
 * EditText that applies the font that FontUtils resolves from its attributes.
 */
package com.norletor.board.commonui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

@Deprecated
public class EditTextWithFont extends EditText {
    private static final String TAG = EditTextWithFont.class.getSimpleName();

    public EditTextWithFont(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * The shorter constructors call the matching EditText super directly, so EditText keeps its
     * own default style. Only the font lookup receives defStyleAttr 0.
     */
    public EditTextWithFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public EditTextWithFont(Context context) {
        super(context);
        init(context, null , 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        FontUtils.updateTypeFace(this, context, attrs, defStyleAttr);
    }
}
