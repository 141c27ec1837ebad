/*
 * Text view whose typeface is set from TypefaceProvider.handwriting() at construction. The shorter
 * constructors delegate with a null attribute set and a default style of 0, so every constructor
 * path sets the face.
 */
package com.norletor.board.commonui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.norletor.kappiq.ui.TypefaceProvider;

/**
 * TextView in the handwriting face chosen for the current locale.
 */
public class TextViewHandwriting extends TextView {

    public TextViewHandwriting(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(TypefaceProvider.handwriting());
    }

    public TextViewHandwriting(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextViewHandwriting(Context context) {
        this(context, null);
    }
}
