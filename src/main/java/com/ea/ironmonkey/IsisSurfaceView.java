package com.ea.ironmonkey;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * The surface the engine renders to (layout main). It is also the text editor that
 * GameActivity.showKeyboard opens the soft keyboard on: typed text reaches native code through a
 * KeyboardInputConnection.
 */
public class IsisSurfaceView extends SurfaceView {

    public IsisSurfaceView(Context context) {
        super(context);
    }

    public IsisSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = InputType.TYPE_NULL;
        return new KeyboardInputConnection(this);
    }
}
