/*
 * Wraps a cancelable Android dialog that holds a wrap-content ProgressBar and is shown while
 * something loads. initialize gets the current Activity through the supplied getter and builds the
 * dialog on it. show asks the getter again and rebuilds the dialog when a different Activity comes
 * back, so the dialog sits on the Activity that is current. show and isShowing do nothing until
 * initialize has run once.
 */
package csdk.gluads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import csdk.gluads.util.Common;

import java.util.concurrent.Callable;

public class LoadingScreen  {

    private Context mCurrentContext;
    private CustomProgressBar mLoadingScreen;
    private boolean mInitialized = false;
    private Callable<Activity> mActivityGetter;

    public LoadingScreen() {
    }

    public void initialize(Callable<Activity> activityGetter){
        mActivityGetter = activityGetter;
        // This context is kept so that show can compare it by identity with the getter's later
        // result and detect an Activity change.
        mCurrentContext = Common.call(activityGetter);
        mLoadingScreen = new CustomProgressBar(mCurrentContext);
        mLoadingScreen.setCancelable(true);
        // The listener is empty, so a cancel only closes the dialog and triggers nothing else.
        mLoadingScreen.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        mLoadingScreen.addContentView(
                new ProgressBar(mCurrentContext),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        );
        mInitialized = true;
    }

    public boolean isInitialized() { return mInitialized; }

    public void show() {
        // Skips when initialize has not run, because mLoadingScreen would still be null, and when
        // the dialog is already visible.
        if (mInitialized && !isShowing()){
            Context currentContext = Common.call(mActivityGetter);
            // Rebuild the dialog when the activity has changed since the last initialization
            if (currentContext != mCurrentContext){
                initialize(mActivityGetter);
            }

            mLoadingScreen.show();
        }
    }

    /**
     * mInitialized is checked first, so calling this before initialize never touches the null
     * dialog.
     */
    public boolean isShowing() { return mInitialized && mLoadingScreen.isShowing(); }

    public void dismiss() {
        if (isShowing()) mLoadingScreen.dismiss();
    }

    private class CustomProgressBar extends Dialog {

        CustomProgressBar(Context context) {
            super(context, R.style.CustomProgressBar);
        }
    }
}
