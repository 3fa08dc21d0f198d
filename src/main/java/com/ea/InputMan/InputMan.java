package com.ea.InputMan;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Java side of the engine's input manager: forwards key and generic motion events, with the
 * player they belong to, to native code.
 */
public class InputMan {

    public native void dispatchKeyEvent(int player, KeyEvent event);
    public native void dispatchGenericMotionEvent(int player, MotionEvent event);
}
