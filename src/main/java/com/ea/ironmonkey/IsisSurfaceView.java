package com.ea.ironmonkey;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.core.view.ViewCompat;

/**
 * The surface the engine renders to (layout main). It is also the text editor that
 * GameActivity.showKeyboard opens the soft keyboard on: typed text reaches native code through a
 * KeyboardInputConnection. It hosts the AccessibilityWrapper, whose virtual views are the elements
 * the engine draws, and tells it when the player turns touch exploration on or off.
 */
public class IsisSurfaceView extends SurfaceView {

    private final AccessibilityWrapper m_AccessibilityWrapper = new AccessibilityWrapper(this);
    private final AccessibilityManager.TouchExplorationStateChangeListener m_TouchExplorationListener =
                enabled -> m_AccessibilityWrapper.OnVoiceOverStatusChanged(m_AccessibilityWrapper.IsVoiceOverActive());
    {
        ViewCompat.setAccessibilityDelegate(this, m_AccessibilityWrapper);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ((AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE)).addTouchExplorationStateChangeListener(
                m_TouchExplorationListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        ((AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE)).removeTouchExplorationStateChangeListener(
                m_TouchExplorationListener);
        super.onDetachedFromWindow();
    }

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

    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {
        return m_AccessibilityWrapper.dispatchHoverEvent(event) || super.dispatchHoverEvent(event);
    }
}
