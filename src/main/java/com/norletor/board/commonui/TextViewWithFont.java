/*
 * TextView that applies the font that FontUtils resolves from its attributes.
 */
package com.norletor.board.commonui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

@Deprecated
public class TextViewWithFont extends TextView {

    private static final String TAG = TextViewWithFont.class.getSimpleName();

    public TextViewWithFont(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public TextViewWithFont(Context context, AttributeSet attrs) {
        // The shorter constructors chain with defStyleAttr 0, which reaches both the TextView base
        // and the font lookup.
        this(context, attrs, 0);
    }

    public TextViewWithFont(Context context) {
        this(context, null);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        FontUtils.updateTypeFace(this, context, attrs, defStyleAttr);
    }
}
