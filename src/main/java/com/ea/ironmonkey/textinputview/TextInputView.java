/*
 * An EditText that serves as the game's on-screen text field and reports what happens to it
 * through the ITextInputViewEvents object it was given. Each edit forwards the whole current
 * string. The edit is ended, and the soft keyboard hidden, by the keyboard's Done action, an Enter
 * key-down, a Back key-down before the keyboard sees it, or the game activity pausing. Placement
 * comes from setBounds as pixel margins inside a RelativeLayout parent. While attached to a window
 * it listens to application lifecycle callbacks, and the two static hide settings apply to every
 * instance.
 */
package com.ea.ironmonkey.textinputview;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ea.ironmonkey.GameActivity;

public class TextInputView
        extends EditText
        implements ITextInputView, Application.ActivityLifecycleCallbacks {
    private static final String TAG = "osiris-android-textinput";

    /**
     * Last applied x, y, width, height. setBounds compares against it to skip unchanged layouts,
     * and getBounds hands out this same array, not a copy.
     */
    private final int[] bounds = { 0, 0, 0, 0 };
    private final GameActivity gameActivity;
    private final ITextInputViewEvents textViewEvents;

    /**
     * When true, setBounds moves a field whose top is below the threshold fraction of the parent
     * height to y = 0 and makes it transparent. Example with a 1000 px parent and 0.75: y 800 >
     * 750 becomes y 0 with alpha 0, while y 700 keeps its place with alpha 1.
     */
    public static boolean hideUnderSoftKeyboard = false;
    public static float hideUnderSoftKeyboardThreshold = 0.75f;

    /**
     * Builds a borderless, unpadded single-line field, and asks the keyboard not to switch to its
     * fullscreen extract editor.
     */
    TextInputView(GameActivity gameActivity, ITextInputViewEvents textViewEvents) {
        super(gameActivity);
        this.gameActivity = gameActivity;
        this.textViewEvents = textViewEvents;
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.setBackgroundDrawable(null); // remove default EditText ui
        this.setPadding(0, 0, 0, 0);
        this.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        this.setSingleLine();
        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, including text set through setTextS, so listeners
                // always receive the full current string.
                textViewEvents.OnTextChanged(s.toString());
            }
        });

        this.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done hides the keyboard, drops focus and reports the end of the edit. Returning
                // true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    unfocus();
                    textViewEvents.OnTextEditFinished();
                    return true;
                }
                return false;
            }
        });

        this.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is consumed on both down and up, but only the down ends the edit, so one
                // press reports it once. Tab is consumed and ignored.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        unfocus();
                        textViewEvents.OnTextEditFinished();
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // leave the back key unhandled here
                    return false;
                } else if (keyCode == KeyEvent.KEYCODE_TAB) {
                    return true;
                }

                return false;
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration here and removal on detach keep the lifecycle callbacks active only while
        // the view is in a window.
        if (gameActivity != null) {
            final Application application = gameActivity.getApplication();
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (gameActivity != null) {
            final Application application = gameActivity.getApplication();
            application.unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Runs before the input method sees the key. Back ends the edit here and is consumed
        // instead of reaching the keyboard.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the down event ends the edit, and the matching up is still consumed.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                unfocus();
                textViewEvents.OnTextEditFinished();
            }
            return true;
        }

        return false;
    }

    public void addViewToParent(ViewGroup parent) {
        parent.addView(this);
    }

    public void removeViewFromParent() {
        // Does nothing when the view has no parent.
        ViewGroup parent = (ViewGroup) this.getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        // This runs before the change test, so the moved y of 0 is what gets stored and compared.
        if (hideUnderSoftKeyboard) {
            if (getParent() != null && y > ((ViewGroup)getParent()).getHeight() * hideUnderSoftKeyboardThreshold) {
                y = 0;
                this.setAlpha(0f);
            } else {
                this.setAlpha(1f);
            }
        }

        if (x != bounds[0] || y != bounds[1] || width != bounds[2] || height != bounds[3]) {
            bounds[0] = x;
            bounds[1] = y;
            bounds[2] = width;
            bounds[3] = height;
            // Bounds are still stored without a parent, but layout params are only applied once
            // one exists.
            if (getParent() != null) {
                // Width and height set the size, and the margins measured from the parent's
                // top-left corner set the position in pixels. For example, x 40 and y 100 place
                // the field 40 px from the left and 100 px from the top.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
                lp.leftMargin = x;
                lp.topMargin = y;
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                this.setLayoutParams(lp);
            }
        }
    }

    @Override
    public int[] getBounds() {
        return bounds;
    }

    @Override public void setTextS(String text) {
        this.setText(text);
        // Puts the cursor after the last character of the new text.
        this.setSelection(this.getText().length());
    }

    @Override
    public String getTextS() {
        return this.getText().toString();
    }

    @Override
    public void setPrompt(String prompt) {
        this.setHint(prompt);
    }

    @Override
    public void setTextColor(int textColor) {
        super.setTextColor(textColor);
    }

    @Override
    public void setTextSize(float rawSize) {
        DisplayMetrics metrics = new DisplayMetrics();
        gameActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Divides by the font scaling density, then applies the result in points. For example,
        // rawSize 30 with scaledDensity 3 gives 10 pt.
        float unscaledSize = rawSize / metrics.scaledDensity;
        super.setTextSize(TypedValue.COMPLEX_UNIT_PT, unscaledSize);
    }

    @Override
    public void setStyle(int style) {
        // Style 2 gives a number field, and 1 or any other value gives plain text. setInputType
        // replaces the whole type, dropping auto-correct, capitalization and no-suggestion flags
        // set earlier, so call this before those.
        switch(style) {
            case 2:
                this.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;

            case 1:
            default:
                this.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }
    }

    @Override
    public void focus() {
        // Skipped when already focused, so repeated touches neither re-show the keyboard nor
        // repeat the focus event. The event is sent only when the input method reports it showed
        // the keyboard.
        if (!this.hasFocus())
        {
            boolean bDidReceiveFocus = this.requestFocus();
            InputMethodManager lManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            boolean bDidShowSoftInput = lManager.showSoftInput(this, InputMethodManager.SHOW_FORCED);

            Log.v(TAG, "focus, didShowSoftInput:'" + Boolean.toString(bDidShowSoftInput) + "' didReceiveFocus: '" + Boolean.toString(bDidReceiveFocus) + "'");
            
            if (bDidShowSoftInput)
                this.textViewEvents.OnTextFocusEvent();
        }
    }

    @Override
    public void unfocus() {
        // Hides the keyboard for this view's window and clears focus, whether or not the view was
        // focused.
        InputMethodManager lManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean bDidHideSoftInput = lManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
        Log.v(TAG, "unfocus didHideSoftInput: " + Boolean.toString(bDidHideSoftInput));
        this.clearFocus();
    }

    @Override
    public void enableAutoCorrect(boolean autoCorrect) {
        // A read-modify-write keeps the other input-type flags. The same holds for capitalization
        // below.
        int inputType = this.getInputType();

        if(autoCorrect)
        {
            inputType |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        }
        else                 
        {
            inputType &= ~InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        }
            
        this.setInputType(inputType);
    }

    @Override
    public void enableAutoCapitalization(boolean autoCapitalization) {
        int inputType = this.getInputType();

        if(autoCapitalization)
        {
            inputType |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        }
        else                 
        {
            inputType &= ~InputType.TYPE_TEXT_FLAG_CAP_WORDS;
        }
            
        this.setInputType(inputType);
    }

    @Override public void setMaxLength( int aLength ) {
        // A negative length removes every filter, which means no limit. Zero or more installs a
        // length filter and also adds the no-suggestions flag, and a later negative call leaves
        // that flag set.
        if( aLength < 0 ) {
            this.setFilters( new InputFilter[0] );
        } else {
            InputFilter filter = new InputFilter.LengthFilter( aLength );
            this.setFilters( new InputFilter[]{filter} );
            this.setInputType( this.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS );
        }
    }
    
    @Override
    public void setVisible(boolean visible) {
        // GONE also removes the view from layout, not just from sight.
        this.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch requests focus and the keyboard before normal touch handling.
        focus();
        return super.onTouchEvent(event);
    }

    @Override
    public void onActivityPaused(Activity paramActivity) {
        // Callbacks registered on the application arrive for every activity, so only the game
        // activity's pause ends the edit.
        if (paramActivity == gameActivity) {
            this.unfocus();
            this.textViewEvents.OnTextEditFinished();
        }
    }

    /**
     * The remaining lifecycle callbacks have no effect here.
     */
    @Override
    public void onActivityCreated(Activity paramActivity, Bundle paramBundle) {
    }

    @Override
    public void onActivityDestroyed(Activity paramActivity) {
    }

    @Override
    public void onActivityResumed(Activity paramActivity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity paramActivity, Bundle paramBundle) {
    }

    @Override
    public void onActivityStarted(Activity paramActivity) {
    }

    @Override
    public void onActivityStopped(Activity paramActivity) {
    }
}
