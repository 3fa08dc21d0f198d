package com.ea.ironmonkey.textinputview;

/**
 * What the text field overlay reports back.
 */
public interface ITextInputViewEvents {
    void OnTextChanged(String text);
    void OnTextEditFinished();
    void OnTextFocusEvent();
}
