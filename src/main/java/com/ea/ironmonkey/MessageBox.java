/*
 * Builds and shows a non-cancelable alert dialog whose buttons report back to the caller, leaving
 * out any title, message or button whose string is null or empty. The positive button passes
 * positiveId to the callback. The negative button, and the back key when a negative button exists,
 * dismiss the dialog and finish the activity. The dialog is shown by a post to the main looper 20
 * ms later, so alertDialog stays null until that post runs.
 */
package com.ea.ironmonkey;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

public class MessageBox {
	static private String TAG = "osiris-android";

	// Dialog builder instance
	private AlertDialog alertDialog = null;
	private AlertDialog.Builder alertDialogBuilder = null;

	// Listener called on click events
	private MessageBoxCallback messageCallback;
	private int positiveMessageId;

	public MessageBox(Activity activity, String title, String message, String btnPositive, String btnNegative, int positiveId, MessageBoxCallback callback) {
		// Register the activity message callback
		messageCallback = callback;

		Log.d(TAG, "Message("+ title + ", " + message +", " + btnPositive + ", "+ btnNegative+", "+ positiveId +")");

		// Cache positive message id
		positiveMessageId = positiveId;

		// Alert dialog builder for positive
		alertDialogBuilder = new AlertDialog.Builder(activity);
		if( title != null )
		{
			if( !title.isEmpty())
			{
				alertDialogBuilder.setTitle(title);
			}
		}
		if( message != null )
		{
			if( !message.isEmpty())
			{
				alertDialogBuilder.setMessage(message);
			}
		}
		// Back presses and outside touches do not close the dialog; only the key listener below
		// handles back.
		alertDialogBuilder.setCancelable(false);
		
		// Positive button
		if (btnPositive != null) {
			if(!btnPositive.isEmpty())
			{
				alertDialogBuilder.setPositiveButton(btnPositive, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (messageCallback != null) {
							messageCallback.handleMessage(positiveMessageId);
						}
					}
				});
			}
		}
		// Negative button
		if (btnNegative != null) {
			if(!btnNegative.isEmpty())
			{
				alertDialogBuilder.setNegativeButton(btnNegative, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Dismiss and shutdown
						alertDialog.dismiss();
						activity.finish();
					}
				});
				// Registered only together with a negative button, so without one the back key
				// leaves the dialog open.
				alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				        @Override
				        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				            if (keyCode == KeyEvent.KEYCODE_BACK) {
				                // Dismiss and shutdown
				                alertDialog.dismiss();
								activity.finish();
				                return true;
				            }
				            return false;
				        }
				    });
			}
		}

		Runnable showMessage  = new Runnable () {
			@Override
			public void run() {
				// Show the alert on the UI thread
				alertDialog = alertDialogBuilder.show();
			}
		};
		
		Handler handler = new Handler(Looper.getMainLooper());
		// Posting to the main looper lets the constructor run on any thread while the dialog is
		// still created on the UI thread.
		handler.postDelayed(showMessage, 20);		
	}
}
