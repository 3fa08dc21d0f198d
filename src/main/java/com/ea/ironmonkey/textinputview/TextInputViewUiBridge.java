/*
 * Lets other threads drive a TextInputView by posting every view operation to the UI thread, and
 * forwards the view's events to native methods. Construction posts the creation of the view and
 * its attachment beside the game's surface view, so the view field stays null until that runs.
 * Text is cached in a volatile field written by setTextS and by every change event, so getTextS
 * never waits on the UI thread. Bounds and focus are read straight from the view, with defaults
 * while it does not yet exist.
 */
package com.ea.ironmonkey.textinputview;

import android.view.ViewGroup;

import com.ea.ironmonkey.GameActivity;

import java.nio.charset.Charset;

public class TextInputViewUiBridge
        implements ITextInputView
{
    private static final String TAG = "osiris-android-textinput";

    private final GameActivity activity;
    private TextInputView view;
    private volatile String text = "";

    /**
     * Wraps the activity returned by GameActivity.GetInstance().
     */
    public static final ITextInputView createInstance() {
        return new TextInputViewUiBridge(GameActivity.GetInstance());
    }

    TextInputViewUiBridge(GameActivity activity) {
        this.activity = activity;
        // The view must be built and attached on the UI thread. Using the surface view's parent as
        // its parent places it over the game surface.
        _runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        view = new TextInputView(activity, getEventsBridge());
                        ViewGroup parent = (ViewGroup)activity.getSurfaceView().getParent();
                        view.addViewToParent(parent);
                    }
                }
        );
    }

    public void destroy() {
        // Detaches the view but keeps the reference, so later posted calls still reach it.
        _runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        view.removeViewFromParent();
                    }
                }
        );
    }

    @Override
    public void setBounds(final int x, final int y, final int width, final int height) {
        _runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        view.setBounds(x, y, width, height);
                    }
                }
        );
    }

    @Override
    public int[] getBounds() {
        // Before the view exists this returns zeros; afterwards it returns the view's live array.
        return view != null ? view.getBounds() : new int[] { 0, 0, 0, 0 };
    }

    @Override
    public void setTextS(final String text) {
        // Caching before the post lets getTextS return the new text at once. The view's change
        // event then writes the same value again.
        this.text = text;
        _runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        view.setTextS(text);
                    }
                }
        );
    }

    @Override
    public String getTextS() {
        // Reflects both setTextS and what the user typed, without a UI-thread round trip.
        return text;
    }

    @Override
    public void setPrompt(final String prompt) {
        _runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        view.setPrompt(prompt);
                    }
                }
        );
    }

    @Override
    public void setTextColor(final int textColor) {
        _runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        view.setTextColor(textColor);
                    }
                }
        );
    }

    @Override
    public void setTextSize(final float rawSize) {
        _runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        view.setTextSize(rawSize);
                    }
                }
        );
    }
    @Override
    public void setStyle(final int style) {
        _runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        view.setStyle(style);
                    }
                }
        );
    }

    @Override
    public void focus() {
        _runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        view.focus();
                    }
                }
        );
    }

    @Override
    public boolean hasFocus()
    {
        return view != null && view.hasFocus();
    }

    @Override
    public void unfocus() {
        _runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        view.unfocus();
                    }
                }
        );
    }

    @Override
    public void enableAutoCorrect(final boolean autoCorrect) {
        _runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        view.enableAutoCorrect(autoCorrect);
                    }
                }
        );
    }

    @Override
    public void enableAutoCapitalization(final boolean autoCapitalization) {
        _runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        view.enableAutoCapitalization(autoCapitalization);
                    }
                }
        );
    }

    @Override
    public void setVisible(final boolean visible) {
        _runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        view.setVisible(visible);
                    }
                }
        );
    }

    @Override public void setMaxLength(final int aLength) {
        _runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        view.setMaxLength(aLength);
                    }
                }
        );
    }

    protected ITextInputViewEvents getEventsBridge() {
        // Called by the view on the UI thread; each callback updates the cache where needed and
        // then calls into native code.
        return new ITextInputViewEvents() {
            @Override
            public void OnTextChanged(String text) {
                TextInputViewUiBridge.this.text = text;
                // Native code receives the text as UTF-8 bytes, not as a Java string.
                TextInputViewUiBridge.this.OnTextChanged(text.getBytes(Charset.forName("UTF-8")));
            }

            @Override
            public void OnTextEditFinished() {
                TextInputViewUiBridge.this.OnTextEditFinished();
            }

            @Override
            public void OnTextFocusEvent() {
                TextInputViewUiBridge.this.OnTextFocusEvent();
            }
        };
    }

    protected final void _runOnUiThread(Runnable r) {
        // runOnUiThread runs the task at once when already on the UI thread and queues it
        // otherwise. Tasks queued from one thread keep their order, so the creation task runs
        // before later calls from that thread.
        activity.runOnUiThread(r);
    }

    /**
     * Implemented in native code, and invoked from the events bridge on the UI thread.
     */
    private native void OnTextChanged(byte[] text);
    private native void OnTextEditFinished();
    private native void OnTextFocusEvent();
}
