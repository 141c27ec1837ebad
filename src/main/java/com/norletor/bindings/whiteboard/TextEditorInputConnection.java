package com.norletor.bindings.whiteboard;

import android.view.View;
import android.view.inputmethod.BaseInputConnection;

/**
 * Input connection of the workspace view: text the input method commits is inserted by the text
 * editor. Key events go to the view as usual.
 */
public class TextEditorInputConnection extends BaseInputConnection
{
    private ITextEditor _textEditor;

    public TextEditorInputConnection(View targetView)
    {
        super(targetView, false);
    }

    public void setTextEditor(ITextEditor textEditor)
    {
        _textEditor = textEditor;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition)
    {
        if (_textEditor == null)
        {
            return false;
        }
        _textEditor.insertText(text.toString());
        return true;
    }
}
