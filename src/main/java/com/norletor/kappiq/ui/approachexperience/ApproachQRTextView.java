package com.norletor.kappiq.ui.approachexperience;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.norletor.kappiq.ui.R;

/**
 * this TextView replace the string '[kapp small icon]' by the small Kapp Logo ic_kapp_logo
 */
public class ApproachQRTextView extends ApproachTextView
{
	/**
	 * Marker text replaced by a 38x38 logo. It is 17 characters long, so a marker at index 5
	 * covers 5 to 22.
	 */
	private static final String ICON_STR = "[kapp small icon]";

	public ApproachQRTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public ApproachQRTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ApproachQRTextView(Context context)
	{
		super(context);
	}


	@Override
	public void setText(CharSequence text, BufferType type)
	{
		if (text == null) text = "";
		SpannableString spannable = new SpannableString(text);
		// Attach span to TextView
		Drawable logo = getResources().getDrawable(R.drawable.ic_kapp_logo);
		// The size is fixed here, not taken from the drawable, so this logo keeps the same bounds
		// whatever the resource's own size.
		logo.setBounds(0, 0, 38, 38);
		int searchIndex = 0;
		int index = 0;
		while((index = text.toString().indexOf(ICON_STR,searchIndex)) >= 0)
		{
			searchIndex = index + ICON_STR.length();
			// One span per marker: setting the same span again would move it.
			ImageSpan kappLogo = new ImageSpan(logo, DynamicDrawableSpan.ALIGN_BASELINE);
			spannable.setSpan(kappLogo, index, searchIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		// This call goes through ApproachTextView.setText, so any '[kapp icon]' markers in the
		// same text are replaced too.
		super.setText(spannable, TextView.BufferType.SPANNABLE);
	}
}
