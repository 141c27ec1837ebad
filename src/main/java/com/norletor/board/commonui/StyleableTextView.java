/*
 * Text view that turns simple markup into spans: text wrapped as <name>...</anything> gets a bold
 * typeface or a bitmap image when the name was registered through addTag. Registrations live in
 * two maps keyed by tag name, and setText parses the text once against them. Tags therefore must
 * be added before the text is set, because earlier text is not parsed again. Parsing builds the
 * tag-free string and a list of span ranges, then applies them all to a SpannableString that is
 * passed to the base view.
 */
package com.norletor.board.commonui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.text.style.MetricAffectingSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StyleableTextView extends AppCompatTextView {
    private static final String TAG = StyleableTextView.class.getSimpleName();
    private Map<String, Object> tagData = new HashMap<>();
    private Map<String, TagType> tagTypes = new HashMap<>();

    public enum TagType {
        TYPEFACE,
        BITMAP;
    }


    /**
     * Draw and measure states are set the same way, so the widths used for layout match the drawn
     * glyphs. Fake bold is added on top of the given typeface.
     */
    private static class BoldTypefaceSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        private BoldTypefaceSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setFakeBoldText(true);
            paint.setTypeface(typeface);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.setFakeBoldText(true);
            paint.setTypeface(typeface);
        }
    }

    /**
     * One tag's span and its range in the tag-free text. end stays 0 until the closing tag is
     * reached.
     */
    private class SpanData {
        Object what;
        int start, end;
    }

    public StyleableTextView(Context context) {
        super(context);
    }

    public StyleableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StyleableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Names containing '/', '<' or '>' are only logged and not registered. Adding an existing name
     * again replaces its type and data.
     */
    public void addTag(String tagName, TagType tagType, Object data) {
        if(tagName.contains("/") || tagName.contains("<") || tagName.contains(">")) {
            Log.e(TAG, "Unsupported character in tag.");
        } else {
            tagData.put(tagName, data);
            tagTypes.put(tagName, tagType);
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Example: with "b" registered, "Hi <b>you</b>!" becomes "Hi you!" with one span from 3 to
        // 6. With x not registered, "a <x> b" stays "a <x> b".
        StringBuilder plain = new StringBuilder();
        List<SpanData> spans = new ArrayList<>();
        String all = text == null ? "" : text.toString();


        // inTag is set while reading a start tag's name, inEndTag while skipping a closing tag up
        // to '>', and newStartTag while inside a registered tag's content.
        boolean inTag = false;
        boolean inEndTag = false;
        boolean newStartTag = false;
        StringBuilder currentTag = null;
        for(int i=0; i<all.length(); ++i) {
            char c = all.charAt(i);

            if(inEndTag) {
                // Everything in a closing tag, its name included, is discarded.
                if(c == '>') {
                    inEndTag = false;
                }
                continue;
            }

            if(inTag) {
                if (currentTag == null) {
                    currentTag = new StringBuilder();
                }
                if (c == '>') {
                    String tagName = currentTag.toString();
                    // A name not registered with addTag is kept as plain text.
                    if (!tagTypes.containsKey(tagName)) {
                        plain.append('<').append(tagName).append('>');
                        inTag = false;
                        continue;
                    }
                    SpanData current = new SpanData();
                    // The start is the length of the text kept so far, which is where the tagged
                    // content begins.
                    current.start = plain.length();
                    current.what = createSpan(tagTypes.get(tagName), tagData.get(tagName));
                    spans.add(current);
                    inTag = false;
                    newStartTag = true;
                } else {
                    currentTag.append(c);
                }
            } else {
                if (c == '<') {
                    // Tags don't nest: the first '<' after a registered opening tag ends that tag,
                    // whatever follows it.
                    if (newStartTag) {
                        SpanData lastSpan = spans.get(spans.size() - 1);
                        lastSpan.end = plain.length();
                        inEndTag = true;
                        newStartTag = false;
                    } else {
                        currentTag = null;
                        inTag = true;
                    }
                } else {
                    plain.append(c);
                }
            }
        }

        SpannableString spannable = new SpannableString(plain.toString());
        for(SpanData span : spans) {
            // With inclusive-exclusive, text later inserted at a span's start takes the style,
            // while text inserted at its end does not.
            spannable.setSpan(span.what, span.start, span.end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        super.setText(spannable, BufferType.SPANNABLE);
    }

    /**
     * Casts the registered data to the declared type, so mismatched data fails with
     * ClassCastException when text is set, not when the tag is added.
     */
    private Object createSpan(TagType tagType, Object tagData) {
        switch (tagType) {
            case TYPEFACE:
                return new BoldTypefaceSpan((Typeface)tagData);
            case BITMAP:
                // The image replaces the tagged characters and sits on the line's bottom.
                return new ImageSpan(this.getContext(), (Bitmap)tagData, ImageSpan.ALIGN_BOTTOM);
        }
        throw new IllegalArgumentException("Unknown tag type");
    }

}
