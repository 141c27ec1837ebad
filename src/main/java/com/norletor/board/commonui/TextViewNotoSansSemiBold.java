/*
 * Text view that asks for the NotoSans-SemiBold family by name at construction; its only
 * constructor is the one used for XML inflation.
 */
package com.norletor.board.commonui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewNotoSansSemiBold extends TextView {

    public TextViewNotoSansSemiBold(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setTypeface(Typeface.create("NotoSans-SemiBold", Typeface.NORMAL));
    }
}
