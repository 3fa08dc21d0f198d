/*
 * Runs the game's main Android activity. A static initializer loads the native libraries, and it
 * records an error dialog instead of failing when the game library can't load or the CPU lacks
 * NEON. onCreate then starts the native subsystems and picks a display mode. The rest of startup
 * (onCreateImpl, onStartImpl) waits until AreRequiredPermissionsGrantedToGame reports every
 * required runtime permission granted; onResume retries it after the permission dialog returns.
 * State lives in static fields reached through the static instance reference, so the static
 * helpers need onCreate to have run first. Input, back key, audio pause and notification intents
 * go to InputMan, native methods and local broadcasts.
 */
package com.ea.gp.easportsufc2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ea.EAAudioCore.AndroidEAAudioCore;
import com.ea.EAControllerUserPairing.EAControllerUserPairingServer;
import com.ea.EAIO.EAIO;
import com.ea.EAMIO.StorageDirectory;
import com.ea.EAThread.EAThread;
import com.ea.InputMan.InputMan;
import com.ea.fuel.DeviceMetrics;
import com.ea.fuel.FuelMetrics;
import com.ea.fuel.crashlytics.CrashlyticsManager;
import com.ea.fuel.firebase.cloudmessaging.CloudMessagingComponent;
import com.ea.fuel.video.PlayerAndroid;
import com.ea.ironmonkey.GameActivity;
import com.ea.ironmonkey.components.ComponentManager;
import com.ea.ironmonkey.components.SplashScreenComponent;
import com.ea.nimble.ApplicationLifecycle;
import com.ea.rwfilesystem.rwfilesystem;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends GameActivity, whose layout, surface and immersive hooks are supplied by
 * setMainContentView, findIsisSurfaceView and enableImmersive below.
 */
public class UFCMainActivity extends GameActivity {
	
	private static final String 			LOG_TAG = "UFCMainActivity";
	private static final boolean 			verbose = false;
	/**
	 * Set in onCreate; the static helpers and dialog runnables dereference it, so none of them may
	 * run before onCreate.
	 */
	public static UFCMainActivity			instance = null;
	/**
	 * Kept so that super.onCreate and ApplicationLifecycle.onActivityCreate receive the same
	 * bundle.
	 */
	private static Bundle 					mSavedInstanceState = null;

	/**
	 * Filled from the package versionCode in onCreateImpl; stays 0 when that lookup fails.
	 */
	private static int 	    				mainVersion = 0;
	private static int 	    				patchVersion = 0;
	
        //API level of the running device
    private static int						currentApiVersion = Build.VERSION.SDK_INT;

	/**
	 * True between SuspendAudio and ResumeAudio, so the audio core is never shut down or started
	 * twice in a row.
	 */
	private static boolean 					mAudioPaused = false;
	private static long						mDownloadProgress = 0;
	private static String 					mCurrentDownloadMessage = "";
	/**
	 * Created in onCreate before any permission check; key and motion events are sent to it with
	 * index 0.
	 */
	private static InputMan 				mInputMan = null;
	private static EAControllerUserPairingServer mControllerUserPairingServer = null;
	
	/**
	 * These let onResume and onStartImpl run the deferred startup exactly once after permissions
	 * arrive; being static, they keep their value for the life of the process, across new
	 * instances of the activity.
	 */
	private static boolean 					mOnCreateImplInvoked = false;
	private static boolean 					mOnStartImplInvoked = false;

    /**
     * Action of the local broadcast that re-sends a clicked notification's extras in onNewIntent.
     */
    private static final String             NIMBLE_LOCAL_NOTIFICATION_RECEIVED = "nimble.notification.localNotificationReceived";
	/**
	 * An intent counts as a notification click only when its extras contain this key.
	 */
	private static final String             PUSH_NOTIFICATION_EXTRAS_ID = "PushNotification";
	/**
	 * Extra holding the notification id; when it is absent, onNewIntent sends "" as msg_id.
	 */
	private static final String             KEY_NOTIFICATION_ID = "pushId";

	//broadcast action to generate notification tracking tracking2 call
	private static final String				NIMBLE_NOTIFICATION_TRACKING2_LOG_EVENT = "nimble.notification.tracking2.logEvent";

	private static CrashlyticsManager		mCrashlyticsManager;

	/** JNI functions. */
	public native void InitJNIClasses();
	/**
	 * Called in onCreate before super.onCreate and before permissions are checked.
	 */
	public native void PreInitNative();
	public native void SetUserAudioOn();
	public native void SetUserAudioOff();
	public native void NativeSurfaceDestroyed();
	/**
	 * Supplies the titles and button texts of the exit dialog, looked up by key.
	 */
	public native String NativeLocalizeString(String key);
	public native boolean NativeAreWeInHomeMenu();
	/**
	 * Returns true when the native side wants the app sent to the background after handling back.
	 */
	public native boolean NativeOnBackPressedMadden();
	public native void NativeShowPromoMovieMessage();
	public native void NativeSocialDialogError(String errorDescription);
	public native void NativeSocialDialogCancelled();
	public native void NativeSocialDialogCompleted();
	public native void NativeSocialSessionStateUpdated();
	public native void PreInitialize();
	/**
	 * Return instance of this Activity
	 */
	public static UFCMainActivity GetInstance() {
		return instance;
	}


	/**
	 * Fetch the package name.  Expose it to the rest of the app
	 */
	public String GetPackageName() {
		return getPackageName();
	}

	///
	/// Dependencies
	///

	static void loadDependencies() throws Exception
	{
		// Runs before loadMainGame, which asks DeviceMetrics whether NEON is supported.
		DeviceMetrics.initCpuMetrics();

		// Load C++ shared object
		System.loadLibrary("c++_shared");
	}

	/// when this becomes true, means initialization failure is detected and we shouldn't proceed with initialization
	/// this can be used for not only CPU issues but other failure cases, if needed.
	protected boolean initToShowAnErrorOnly() {
		// True once ShowInitErrorDialog has stored a runnable; onCreateImpl then shows the dialog
		// instead of starting the game, and onResume and onStartImpl skip their
		// ApplicationLifecycle calls.
		return (initErrorRunable != null) ? true : false;
	}

	/// show init-error dialog and quitting the app (or Java VM) when the dialog is dismissed
    private static Runnable initErrorRunable = null;
	/**
	 * Only builds the runnable, because it can be called from the static initializer when no
	 * activity exists yet; onCreateImpl later posts it to the UI thread. The first call wins, so
	 * its title and message are the ones shown.
	 */
	static void ShowInitErrorDialog(int titleResourceId, int messageLocResourceId) {
		if (initErrorRunable != null) return; /// already specified (initialized not-in-UI-thread and this time finalized-in-UI-thread)
		initErrorRunable = new Runnable() {
			/// Posted to the UI thread once the activity exists
			public void run() {
				// instance is read when the runnable runs, not when it is built, which is after
				// onCreate has set it.
				Resources res = instance.getResources();
				AlertDialog.Builder builder = new AlertDialog.Builder(instance, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
				// Not cancelable, so the exit button is the only way to close it.
				builder.setCancelable(false);
				builder.setTitle(res.getString(titleResourceId));
				builder.setMessage(res.getString(messageLocResourceId));
				builder.setPositiveButton(res.getString(R.string.init_error_msgbox_exit_btn), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// Kills the process, so the game cannot go on past a failed
						// initialization.
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
				AlertDialog dialog = builder.create();
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				dialog.show();
			}
		};
	}

	///
	/// Main game specific
	///

	static {
		// Runs once when the class loads, before any instance exists. Exceptions and
		// UnsatisfiedLinkError are only printed, so the class still loads; a later failing step
		// skips the component registrations below it.
		try {
			loadDependencies();
			loadMainGame();
			// Registers the splash and cloud messaging components with ComponentManager.
			SplashScreenComponent.SetSplashID(R.drawable.splash);
			ComponentManager.getInstance().add(SplashScreenComponent.GetInstance());
			ComponentManager.getInstance().add(CloudMessagingComponent.getInstance());
		} catch (Exception | UnsatisfiedLinkError e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Missing NEON and a failed library load both end in ShowInitErrorDialog with different
	 * strings, rather than in an exception.
	 */
	static void loadMainGame() throws Exception
	{
		if (DeviceMetrics.isNeonSupported()) {
			try {
				System.loadLibrary("UFCMobileNeon");
			}
			catch (UnsatisfiedLinkError ex) {
				ShowInitErrorDialog(R.string.jni_lib_load_error_title, R.string.jni_lib_load_error_message);
			}
		} else {
			ShowInitErrorDialog(R.string.neon_support_error_title, R.string.neon_support_error_message);
		}
	}

	/** Social dialog callbacks, forwarded to native code */
	public void onSocialDialogError(String errorDescription) {
		// These four methods pass social dialog results on to their native counterparts unchanged.
		NativeSocialDialogError(errorDescription);
	}
	public void onSocialDialogCancelled() {
		NativeSocialDialogCancelled();
	}
	public void onSocialDialogCompleted() {
		NativeSocialDialogCompleted();
	}
	public void onSessionStateUpdated() {
		NativeSocialSessionStateUpdated();
	}

	@Override
	public boolean enableImmersive() {
		return true;
	}

	@Override
	protected void setMainContentView(){
		// The layout supplies the surfaceview and mainlayout ids used by findIsisSurfaceView and
		// onCreateImpl.
		setContentView(R.layout.main);
	}

	@Override
	protected SurfaceView findIsisSurfaceView() {
		return (SurfaceView)findViewById(R.id.surfaceview);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "UFCMainActivity::onCreate");
		instance = this;	/// NOTE: it's now here, where we have full access to android APIs
		mSavedInstanceState = savedInstanceState;

		EAThread.Init();

		// Started whatever the permission state; onDestroy shuts each of these down
		// unconditionally, FuelMetrics last.
		FuelMetrics.Startup(this);
		EAIO.Startup(this);
		StorageDirectory.Startup(this);
		rwfilesystem.Startup(this);
		mControllerUserPairingServer = new EAControllerUserPairingServer(this);
		mControllerUserPairingServer.Startup();
		mInputMan = new InputMan();

		/// ---
		PreInitNative(); /// Tell main game code to get ready -- in the native side!
		/// ---
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Display modes need API 23; every supported mode and the current one are logged.
			Display display = getWindowManager().getDefaultDisplay();
			Display.Mode[] modes = display.getSupportedModes();
			if (modes != null) {
				for (Display.Mode mode : modes) {
					Log.d(LOG_TAG, "Available display mode: " + mode.getModeId() + " width: "
							+ mode.getPhysicalWidth() + " height: " + mode.getPhysicalHeight() + " refresh: "
							+ mode.getRefreshRate());
				}
			}

			Display.Mode curMode = display.getMode();
			if (curMode != null) {
				Log.d(LOG_TAG, "Current display mode: " + curMode.getModeId() + " width: "
						+ curMode.getPhysicalWidth() + " height: " + curMode.getPhysicalHeight() + " refresh: "
						+ curMode.getRefreshRate());
			}

			// Above 61 Hz, the loop picks a mode with the same physical width and height and a
			// rate strictly between 59 and 61 Hz. For example, at 1080x2400 and 120 Hz, a
			// 1080x2400 60 Hz mode is chosen. If several match, the last in the list wins; if none
			// match, selectedMode stays the current mode.
			if (curMode.getRefreshRate() > 61.0) {

				Log.d(LOG_TAG, "Detected high refresh- attempting to find a refresh at 60hz with same dimensions");

				Display.Mode selectedMode = display.getMode();
				if (modes != null) {
					for (Display.Mode mode : modes) {
						if ((mode.getPhysicalWidth() == curMode.getPhysicalWidth()) &&
								(mode.getPhysicalHeight() == curMode.getPhysicalHeight())) {
							if ((mode.getRefreshRate() < 61.0) && (mode.getRefreshRate() > 59.0)) {
								selectedMode = mode;
								Log.d(LOG_TAG, "Found display mode: " + selectedMode.getModeId() + " width: "
										+ selectedMode.getPhysicalWidth() + " height: "
										+ selectedMode.getPhysicalHeight() + " refresh: "
										+ selectedMode.getRefreshRate());
							}
						}
					}
				}

				getWindow().getAttributes().preferredDisplayModeId = selectedMode.getModeId();
			}
		}
		// Runs after instance is set, PreInitNative has run and the display mode is chosen.
		super.onCreate(mSavedInstanceState);
		// PreInitialize and the lifecycle create notice run whether or not permissions are
		// granted.
		PreInitialize();
		ApplicationLifecycle.onActivityCreate(mSavedInstanceState, this);

		/// --- Now Game Initialization Begins --- (deferred until the required permissions are granted)
		if (AreRequiredPermissionsGrantedToGame()) {
			// When this is false, the permission check has already opened the system dialog or the
			// rationale activity, and onResume calls onCreateImpl once the answer makes it true.
			onCreateImpl();
		}

		// Init Google Play services
		UFCGooglePlayServices.getInstance().Init(this);
		super.initalise();
	}

	/**
	 * The flag is set first, so an exception below does not cause a retry. With an init error
	 * pending, it only posts the error dialog and returns, leaving audio, JNI classes and the
	 * video player unstarted.
	 */
	private void onCreateImpl() {
		mOnCreateImplInvoked = true;
		try {
			if (initErrorRunable != null) {
				runOnUiThread(initErrorRunable); /// initToShowAnErrorOnly should be true
				return;
			}

			//Crashlytics
			mCrashlyticsManager = CrashlyticsManager.getInstance(this);
			Log.d(LOG_TAG, "onCreate2...");

			mainVersion = getVersion();
			Log.d(LOG_TAG, "onCreate3...");

			Log.d(LOG_TAG, "onCreate5...");

			// Started with the two-channel constant; SuspendAudio and ResumeAudio later stop and
			// restart it with the same count.
			AndroidEAAudioCore.Startup( instance, UFCMainActivity.channels );

			Log.d(LOG_TAG, "onCreate6...");
			mAudioPaused = false;
			Log.d(LOG_TAG, "onCreate7...");

			Log.d(LOG_TAG, "pre InitJNIClasses...");
			InitJNIClasses();

			printDeviceMetrics();

			// Tells native code whether other music is playing.
			initializeApp();

			RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.mainlayout);
			// The video player is attached to the mainlayout RelativeLayout from the content view.
			PlayerAndroid.Startup(this, mainLayout);
		} catch (Exception me) {
			// Whichever step throws, the error is only logged and the remaining steps of the try
			// are skipped.
			Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
			Log.e(LOG_TAG, me.getMessage());
			me.printStackTrace();
		}
	}

	/**
	 * Empty hook that subclasses can override; it is called after InitJNIClasses.
	 */
	protected void printDeviceMetrics() { }

	private static final int channels = 2;


	/**
	 * Returns the package versionCode, or 0 when the package lookup fails.
	 */
	private int getVersion(){
		int version = 0;
		try {
			PackageInfo packageInfo = getPackageManager()
					.getPackageInfo(getPackageName(), 0);
			version = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return version;
	}

	/**
	 * Exceptions from CheckUserAudio are printed, not propagated, so onCreateImpl goes on to start
	 * the player.
	 */
	protected void initializeApp(){
		try{
			CheckUserAudio();
		} catch (Exception e){
			System.out.println("Exception: " + e.toString());
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(LOG_TAG, "UFCMainActivity::onDestroy");

		// These were started only once permissions were granted. The five shut down below are
		// started unconditionally in onCreate, so they always shut down.
		if(AreRequiredPermissionsGrantedToGame())
		{
			AndroidEAAudioCore.Shutdown();

			ApplicationLifecycle.onActivityDestroy(this);
		}

		rwfilesystem.Shutdown();
		mControllerUserPairingServer.Shutdown();
		StorageDirectory.Shutdown();
		EAIO.Shutdown();
		FuelMetrics.Shutdown();

		super.onDestroy();
	}

 	@Override
	protected void onPause()
	{
		Log.d(LOG_TAG, "UFCMainActivity::onPause");

 		// Forwarded whatever the permission state, unlike onStop and onRestart.
 		ApplicationLifecycle.onActivityPause(this);

 		super.onPause();
	}
 	
 	/**
 	 * Logs each descendant view and its size, depth first. The cast requires v to be a ViewGroup;
 	 * a plain View throws ClassCastException.
 	 */
 	private void show_children(View v) {
 		ViewGroup viewgroup = (ViewGroup)v; 		
 		Log.d(LOG_TAG, "UFCMainActivity::enter show_children " + v.toString());
         for (int i = 0; i < viewgroup.getChildCount(); i++) {
             View v1 = viewgroup.getChildAt(i);
             Log.d(LOG_TAG, v1.toString());
             Log.d(LOG_TAG, v1.getWidth() + " " + v1.getHeight());
             if (v1 instanceof ViewGroup) {
            	 show_children(v1);
             }
         }
         Log.d(LOG_TAG, "UFCMainActivity::exit show_children " + v.toString());
 	}
 	
  	@Override
  	protected void onResume()
  	{
  		Log.d(LOG_TAG, "UFCMainActivity::onResume");
  		// Checking here picks up the answer after the permission dialog or the rationale activity
  		// returns. The deferred create half then runs before the start half.
  		if(AreRequiredPermissionsGrantedToGame()) {
  			if (!mOnCreateImplInvoked) onCreateImpl();
  			if (!mOnStartImplInvoked) onStartImpl();
  		}
		super.onResume();
		// Resume is not reported to ApplicationLifecycle while an init error is pending.
		if (!initToShowAnErrorOnly()) {
			ApplicationLifecycle.onActivityResume(this);
		}
	}
  	
	@Override
	protected void onStart()
	{
		Log.d(LOG_TAG, "UFCMainActivity::onStart...");
		super.onStart();

		// On a first launch without permissions this is false, and onStartImpl waits for onResume.
		if(AreRequiredPermissionsGrantedToGame()) {
			onStartImpl();
		}
	}

	private void onStartImpl() {
		mOnStartImplInvoked = true;
		// Makes sure the create half has run before the start half, whichever caller gets here
		// first.
		if (!mOnCreateImplInvoked) onCreateImpl();
		if (!initToShowAnErrorOnly()) {
			ApplicationLifecycle.onActivityStart(this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		Log.d(LOG_TAG, "UFCMainActivity::onNewIntent");

		super.onNewIntent(intent);
        ApplicationLifecycle.onNewIntent(intent, this);

        // Re-broadcast clicked push notifications and log the click for tracking
        if (intent != null) {
            Bundle bundle = intent.getExtras();
			// The whole extras bundle is re-broadcast locally under the notification action. A
			// second broadcast then carries a click record for tracking.
			if(bundle != null && bundle.containsKey(PUSH_NOTIFICATION_EXTRAS_ID)){
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
                Intent Ibundle = new Intent(NIMBLE_LOCAL_NOTIFICATION_RECEIVED).replaceExtras(bundle);
                localBroadcastManager.sendBroadcast(Ibundle);

				// The core map holds the single pair "en" to "message" and is stored in the bundle
				// as a Serializable.
				HashMap<String,String> core = new HashMap<>();
				core.put("en","message");

				Bundle notificationClick = new Bundle();
				notificationClick.putSerializable("core", core);
				String lnId = bundle.getString(KEY_NOTIFICATION_ID,"");
				notificationClick.putString("msg_id",lnId);
				notificationClick.putString("type", "pn");
				// service "local", status "click" and type and format "pn" tag the tracking event.
				notificationClick.putString("service", "local");
				notificationClick.putString("status", "click");
				notificationClick.putString("format", "pn");

				Intent localNotificationBundle = new Intent();
				localNotificationBundle.setAction(NIMBLE_NOTIFICATION_TRACKING2_LOG_EVENT);
				localNotificationBundle.putExtras(notificationClick);

				localBroadcastManager.sendBroadcast(localNotificationBundle);
            }
        }
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if(AreRequiredPermissionsGrantedToGame())
			ApplicationLifecycle.onActivityRestoreInstanceState(savedInstanceState, this);
	}
	
	@Override
	protected void onRestart()
	{
		Log.d(LOG_TAG, "UFCMainActivity::onRestart");

		super.onRestart();

		if(AreRequiredPermissionsGrantedToGame())
			ApplicationLifecycle.onActivityRestart(this);
	}
	
	@Override
	public void onStop()
	{
		Log.d(LOG_TAG, "UFCMainActivity::onStop");

		if(AreRequiredPermissionsGrantedToGame())
			ApplicationLifecycle.onActivityStop(this);

		super.onStop();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// Forwarded after super, whatever the permission state.
		ApplicationLifecycle.onActivitySaveInstanceState(outState, this);
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Without permissions, the result stops here after super, so neither ApplicationLifecycle
		// nor the Play services wrapper sees it.
		if(!AreRequiredPermissionsGrantedToGame())
			return;

		ApplicationLifecycle.onActivityResult (requestCode, resultCode, data, this);
		
		UFCGooglePlayServices.getInstance().onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){

		// set systemUI visibility
		if((currentApiVersion >= 19) && hasFocus) {
			// The immersive flags are reapplied on every focus gain on API 19 and up.
			getWindow().getDecorView().setSystemUiVisibility(VIEW_FLAGS);
		}

		super.onWindowFocusChanged(hasFocus);
		ApplicationLifecycle.onActivityWindowFocusChanged(hasFocus, this);
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder){

		Log.v("osiris-android", "UFCMainActivity::surfaceDestroyed");
		// Native code is told before super.surfaceDestroyed runs.
		NativeSurfaceDestroyed();
		Log.i("osiris-android", "UFCMainActivity::surfaceDestroyed finished");
		super.surfaceDestroyed(holder);

	}
	
    @Override
    public boolean onKeyDown ( int keyCode, KeyEvent event )
    {
		// Without permissions, key-downs are consumed: returning true stops default handling and
		// InputMan never sees them. Key-ups are still dispatched, because onKeyUp has no such
		// check.
		if(!AreRequiredPermissionsGrantedToGame())
			return true;

		mInputMan.dispatchKeyEvent(0, event);

        // Build.VERSION.SDK is the API level as a string. Below ECLAIR (API 5), back is turned
        // into onBackPressed here. On later levels, super handles the key and the framework calls
        // onBackPressed itself.
        if ((Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR) && (keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            onBackPressed();
            return true;
        } else			
        	return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){

		mInputMan.dispatchKeyEvent(0, event);

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent motionEvent){

		mInputMan.dispatchGenericMotionEvent(0, motionEvent);

		return super.onGenericMotionEvent(motionEvent);
	}

	@Override
	public void onBackPressed()
	{
		// While permissions are missing, back does nothing.
		if(!AreRequiredPermissionsGrantedToGame())
			return;

		// At the top menu, back moves the task to the background without finishing the activity.
		// Elsewhere, native code handles back and returns true only when it also wants the app
		// backgrounded.
		if(NativeAreWeInHomeMenu()) {
		    /* Native returned true so we know we're at the top level menu. Send the game to the background */
			instance.moveTaskToBack(true);
		} else
		{
			if(NativeOnBackPressedMadden())
			{
			    instance.moveTaskToBack(true);
			}

		}
	}


    /**
     * Non-null while the exit dialog is up, which blocks a second one. Cancel resets it; confirm
     * leaves it set as the activity finishes.
     */
    private static Runnable initExitRunable = null;
	private void ShowConfirmExitDialog(){
		if (initExitRunable != null) return; /// already shown
		initExitRunable = new Runnable() {
			public void run() {
				Resources res = instance.getResources();
				AlertDialog.Builder builder = new AlertDialog.Builder(instance, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
				builder.setCancelable(false);
				builder.setTitle(NativeLocalizeString("OS_Confirm_Exit_App_Title"));
				builder.setMessage(NativeLocalizeString("OS_Confirm_Exit_App_Message"));
				builder.setNegativeButton(NativeLocalizeString("OS_Confirm_Exit_App_Cancel"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						initExitRunable = null;
					}
				});
				builder.setPositiveButton(NativeLocalizeString("OS_Confirm_Exit_App_Confirm"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// On API 21 and up, finishAndRemoveTask also removes the task from
						// recents; older levels only finish.
						if(currentApiVersion >= 21)
							instance.finishAndRemoveTask();
						else
							instance.finish();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				dialog.show();
			}
		};
		runOnUiThread(initExitRunable);
	}

	@Override
	@Deprecated
	public Object onRetainNonConfigurationInstance ()
	{
		// Always returns null, so nothing is retained across a configuration change;
		// ApplicationLifecycle is told only when permissions are granted.
		if(AreRequiredPermissionsGrantedToGame())
			ApplicationLifecycle.onActivityRetainNonConfigurationInstance();
		return null;
	} 
	
	public static void HideSplashScreen() 
	{
		if(!AreRequiredPermissionsGrantedToGame())
			return;

	}

	/*
	 *  Hide Android Navigation bar for API >= 19.
	 */
	private final int VIEW_FLAGS =
			View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	/**
	 * The flag change is posted to the UI thread, and VIEW_FLAGS is read through instance because
	 * the field is not static.
	 */
	public static void HideSystemNavigation() {
		if(currentApiVersion >= 19) {
			Runnable uiThreadRunnable = new Runnable() {
				public void run() {
					instance.getWindow().getDecorView().setSystemUiVisibility(instance.VIEW_FLAGS);
				}
			};
			instance.runOnUiThread(uiThreadRunnable);
		}
	}
	
	private void CheckUserAudio()
	{
		if(!AreRequiredPermissionsGrantedToGame())
			return;

        // isMusicActive reports whether any music stream is playing; native code gets
        // SetUserAudioOn when one is and SetUserAudioOff otherwise.
        AudioManager audioInstance = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                if (audioInstance.isMusicActive())
                {
                    SetUserAudioOn();
                }
                else
                {
                    SetUserAudioOff();
                }
	}

	public void SuspendAudio()
	{
		if(!AreRequiredPermissionsGrantedToGame())
			return;

		
		// Repeated SuspendAudio calls shut the audio core down only once.
		if (!mAudioPaused)
		{
			AndroidEAAudioCore.Shutdown();
			mAudioPaused = true;
		}
	}

	public void ResumeAudio()
	{
		if(!AreRequiredPermissionsGrantedToGame())
			return;

		// Checks for other music again before restarting the audio core with the same channel
		// count.
		if (mAudioPaused)
		{
			CheckUserAudio();
			AndroidEAAudioCore.Startup(instance, UFCMainActivity.channels);
			mAudioPaused = false;
		}
	}


	/**
	 * Acts only on API 33 and up, where POST_NOTIFICATIONS is a runtime permission. It asks only
	 * when the permission is not yet granted, using request code 101, and
	 * onRequestPermissionsResult just logs the answer.
	 */
	public static void RequestPushNotificationPermission(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PackageManager pm = instance.getPackageManager();
            String packageName = instance.getPackageName();
            String androidPushNotePermissionName = "android.permission.POST_NOTIFICATIONS";

            int hasPushNotePerm = pm.checkPermission(androidPushNotePermissionName, packageName);
            if(hasPushNotePerm != PackageManager.PERMISSION_GRANTED){

                List<String> pushNotePermissionList = new ArrayList<String>();
                pushNotePermissionList.add(androidPushNotePermissionName);

                ActivityCompat.requestPermissions(instance, pushNotePermissionList.toArray(new String[pushNotePermissionList.size()]), GAME_REQUEST_PUSH_NOTE_PERMISSION);
            }
        }
    }

	private static final int GAME_REQUEST_REQUIRED_PERMISSIONS = 100;
    private static final int GAME_REQUEST_PUSH_NOTE_PERMISSION = 101;
	/**
	 * mPermissionsGranted caches the last result. The dismissed flags are true when no dialog is
	 * pending, so the next check may prompt. The first-time flag picks the system dialog on the
	 * first pass and the rationale activity after it.
	 */
	private static boolean mPermissionsGranted = false;
	private static boolean mHasUserDismissedPermissionsDialog = true;
	private static boolean mHasUserDismissedPermissionsRationaleDialog = true;
	private static boolean mIsFirstTimeThroughPermissionsFlow = true;
	/**
	 * Maps each permission name to its last known check result; UpdatePermissionsToRequest and
	 * dialog answers both overwrite entries, and none are removed.
	 */
	private static Map<String,Integer> mRequiredPermissions =  new HashMap<String,Integer>();			//K, V => Perm, IntResult
	/**
	 * Rebuilt on every UpdatePermissionsToRequest call and holds only the permissions not
	 * currently granted.
	 */
	private static List<String> 	   mPermissionsToRequest;

	/**
	 * Calls a public static method by reflection; any failure (missing class or method, or an
	 * exception inside the call) is logged and ignored.
	 */
	private void CallMethod(String className, String methodName, Class<?>[] paramItems, Object[] paramValues){
		try{
			Class<?> c = Class.forName(className);
			Method method = c.getMethod(methodName,paramItems);
			method.invoke(null,paramValues);
		} catch(Exception e) {
			Log.e(LOG_TAG, "UFCMainActivity" + className + " is unavailable");
		}
	}

	/**
	 * Checks every permission the manifest requests, except the four below, and records each
	 * result. If the package lookup fails, the list stays empty, and the caller then treats all
	 * permissions as granted.
	 */
	private static void UpdatePermissionsToRequest(){

		PackageManager pm = instance.getPackageManager();
		String packageName = instance.getPackageName();

		mPermissionsToRequest = new ArrayList<String>();

		try {
			PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
			if (pi.requestedPermissions != null) {
				for(String perm: pi.requestedPermissions){
					// These permissions are not part of the required startup set
					if(perm.equals("android.permission.POST_NOTIFICATIONS")									//NOTE: requested separately by RequestPushNotificationPermission
                            ||perm.equals("com.google.android.gms.permission.AD_ID")
                            ||perm.equals("com.applovin.array.apphub.permission.BIND_APPHUB_SERVICE")
                        	||perm.equals("com.singular.preinstall.READ_PERMISSION_SINGULAR")){
						continue;
					}
					int result         = pm.checkPermission(perm, packageName);
					mRequiredPermissions.put(perm, result);
					if( result != PackageManager.PERMISSION_GRANTED){
						mPermissionsToRequest.add(perm);
					}
				}
			}
		}catch(PackageManager.NameNotFoundException e){

		}
	}

	/**
	 * Below API 23 this always returns true. On API 23 and up, while a system dialog is pending,
	 * it returns the cached result without checking again.
	 */
	public static boolean AreRequiredPermissionsGrantedToGame(){

		//permission model helper function
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Marshmallow specific code

            /**
             * Permissions are only re-checked once the previous permissions
             * dialog has been dismissed; the result is then updated by
             * onRequestPermissionsResult.
             */
            if (mHasUserDismissedPermissionsDialog) {

                // Get list of runtime permissions that the app wants/needs
                UpdatePermissionsToRequest();

                // Do we have any runtime permissions to check?
                if (mPermissionsToRequest.size() > 0) { // One or more runtime permission missing

                    // Only the first pass through this loop can act, because each branch clears
                    // one of the two flags tested here. Each call therefore opens at most one
                    // system dialog, which asks for the whole list, or one rationale activity.
                    for(String permission : mPermissionsToRequest) {
                        if (mHasUserDismissedPermissionsDialog && mHasUserDismissedPermissionsRationaleDialog) {
                            if (mIsFirstTimeThroughPermissionsFlow) {
                                Log.d(LOG_TAG, "AreRequiredPermissionsGrantedToGames: ActivityCompat");

                                // Show permissions dialog box that prompts the user to grant them (nag mode)
                                // Results are returned by onRequestPermissionsResult
                                mHasUserDismissedPermissionsDialog = false;
                                ActivityCompat.requestPermissions(instance, mPermissionsToRequest.toArray(new String[mPermissionsToRequest.size()]), GAME_REQUEST_REQUIRED_PERMISSIONS);
                            } else {
                                Log.d(LOG_TAG, "AreRequiredPermissionsGrantedToGames: PermissionsRationaleDialogBoxActivity");

                                // Denied permission (or dismissed dialog), so try to explain to the user why the permission is important for the game (rationale pop up)
                                mHasUserDismissedPermissionsRationaleDialog = false;
                                Intent intent = new Intent(instance, PermissionsRationaleDialogBoxActivity.class);
                                instance.startActivity(intent);
                            }
                        }
                    }

                    // Once the first pass is over, later checks with permissions still missing
                    // open the rationale activity instead of the system dialog.
                    mIsFirstTimeThroughPermissionsFlow = false;
                } else {
                    // All required permissions have been granted
                    mPermissionsGranted = true;
                }
            }

		} else { //Older than Marshmallow (Android API 23)

			//permissions are granted at install time based on manifest file
			mPermissionsGranted = true;

		}

        Log.d(LOG_TAG, "AreRequiredPermissionsGrantedToGames: " + mPermissionsGranted);
		// This method only ever sets the cached result to true; it is set back to false only by
		// onRequestPermissionsResult.
		return mPermissionsGranted;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissionNames, int[] grantedValues){
		// Answers are merged into the map, and the result is true only when every recorded
		// permission is granted. For example, one permission granted and another denied gives
		// false. The dismissed flag is then set so the next check reads the permission state
		// again.
		if(requestCode == GAME_REQUEST_REQUIRED_PERMISSIONS){
			for(int i = 0; i < permissionNames.length; i++){
				mRequiredPermissions.put(permissionNames[i],grantedValues[i]);
			}

			mPermissionsGranted = true;
			for(String key: mRequiredPermissions.keySet()){
				if(mRequiredPermissions.get(key) != PackageManager.PERMISSION_GRANTED){
					mPermissionsGranted = false;
					break;
				}
			}
			mHasUserDismissedPermissionsDialog = true;
			Log.d(LOG_TAG, "onRequestPermissionsResult: " + mPermissionsGranted);
		} else if (requestCode == GAME_REQUEST_PUSH_NOTE_PERMISSION) {
            // The push permission answer is only logged; no other state changes.
            String permissionResult = "false";
            // Results are empty when the request was interrupted
            if(grantedValues.length > 0 && grantedValues[0] == PackageManager.PERMISSION_GRANTED){
                permissionResult = "true";
            }
            Log.d(LOG_TAG, "onRequestPermissionsResult - push notifications allowed?: " + permissionResult);
        }
	}

}
