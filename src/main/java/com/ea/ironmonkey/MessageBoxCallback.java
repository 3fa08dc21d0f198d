package com.ea.ironmonkey;

/**
 * Receives the id given for the positive button when a MessageBox's positive button is pressed.
 */
public interface MessageBoxCallback {
    void handleMessage(int messageId);
}
