package com.norletor.board.commonui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewNotoSansSemiBold extends TextView {

    public TextViewNotoSansSemiBold(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(Typeface.create("NotoSans-SemiBold", Typeface.NORMAL));
    }

    public TextViewNotoSansSemiBold(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextViewNotoSansSemiBold(Context context) {
        this(context, null);
    }
}
