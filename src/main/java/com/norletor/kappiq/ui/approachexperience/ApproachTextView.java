/*
 * Turns each "[kapp icon]" marker in the text into an inline Kapp logo image while keeping the
 * surrounding text. It does this by laying one ImageSpan over each marker's characters before
 * handing the result to the handwriting TextView it extends.
 */
package com.norletor.kappiq.ui.approachexperience;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.norletor.board.commonui.TextViewHandwriting;
import com.norletor.kappiq.ui.R;

/**
 * this TextView replace the string '[kapp icon]' by the Kapp Logo ic_kapp_logo
 */
public class ApproachTextView extends TextViewHandwriting
{
	private static final String ICON_STR = "[kapp icon]";

	public ApproachTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public ApproachTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ApproachTextView(Context context)
	{
		super(context);
	}


	@Override
	public void setText(CharSequence text, BufferType type)
	{
		// A null text skips the span work and goes straight to the parent.
		if(text == null)
		{
			super.setText(text, type);
			return;
		}
		SpannableString spannable = new SpannableString(text);
		int searchIndex = 0;
		int index = 0;
		while((index = text.toString().indexOf(ICON_STR,searchIndex)) >= 0)
		{
			// For "Tap [kapp icon] now", index is 4 and the 11-character marker gives 15. The span
			// covers 4..15, and the next search starts after the marker so it is not found twice.
			searchIndex = index + ICON_STR.length();
			// One span per marker: setting the same span again would move it.
			ImageSpan kappLogo = new ImageSpan(getContext(), R.drawable.ic_kapp_logo, DynamicDrawableSpan.ALIGN_BASELINE);
			spannable.setSpan(kappLogo, index, searchIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		// The type argument is not used; the text is always set as SPANNABLE so the spans are
		// kept.
		super.setText(spannable, TextView.BufferType.SPANNABLE);
	}

}
