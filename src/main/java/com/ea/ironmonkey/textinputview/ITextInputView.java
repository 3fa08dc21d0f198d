/*
 * Declares the calls through which native code places, fills, styles, focuses and shows the text
 * field overlay; the overlay reports text changes, finished edits and focus through
 * ITextInputViewEvents.
 */
package com.ea.ironmonkey.textinputview;

/**
 * The text field overlay as native code drives it.
 */
public interface ITextInputView {
    void setBounds(int x, int y, int width, int height);
    int[] getBounds();
    void setTextS(String text);
    String getTextS();
    void setPrompt(String prompt);
    void setTextColor(int textColor);
    void setTextSize(float rawSize);
    void setStyle(int style);
    void focus();
    void unfocus();
    boolean hasFocus();
    void enableAutoCorrect(boolean autoCorrect);
    void enableAutoCapitalization(boolean autoCapitalization);
    void setMaxLength(int length);
    void setVisible(boolean visible);
}
