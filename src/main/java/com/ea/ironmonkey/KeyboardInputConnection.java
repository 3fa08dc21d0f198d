/*
 * Forwards soft-keyboard input to native code: committed text goes to nativeOnTextInput,
 * backspaces are sent as "\b", and any editor action becomes nativeOnTextDismiss. On API 14 and
 * later it supplies its own Editable that keeps a placeholder character, so the keyboard keeps
 * sending delete requests. Key events are mirrored to the hosting Activity's onKeyDown and onKeyUp
 * when the view's context is an Activity.
 */
package com.ea.ironmonkey;

import android.app.Activity;
import android.os.Build;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

public class KeyboardInputConnection extends BaseInputConnection {

	public native void nativeOnTextInput( String text );
	public native void nativeOnTextDismiss();

	private static final String TAG = "osiris-android-textinput";
	
	private View m_View;
	
	private static CharSequence ONE_UNPROCESSED_CHARACTER = "/";
	
	Editable myEditable = null;

	private class EditableAccomodatingLatinIMETypeNullIssues extends SpannableStringBuilder {

		EditableAccomodatingLatinIMETypeNullIssues(CharSequence source) {
			super(source);
		}

		@Override
		public SpannableStringBuilder replace(final int spannableStringStart, final int spannableStringEnd, CharSequence replacementSequence, int replacementStart, int replacementEnd){
			// Insertion example: with content "/" and the keyboard inserting "ab", the content
			// becomes "ab", not "/ab".
			if (replacementEnd > replacementStart){
				//Multiple characters may arrive in a single event, so replace the whole content with them.
				super.replace(0, this.length(), "", 0, 0);
				return super.replace(0, 0, replacementSequence, replacementStart, replacementEnd);
			}
			else if (spannableStringEnd > spannableStringStart) {
				//Deletion: clear the content.
				super.replace(0, this.length(), "", 0, 0);
				//Restore the placeholder character so there is always something to delete.
				return super.replace(0, 0, KeyboardInputConnection.ONE_UNPROCESSED_CHARACTER, 0, 1);
			} else {
				// A replacement that neither inserts nor removes anything passes through
				// unchanged.
				return super.replace(spannableStringStart, spannableStringEnd, replacementSequence, replacementStart, replacementEnd);
			}
		}
	}

	public KeyboardInputConnection(View targetView) {
		super(targetView, true);
		m_View = targetView;
	}
	
	@Override
	public Editable getEditable(){
		if (Build.VERSION.SDK_INT >= 14){
			if (myEditable == null){
				//We need to keep some 'unused' character here for length so 
				//Android knows it has something it can 'delete',
				//otherwise it gest in a knot and doesn't send delete events.
				myEditable = new EditableAccomodatingLatinIMETypeNullIssues(ONE_UNPROCESSED_CHARACTER);
				// The cursor sits after the placeholder, so a backward delete has a character to
				// remove.
				Selection.setSelection(myEditable, 1);
			} else if (myEditable.length() == 0){
				myEditable.append(ONE_UNPROCESSED_CHARACTER);
				Selection.setSelection(myEditable, 1);
			}
			return myEditable;
		} else {
			return super.getEditable();
		}
	}

	@Override
	public boolean deleteSurroundingText(int leftLength, int rightLength) {
		Log.v(TAG, "deleteSurroundingText(" + leftLength + ", " + rightLength + ")");
	
		// Only a single-character backward delete counts as backspace. Its key events go through
		// the base sendKeyEvent, not this class's override, so this method sends no second "\b"
		// itself. Other ranges use the base behaviour without telling native code.
		if (Build.VERSION.SDK_INT >= 14 && leftLength == 1 && rightLength == 0) {
			// Hardware del.
			nativeOnTextInput("\b");
			//Also send the delete key down/up events explicitly.
			return
				super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) &&
				super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		} else {
			return super.deleteSurroundingText(leftLength, rightLength);
		}
	}
	
	@Override
	public boolean commitText(final CharSequence text, final int newCursorPosition) {
		Log.v(TAG, "commitText(" + text.toString() + ")");
		this.nativeOnTextInput(text.toString());
		// Native code gets the text first, and the base call then updates the Editable.
		return super.commitText(text, newCursorPosition);
	}
	
	@Override
	public boolean performEditorAction(int actionCode) {
		Log.v(TAG, "performEditorAction(" + actionCode + ")");
		
		// We create some TXT_DISMISS
		this.nativeOnTextDismiss();
		
		// Done
		return true;
	}
	
	/**
	 * Always returns true. A DEL key-up goes only to native code; other key-ups send their
	 * character, if any, and then reach onKeyUp.
	 */
	@Override
	public boolean sendKeyEvent(KeyEvent event)
	{
		int keyCode = event.getKeyCode();
		
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			if (m_View != null &&
					m_View.getContext() != null &&
					m_View.getContext() instanceof Activity) {
				((Activity)m_View.getContext()).onKeyDown( keyCode, event );
			}
		}
		else if (event.getAction() == KeyEvent.ACTION_UP)
		{
			if (keyCode == KeyEvent.KEYCODE_DEL)
			{
				this.nativeOnTextInput("\b");
			}
			else
			{
				char unicode = (char) event.getUnicodeChar();
				// getUnicodeChar gives 0 for keys with no printable character, and those are not
				// forwarded as text.
				if ( unicode != '\0' )
				{
					String character = "" + unicode;
					this.nativeOnTextInput(character);
				}
				if (m_View != null &&
						m_View.getContext() != null &&
						m_View.getContext() instanceof Activity) {
					((Activity)m_View.getContext()).onKeyUp( keyCode, event );
				}
			}
		}
		
		// Done
		return true;
	}
};
