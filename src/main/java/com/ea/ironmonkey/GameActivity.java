/*
 * Runs a native game engine inside an Android activity. Lifecycle, surface, touch, key and
 * controller events are forwarded to native methods, and the ComponentManager components receive
 * most lifecycle calls before the native side does. onCreate builds the surface view and starts
 * two threads. A pump thread releases a permit on m_EnableRender once per chosen vsync, or every
 * 33 ms on old API levels. A main thread waits on that permit and calls nativeOnRunLoopTick only
 * while the surface is valid and m_RunLoopLifecycle is Running, so m_Lifecycle,
 * m_RunLoopLifecycle, m_SurfaceViewValid and needToDeactivate are shared across the UI thread and
 * both threads. The public helpers also return device, battery, storage and package data, request
 * permissions and show dialogs that block the caller until answered.
 */
package com.ea.ironmonkey;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.ea.ironmonkey.components.AudioComponent;
import com.ea.ironmonkey.components.ComponentManager;
import com.ea.ironmonkey.components.PushnoteComponent;
import com.ea.ironmonkey.components.ScreenOrientationComponent;
import com.ea.ironmonkey.components.SensorsComponent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * This is the primary interface to the Android Platform.  If you use this
 * or derive from this base class, it will manage threads, timers, input and more.
 */
public class GameActivity extends Activity implements SurfaceHolder.Callback, View.OnTouchListener, ActivityCompat.OnRequestPermissionsResultCallback  {

	public static final String TAG = "osiris-android";

	static {
		// Runs once when the class loads, so the four components are registered with the
		// ComponentManager before any activity instance exists and can receive every lifecycle
		// call forwarded below; rotation lock is switched on before the orientation component is
		// added.
		ScreenOrientationComponent.setEnableRotationLock(true);
		ComponentManager.getInstance().add(ScreenOrientationComponent.GetInstance());
		ComponentManager.getInstance().add(PushnoteComponent.GetInstance());
		ComponentManager.getInstance().add(SensorsComponent.GetInstance());
		ComponentManager.getInstance().add(AudioComponent.GetInstance());
	}

	/**
	 * Assigned in onCreate; GetActivity, GetInstance and the static helpers that go through
	 * GetInstance (device ID, version name and code) need onCreate to have run first.
	 */
	private static GameActivity m_Self;

	/**
	 * The monitor object that showMessageWithOptionalTextField is waiting on; onPause notifies it
	 * so the blocked thread is released, and each dialog button handler clears it after notifying.
	 */
	private static Runnable mAlertDialogRunnable = null;
	private AlertDialog	m_ActiveDialog;

	/**
	 * Text last entered in a prompt dialog; the button handlers write it only when a text field
	 * was shown, and callers read it back through GetTextPrompt after ShowTextPrompt returns.
	 */
	private String m_TextPrompt;

	/**
	 * States in increasing order, because the guards in onCreate, onStart, onStop and onDestroy
	 * compare with >= and <; each value is also the index of its name in s_LifecycleNames.
	 */
	private static int	Lifecycle_None       = 0;
	private static int	Lifecycle_Created    = 1;
	private static int	Lifecycle_Started    = 2;
	private static int	Lifecycle_Running    = 3;
	private static int	Lifecycle_Stopped    = 4;
	private static int	Lifecycle_Destroyed  = 5;
	private static String [] s_LifecycleNames = {"Lifecycle_None", "Lifecycle_Created", "Lifecycle_Started", "Lifecycle_Running", "Lifecycle_Stopped", "Lifecycle_Destroyed"};
	/**
	 * Written on the UI thread and read by the main and pump threads, hence volatile; reaching
	 * Destroyed ends the main thread's loop and makes the pump thread quit its Looper.
	 */
	private volatile int		m_Lifecycle = Lifecycle_None;

	/**
	 * Entries are created lazily on the first button or motion event from a device and are not
	 * removed in this class.
	 */
	private Map<Integer, GameController>	m_GameControllers; 	/// Map between Android device IDs and their game controllers
	/**
	 * Last cutout delivered by the insets listener; stays null below API 28 or when the display
	 * reports no cutout.
	 */
	private DisplayCutout                   m_displayCutout = null;
	/**
	 * Window focus as last reported; the system UI listener re-hides the bars only while this is
	 * true.
	 */
	private boolean m_HasFocus = false;
	/**
	 * getExternalStorageState returns the position of the matching entry, so the order of this
	 * array defines the numbers callers receive; a mounted volume, for example, returns 3.
	 */
	private static String [] s_ExternalStorageStateNames = new String [] {
		Environment.MEDIA_BAD_REMOVAL,
		Environment.MEDIA_CHECKING,
		Environment.MEDIA_EJECTING,
		Environment.MEDIA_MOUNTED,
		Environment.MEDIA_MOUNTED_READ_ONLY,
		Environment.MEDIA_NOFS,
		Environment.MEDIA_REMOVED,
		Environment.MEDIA_SHARED,
		Environment.MEDIA_UNKNOWN,
		Environment.MEDIA_UNMOUNTABLE,
		Environment.MEDIA_UNMOUNTED,
	};

	/**
	 * Used only below API 16, where it posts the 33 ms timer on the pump thread's Looper.
	 */
	Handler      m_Handler;
	/**
	 * Obtained on the pump thread after Looper.prepare, so its frame callbacks run on that thread.
	 */
	Choreographer        m_Choreographer;
	Choreographer.FrameCallback m_FrameCallback;
	/**
	 * Vsync phase that the frame callback toggles between 0 and 1, so without unlimited frame rate
	 * only every second vsync releases a render permit.
	 */
	int                  m_Interval;
	private IsisSurfaceView m_SurfaceView = null;
	/**
	 * Set true in surfaceCreated after native code has the surface; the run loop ticks only while
	 * it is true, and onPause and onStop skip native notification while it is false.
	 */
	private boolean m_SurfaceViewValid = false;
	/**
	 * When true, onTouch also sends the move samples batched since the last event; it is false
	 * here, so only the latest sample per pointer goes to native code.
	 */
	private boolean m_EnableHistoricalEvents = false;
	/**
	 * Runs the game loop that waits on m_EnableRender and calls nativeOnRunLoopTick.
	 */
	Thread m_MainThread;
	/**
	 * Owns the Looper that produces frame signals; onDestroy joins it.
	 */
	private Thread m_PumpThread;
	/**
	 * Starts with zero permits; each frame signal drains it and then releases one, so at most one
	 * tick is pending and the drained count is reported as missed vsyncs.
	 */
	Semaphore m_EnableRender;

	/**
	 * Index of the chosen dialog option, or -1 while unanswered or after onPause dismissed the
	 * dialog.
	 */
	private int 				m_DialogButton;
	/**
	 * Run-loop state read by the main thread: Running allows ticks, while onPause,
	 * surfaceDestroyed and DispatchRunLoopStop set Stopped so ticking halts even when m_Lifecycle
	 * has not changed.
	 */
	private int                 m_RunLoopLifecycle = Lifecycle_None;

	public GameActivity()
	{
		m_Lifecycle 	 = Lifecycle_None;
		m_GameControllers = new HashMap<Integer, GameController>();
	}
	/**
	 * When true, every vsync releases a render permit instead of every second one.
	 */
	private boolean m_FrameRateUnlimited	= false;

	/**
	 * Clears the request set by onPause or onStop; until this is called the main thread issues an
	 * extra tick on each loop pass while the surface is valid and the loop has ticked before.
	 */
	public void SetAppDeactivated() {
		needToDeactivate = false;
	}

	/**
	 * Set by onPause and onStop once a surface exists; while true the main thread keeps ticking
	 * native code although m_RunLoopLifecycle is Stopped, so native code can finish deactivating.
	 */
	private boolean needToDeactivate = false;

	/**
	 * Prints current stack to debug log
	 */
	public static void dumpStack() {
		// The captured array starts with the getStackTrace and dumpStack frames themselves,
		// followed by the callers; each is logged at verbose level.
		StackTraceElement[] elem = Thread.currentThread().getStackTrace();

		for ( int i=0; i < elem.length; i++ )
			Log.v(GameActivity.TAG, elem[i].toString() );
	}

	/**
	 * @return The single instance of the game activity
	 */
	public static Activity GetActivity()
	{
		// Returns null until the first onCreate has run.
		return m_Self;
	}

	public static GameActivity GetInstance()
	{
		return m_Self;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go only to the components; native code is not told about them.
		super.onActivityResult(requestCode, resultCode, data);
		ComponentManager.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	private void SetupDisplayCutoutCallback()
	{
		// Sends insets to native code in two steps: first a symmetric left and right inset from
		// the rounded-corner radius, then, on API 28 and later, the cutout safe insets every time
		// window insets are applied. With a radius of 78 px the first call reports top 0, left 78,
		// bottom 0, right 78, matching the top, left, bottom, right argument order.
		Log.v(TAG, "GameActivity::SetupDisplayCutoutCallback");
		try {
			// Read device corner support from the system if available (aka. device have excessive radius).
			final int sysui_rounded_size = getRoundedCornerRadius();
			if (sysui_rounded_size > 0) {
				Log.v(TAG, "GameActivity    sysui_rounded_size:" + sysui_rounded_size + "px");
				nativeOnInsetsChanged(0, sysui_rounded_size, 0, sysui_rounded_size);
			}

			if (GameActivity.isAtLeastAPI(28)) {
				// Forward the safe insets reported by the display cutout to native code.
				View v = getWindow().getDecorView();
				// The listener hands the insets back unchanged, so the view hierarchy still
				// applies them; each insets pass sends fresh cutout values after the
				// rounded-corner ones.
				v.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
					@Override
					public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
						Log.v(TAG, "GameActivity    onApplyWindowInsets");
						// Null when the display has no cutout, in which case nothing is sent for
						// this pass.
						m_displayCutout = windowInsets.getDisplayCutout();
						if (m_displayCutout != null) {
							nativeOnInsetsChanged(
									m_displayCutout.getSafeInsetTop(),
									m_displayCutout.getSafeInsetLeft(),
									m_displayCutout.getSafeInsetBottom(),
									m_displayCutout.getSafeInsetRight());
							Log.v(TAG, "Safe area: left = " + Integer.toString(m_displayCutout.getSafeInsetLeft()) + " right = " + Integer.toString(m_displayCutout.getSafeInsetRight()) + " bottom = " + Integer.toString(m_displayCutout.getSafeInsetBottom()) + " top = " + Integer.toString(m_displayCutout.getSafeInsetTop()));
						}

						return windowInsets;
					}
				});
			}
		} catch (Exception e) {
			// Any exception while reading the setting or installing the listener is only printed,
			// and native code keeps whatever insets it already had.
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		// Window flags and the no-title feature are set before any content view exists, as
		// requestWindowFeature must come before content is added; components get onCreate before
		// the lifecycle guard, so they see the call even when the activity then finishes or
		// ignores it.
		Log.v(TAG, "GameActivity::onCreate");
		// Assigned before super.onCreate so the static accessors work during the rest of creation,
		// including inside components.
		m_Self = this;
		super.onCreate( savedInstanceState );

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		requestWindowFeature( Window.FEATURE_NO_TITLE );

		if (GameActivity.isAtLeastAPI(28)) {
			// Lets the layout extend into the cutout on the short edges, which is why the safe
			// insets are forwarded separately to native code.
			getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		}

		ComponentManager.getInstance().onCreate(this, savedInstanceState);

		// Make sure we dont start/create again if already destroyed.
		if( m_Lifecycle == Lifecycle_Destroyed ) {
			Log.e(TAG, "GameActivity::onCreate> calling finish() - m_Lifecycle == Lifecycle_Destroyed");
			finish();
			return;
		}
		// A second onCreate on the same instance is ignored so the surface and both threads are
		// not created twice.
		if( m_Lifecycle >= Lifecycle_Created ) {
			Log.w(TAG, "GameActivity::onCreate> ignoring - m_Lifecycle == " + s_LifecycleNames[m_Lifecycle]);
			return;
		}
		setLifecycle( Lifecycle_Created );

		// CreateSurface must come first: it sets m_SurfaceView, which the immersive re-hide posts
		// to and the layout listener measures.
		CreateSurface();
		if (enableImmersive()) {
			setupSystemUiVisibility();
		}
		setupGlobalLayoutListener();

		// Both threads start here, but neither ticks native code until the surface is valid and
		// the run-loop state is Running.
		CreatePumpThread();

		// Created rather than Running, so the main thread does not tick until onResume.
		m_RunLoopLifecycle = Lifecycle_Created;
	}

	@Override
	protected void onRestart() {
		Log.v(TAG, "GameActivity::onRestart");
		super.onRestart();

		ComponentManager.getInstance().onRestart();

		nativeOnRestart();
	}

	@Override
	protected void onStart() {
		Log.v(TAG, "GameActivity::onStart");
		super.onStart();

		ComponentManager.getInstance().onStart();

		// Ignored while already Started or Running; from Stopped the state returns to Started, so
		// a restart after onStop passes this check.
		if( m_Lifecycle >= Lifecycle_Started && m_Lifecycle < Lifecycle_Stopped ) {
			Log.w(TAG, "GameActivity::onStart> ignoring - m_Lifecycle is already " + LifecycleName(m_Lifecycle));
			return;
		}
		setLifecycle( Lifecycle_Started );

		nativeOnStart();
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "GameActivity::onResume");
		super.onResume();

		ComponentManager.getInstance().onResume();

		if( m_Lifecycle == Lifecycle_Running ) {
			Log.w(TAG, "GameActivity::onResume> ignoring - m_Lifecycle is currently " + LifecycleName(m_Lifecycle));
			return;
		}

		setLifecycle( Lifecycle_Running );
		// Lets the main thread tick on the next render permit.
		m_RunLoopLifecycle = Lifecycle_Running;
		nativeOnResume();
	}

	@Override
	protected void onPause() {
		Log.v(TAG, "GameActivity::onPause");
		super.onPause();

		// Dismissing leaves m_DialogButton at -1, and the notify below wakes the thread blocked in
		// showMessageWithOptionalTextField so it returns -1 instead of waiting through the pause.
		if( m_ActiveDialog != null ){
			Log.w(TAG, "GameActivity::onPause> m_ActiveDialog is active- dismissing it");
			m_DialogButton = -1;
			m_ActiveDialog.dismiss();
			m_ActiveDialog = null;
		}

		if (mAlertDialogRunnable != null) {
			// notify requires holding the same monitor the waiting thread synchronized on.
			synchronized (mAlertDialogRunnable) {
				mAlertDialogRunnable.notify();
			}
		}

		ComponentManager.getInstance().onPause();

		// Pause is handled only from Running, and the state goes back to Started, not Stopped.
		if( m_Lifecycle != Lifecycle_Running ) {
			Log.w(TAG, "GameActivity::onPause> ignoring - m_Lifecycle is currently " + LifecycleName(m_Lifecycle));
			return;
		}
		setLifecycle( Lifecycle_Started );
		// Stops ticking at the main thread's next check, before native code hears about the pause.
		m_RunLoopLifecycle = Lifecycle_Stopped;

		if (!m_SurfaceViewValid) {
			// Without a valid surface yet, onPause must not have any effect.
			Log.w(TAG, "GameActivity::onPause message is ignored because the surface hasn't been created yet");
			return;
		}
		needToDeactivate = true;	 // once we get the next tick, we will deactivate the app

		nativeOnPause();
	}

	@Override
	protected void onStop() {
		Log.v(TAG, "GameActivity::onStop");
		super.onStop();

		ComponentManager.getInstance().onStop();

		// Stopped and Destroyed both count as already stopped, so a repeated onStop does nothing.
		if( m_Lifecycle >= Lifecycle_Stopped ) {
			Log.w(TAG, "GameActivity::onStop> ignoring - m_Lifecycle is already " + LifecycleName(m_Lifecycle));
			return;
		}
		setLifecycle( Lifecycle_Stopped );

		if (!m_SurfaceViewValid) {
			// Without a valid surface yet, onStop must not have any effect.
			Log.w(TAG, "GameActivity::onStop message is ignored because the surface hasn't been created yet");
			return;
		}
		needToDeactivate = true;	 // once we get the next tick, we will deactivate the app.

		nativeOnStop();
	}


	@Override
	protected void onDestroy() {
		Log.v(TAG, "GameActivity::onDestroy");
		super.onDestroy();

		ComponentManager.getInstance().onDestroy();

		// Make sure we dont destroy again if already destroyed.
		if( m_Lifecycle >= Lifecycle_Destroyed ) {
			Log.w(TAG, "GameActivity::onDestroy> ignoring - m_Lifecycle is already " + LifecycleName(m_Lifecycle));
			return;
		}
		// Setting Destroyed first makes the main thread leave its loop and the pump thread's next
		// callback quit its Looper, which is what lets the join below return.
		setLifecycle( Lifecycle_Destroyed );

		nativeOnDestroy();
		try {
			// Blocks the UI thread until the pump thread exits on its next frame callback or 33 ms
			// timer; an interrupt ends the wait early, and the main thread is not joined.
			m_PumpThread.join();
		} catch (InterruptedException e) {
		}
	}

	@Override
	public void onLowMemory() {
		Log.v(TAG, "GameActivity::onLowMemory");
		super.onLowMemory();
		nativeOnMemoryWarning();
	}

	@Override
	public void onTrimMemory(int level) {
		Log.v(TAG, "GameActivity::onTrimMemory level=" + level);
		super.onTrimMemory(level);
		// The raw trim level is forwarded unchanged.
		nativeOnTrimMemory(level);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.v(TAG, "GameActivity::onWindowFocusChanged " + hasFocus);
		super.onWindowFocusChanged(hasFocus);
		ComponentManager.getInstance().onWindowFocusChanged(hasFocus);
		m_HasFocus = hasFocus;
        nativeOnFocusChanged(hasFocus);
		// Regaining focus schedules the bars to be hidden again one second later.
		if (m_HasFocus && enableImmersive()) {
			onSystemUiVisibilityChanged();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		ComponentManager.getInstance().onSaveInstanceState(outState);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Components are notified, but the superclass result is returned, so nothing of theirs is
		// retained here.
		ComponentManager.getInstance().onRetainNonConfigurationInstance();
		return super.onRetainNonConfigurationInstance();
	}

	private void setLifecycle( int lifecycle ) {
		Log.i(TAG, "GameActivity::setLifecycle> " + LifecycleName(m_Lifecycle) + " -> " + LifecycleName(lifecycle) );
		m_Lifecycle = lifecycle;
	}

	private String LifecycleName( int lifecycle ) {
		// Valid only for 0 to 5, the values of the lifecycle constants.
		return s_LifecycleNames[lifecycle];
	}

	/**
	 * Empty hook called from surfaceCreated before the surface reaches native code; an override
	 * can adjust the holder size at that point.
	 */
	public void FindBestDeviceResolution() {
	}

	public SurfaceView getSurfaceView()
	{
		return m_SurfaceView;
	}

	public Surface getSurface()
	{
		// Needs CreateSurface to have set m_SurfaceView.
		return m_SurfaceView.getHolder().getSurface();
	}

	// Implements SurfaceHolder.Callback
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The size passed is the view's current size, which can differ from the buffer size that
		// surfaceChanged later reports; the valid flag is set only after the native call returns,
		// so the main thread never ticks before native code has the surface.
		Log.v(TAG, "GameActivity::surfaceCreated");
		ComponentManager.getInstance().surfaceCreated(holder);
		FindBestDeviceResolution();
		nativeSurfaceCreated(m_SurfaceView.getHolder().getSurface(), m_SurfaceView.getWidth(), m_SurfaceView.getHeight());
		m_SurfaceViewValid = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.v(TAG, "GameActivity::surfaceChanged(" + w + ", " + h + ")");
		ComponentManager.getInstance().surfaceChanged(holder, format, w, h);
		Surface surface = holder.getSurface();
		// Passes both the buffer size w, h and the view size; after setScreenFixedSize they can
		// differ, for example a 1280x720 buffer inside a 2560x1440 view.
		nativeSurfaceChanged(surface, m_SurfaceView, w, h, m_SurfaceView.getWidth(), m_SurfaceView.getHeight());
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.v(TAG, "GameActivity::surfaceDestroyed");
		ComponentManager.getInstance().surfaceDestroyed(holder);

		// Ticking stops before native code releases the surface, and resumes once onResume or
		// DispatchRunLoopStart sets Running again.
		m_RunLoopLifecycle = Lifecycle_Stopped;
        nativeSurfaceDestroyed( holder.getSurface() );

		Log.i(TAG, "GameActivity::surfaceDestroyed> finished" );
	}

	protected void CreateSurface()
	{
		// Depends on the subclass overrides: setMainContentView must install the layout and
		// findIsisSurfaceView must return an IsisSurfaceView from it, because the base versions do
		// nothing and return null. The main thread's recovery path also calls this again through
		// runOnUiThread.
		Log.v(TAG, "GameActivity::CreateSurface");
		setMainContentView();
		m_SurfaceView = (IsisSurfaceView)findIsisSurfaceView();
		m_SurfaceView.setOnTouchListener(this);
		m_SurfaceView.getHolder ().addCallback(this);
		ComponentManager.getInstance().createSurface(m_SurfaceView, null);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.v(TAG, "GameActivity::onConfigurationChanged - " + newConfig);
		super.onConfigurationChanged(newConfig);

		ComponentManager.getInstance().onConfigurationChanged(newConfig);
	}

	/**
	 * Empty hook; an override installs the layout that contains the surface view.
	 */
	protected void setMainContentView() {
	}

	protected SurfaceView findIsisSurfaceView()
	{
		// Hook that an override uses to return the layout's IsisSurfaceView.
		return null;
	}

	public void showKeyboard() {
        // Posted to the UI thread because focus and the input method service must be used there;
        // the view has to be focusable in touch mode to take focus, and the keyboard is shown only
        // if focus was granted.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
				m_SurfaceView.setFocusableInTouchMode(true);
				boolean receivedFocus = m_SurfaceView.requestFocus();
            	if (!receivedFocus)
				{
					Log.e( TAG, "GameActivity.showKeyboard was unable to gain focus" );
					return;
				}
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput( m_SurfaceView, InputMethodManager.SHOW_FORCED );
            }
        });
	}

	public void hideKeyboard() {
		// Turns focusability off again so later touches do not give the view input focus.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_SurfaceView.setFocusableInTouchMode(false);
				InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(m_SurfaceView.getWindowToken(), 0);
			}
		});
	}

	public void onOpenURL(String url)
	{
		nativeOnOpenURL(url);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Gamepad keys take the controller path and are always reported as handled; other keys go
		// to native code as physical keys and are reported unhandled only for system keys such as
		// volume or power, so the system still acts on them. The superclass result is ignored.
		super.onKeyDown(keyCode, event);

		boolean ret = true;

		if ((event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
			onGamepadButton(event.getDeviceId(), keyCode, event.getRepeatCount(), true);
		} else {
			// keyCode 0 is KEYCODE_UNKNOWN; for it the repeat count is sent as 0.
			nativeOnPhysicalKeyDown(keyCode, event.getScanCode(), (keyCode == 0 ? 0 : event.getRepeatCount()));
			ret = !isSystemKey(keyCode);
		}

		return ret;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = true;

		// As on key-down, key-ups from gamepads go to the controller path and all others are sent
		// as physical keys.
		if ((event.getSource() & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD) {

			// Unlike onKeyDown, the superclass is called only for non-gamepad keys.
			super.onKeyUp(keyCode, event);

			nativeOnPhysicalKeyUp(keyCode, event.getScanCode());
			ret = !isSystemKey(keyCode);

		}
		else {
			onGamepadButton(event.getDeviceId(), keyCode, event.getRepeatCount(), false);
		}

		return ret;
	}


	// Implements View.OnTouchListener
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		int count = ev.getHistorySize();
		int nPointers = ev.getPointerCount();
		// The low byte holds the action and the bits above ACTION_POINTER_ID_SHIFT hold the
		// pointer index for pointer down and up; for example 0x0105 gives ACTION_POINTER_DOWN (5)
		// for pointer index 1.
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		int index = (int)( ev.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT );

		if( action == MotionEvent.ACTION_MOVE ) {     	// Move
			// Historical events (batched up between calls to onTouch)
			if( m_EnableHistoricalEvents ) {
				// Batched samples are sent oldest first, all pointers per sample, before the
				// current positions below, so native code receives them in time order.
				for (int i = 0; i < count; ++i) {
					for (int p = 0; p < nPointers; ++p) {
						nativeTouchEvent(m_SurfaceView, action, ev.getPointerId(p),
								ev.getHistoricalX(p, i), ev.getHistoricalY(p, i));
					}
				}
			}

			for (int p = 0; p < nPointers; ++p) {
				nativeTouchEvent(m_SurfaceView, action, ev.getPointerId(p), ev.getX(p), ev.getY(p));
			}
		} else {												// Pointer Down/Up
			// Only the pointer named by the action is sent; for ACTION_DOWN, ACTION_UP and
			// ACTION_CANCEL the index bits are 0.
			nativeTouchEvent( m_SurfaceView, action, ev.getPointerId(index), ev.getX(index), ev.getY(index) );
		}

		// Always consumes the event so the view keeps receiving the rest of the gesture.
		return true;
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
        // Only joystick move events are taken here; everything else goes to the default handler.
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK)
        		== InputDevice.SOURCE_JOYSTICK &&
                  event.getAction() == MotionEvent.ACTION_MOVE) {
        	onGameControllerMotionEvent(event);
            return true;
        }
        return super.onGenericMotionEvent(event);
	}

	@Override
	public void onBackPressed() {
		Log.v(TAG, "GameActivity::onBackPressed");
		ComponentManager.getInstance().onBackPressed();
	}

	private boolean isSystemKey(int androidKey)
	{
		// Keys in this set are reported to Android as unhandled after native code has seen them,
		// so the system still acts on them.
		return androidKey == KeyEvent.KEYCODE_HOME ||
			   androidKey == KeyEvent.KEYCODE_MUTE ||
			   androidKey == KeyEvent.KEYCODE_CALL ||
			   androidKey == KeyEvent.KEYCODE_ENDCALL ||
			   androidKey == KeyEvent.KEYCODE_VOLUME_UP ||
			   androidKey == KeyEvent.KEYCODE_VOLUME_DOWN ||
			   androidKey == KeyEvent.KEYCODE_POWER ||
			   androidKey == KeyEvent.KEYCODE_CAMERA;
	}

	private void onGamepadButton(int deviceID, int keycode, int repeat, boolean press) {
		// Creates a GameController the first time a device ID is seen and translates the Android
		// keycode through it; the device ID itself is passed as the first native argument.
		if (!m_GameControllers.containsKey(deviceID)) {
			m_GameControllers.put(deviceID, new GameController(deviceID));
		}

		nativeOnGameControllerButton(deviceID, m_GameControllers.get(deviceID).getKeyCode(keycode), repeat, press);
	}

	private void onGameControllerMotionEvent(MotionEvent event) {

		// Feeds the event into the device's controller, then sends only the axis groups whose
		// values changed from the stored previous state: left stick X and Y together, Z and RZ
		// together, and each trigger with its value in both coordinates. D-pad bits are compared
		// the same way and sent as presses or releases.
		final int deviceId = event.getDeviceId();
		if (!m_GameControllers.containsKey(deviceId)) {
			m_GameControllers.put(deviceId, new GameController(deviceId));
		}

		GameController controller = m_GameControllers.get(deviceId);
		controller.processEvent(event);

		GameController.State curState = controller.getCurrentState();
		GameController.State prevState = controller.getPreviousState();

		if(curState.axisX != prevState.axisX || curState.axisY != prevState.axisY){
			nativeOnGameControllerMotion(controller.getControllerIndex(), GameController.AXIS_X | GameController.AXIS_Y, curState.axisX, curState.axisY );
		}
		if(curState.axisZ != prevState.axisZ || curState.axisRZ != prevState.axisRZ){
			nativeOnGameControllerMotion(controller.getControllerIndex(), GameController.AXIS_Z | GameController.AXIS_RZ, curState.axisZ, curState.axisRZ );
		}
		if(curState.axisLTrigger != prevState.axisLTrigger){
			nativeOnGameControllerMotion(controller.getControllerIndex(), GameController.AXIS_LTRIGGER, curState.axisLTrigger, curState.axisLTrigger );
		}
		if(curState.axisRTrigger != prevState.axisRTrigger){
			nativeOnGameControllerMotion(controller.getControllerIndex(), GameController.AXIS_RTRIGGER, curState.axisRTrigger, curState.axisRTrigger );
		}

		int currentDpadState = controller.getDpadState(event);
		int previousDpadState = controller.getPreviousDpadState();
		// For example, previous UP and current UP plus LEFT: XOR leaves only LEFT, which is sent
		// as a press because LEFT is set in the current state.
		int stateChanged = currentDpadState ^ previousDpadState; // changes are indicated by bits that differ between the two states

		if((stateChanged & GameController.BUTTON_DPAD_UP) > 0)
		{
			nativeOnGameControllerButton(controller.getControllerIndex(), GameController.BUTTON_DPAD_UP, 0, (currentDpadState & GameController.BUTTON_DPAD_UP) > 0);
		}
		if((stateChanged & GameController.BUTTON_DPAD_DOWN) >  0)
		{
			nativeOnGameControllerButton(controller.getControllerIndex(), GameController.BUTTON_DPAD_DOWN, 0, (currentDpadState & GameController.BUTTON_DPAD_DOWN) > 0);
		}
		if((stateChanged & GameController.BUTTON_DPAD_LEFT) > 0)
		{
			nativeOnGameControllerButton(controller.getControllerIndex(), GameController.BUTTON_DPAD_LEFT, 0, (currentDpadState & GameController.BUTTON_DPAD_LEFT) > 0);
		}
		if((stateChanged & GameController.BUTTON_DPAD_RIGHT) > 0)
		{
			nativeOnGameControllerButton(controller.getControllerIndex(), GameController.BUTTON_DPAD_RIGHT, 0, (currentDpadState & GameController.BUTTON_DPAD_RIGHT) > 0);
		}

		// Must come after all comparisons, because it turns the current state into the previous
		// one for the next event.
		controller.updateState();

	}

	public void DispatchRunLoopStart() {
		// Lets callers start or pause ticking without changing m_Lifecycle.
		m_RunLoopLifecycle = Lifecycle_Running;
	}

	public void DispatchRunLoopStop() {
		m_RunLoopLifecycle = Lifecycle_Stopped;
	}
	public static void setForegroundPriority()
	{
		// Tries foreground priority first and falls back to THREAD_PRIORITY_MORE_FAVORABLE when
		// that is rejected; if both fail, the calling thread keeps its priority and a warning is
		// logged.
		try {
	        android.os.Process.setThreadPriority( android.os.Process.THREAD_PRIORITY_FOREGROUND );
	    }
	    catch ( IllegalArgumentException e ) {
	    	try {
	    		android.os.Process.setThreadPriority( android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE );
	    	}
		    catch ( IllegalArgumentException | SecurityException e2 ) {
		    	Log.w( "osiris-android", "Couldn't set thread priority." );
		    }
	    }
	    catch ( SecurityException e ) {
	    	try {
		    	android.os.Process.setThreadPriority( android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE );
		    }
		    catch ( IllegalArgumentException | SecurityException e2 ) {
		    	Log.w( "osiris-android", "Couldn't set thread priority." );
		    }
	    }
	}
	private void CreatePumpThread()
	{
        // The semaphore is created before either thread starts, since both use it; the main thread
        // starts first and simply times out on the semaphore until the pump thread begins
        // releasing permits.
        Log.i( "osiris-android", "Creating pump thread" );
        m_EnableRender = new Semaphore(0);
        m_MainThread = new Thread()
        {
        	public void run() {
        		boolean retriedCreateSurface = false;
        		boolean nativeOnRunLoopTicked = false;

        		int surfaceCreateErrorCount = 0;

        		WindowManager winMan = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        		int rotation = winMan.getDefaultDisplay().getRotation();

        		setForegroundPriority();
                while(m_Lifecycle != Lifecycle_Destroyed)
                {
			  	    // Rotation is polled at the start of each loop pass, about once per signal or
			  	    // every 100 ms at most, and nativeOnRotation fires only when it differs from
			  	    // the last value seen.
			  	    int tickRotation = winMan.getDefaultDisplay().getRotation();
					if( tickRotation != rotation ) {
						rotation = tickRotation;
						nativeOnRotation();
					}

					try {
						// Waits at most 100 ms, so the loop keeps checking lifecycle, rotation and
						// deactivation while no signals arrive.
						if( m_EnableRender.tryAcquire(100, TimeUnit.MILLISECONDS) ) {
							if (m_SurfaceViewValid && m_RunLoopLifecycle == Lifecycle_Running) {
								nativeOnRunLoopTick();
								nativeOnRunLoopTicked = true;
								// continue skips the deactivation check below, which matters only
								// while normal ticking is off.
								continue;
							}
							else if (retriedCreateSurface == false)
							{
								// Counts signals that arrive while Running but without a valid
								// surface; after more than 500 the surface is rebuilt on the UI
								// thread, and only once per thread run because
								// retriedCreateSurface is not reset.
								if (m_RunLoopLifecycle == Lifecycle_Running)
								{
									surfaceCreateErrorCount++;
									if (surfaceCreateErrorCount > 500)
									{
										surfaceCreateErrorCount = 0;
										retriedCreateSurface = true;

										// OK lets try to re-kick the surface
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
											CreateSurface();
											int width = m_SurfaceView.getWidth(); // it may take until a few frames in to get the right size
											int height = m_SurfaceView.getHeight();

											// The buffer size is fixed only if the view already
											// has a non-zero size.
											if( width > 0 && height > 0 )
												setScreenFixedSize( width, height );
											}
										});
									}

								}
							}
						}
					} catch (InterruptedException ie) {}

					// if we have been requested to deactivate, lets do it now
					if (m_RunLoopLifecycle == Lifecycle_Running || needToDeactivate) {
						// Only tick if a surface exists and the run loop has ticked before; this extra tick deactivates the app.
						if (m_SurfaceViewValid && needToDeactivate && nativeOnRunLoopTicked) {
							Log.i( "osiris-android", "Tick - about to deactivate" );
							nativeOnRunLoopTick();
							Log.i( "osiris-android", "Tick - returned from deactivate" );
						}
					}
            	}
            }
         };
         m_MainThread.start();

         m_PumpThread = new Thread()
         {
        	 public void run() {
        		 setForegroundPriority();
        		 // Prepare and Call the Looper
        		 Looper.prepare();
        		 // Choreographer exists from API 16; below that a 33 ms handler timer stands in
        		 // for vsync, about 30 signals per second.
        		 if (Build.VERSION.SDK_INT >= 16) {
	        		 Log.i("osiris-system", "Trying choreographer object for vsync");
	        		 m_Interval = 0;
	        		 // getInstance needs a Looper on the calling thread, which is why
	        		 // Looper.prepare comes first.
	        		 m_Choreographer = Choreographer.getInstance();
	        		 m_FrameCallback = new Choreographer.FrameCallback() {
	        			 @SuppressWarnings("synthetic-access")
	        			 @Override
	        			 public void doFrame(long frameTimeNanos) {
	        				 if( m_Lifecycle == Lifecycle_Destroyed ) {	// We're done, kaput
	        					 // Quitting ends Looper.loop below so the thread exits, which
	        					 // onDestroy is waiting for.
	        					 Looper.myLooper().quit();
	        					 return;
	        				 }
        					 // With m_Interval alternating, a 60 Hz display gives 30 signals per
        					 // second: one vsync signals and sets 1, the next resets to 0. With
        					 // unlimited frame rate every vsync signals, giving 60.
        					 if( m_Interval == 0 || m_FrameRateUnlimited ) {	// Signal a tick on this vsync
			        			 m_Interval = 1;
								 // Permits still pending were not consumed by the main thread;
								 // drainPermits returns that count, 0 or more, which is reported
								 // as missed before exactly one new permit is released.
								 nativeCountMissedVsync(m_EnableRender.drainPermits());
			        			 m_EnableRender.release();
        					 } else if( m_Interval == 1 ) {											// Skip this vsync, tick on the next one
        						 m_Interval = 0;
        					 }
	        				 // Frame callbacks fire once, so the callback posts itself again each
	        				 // time until the lifecycle reaches Destroyed.
	        				 m_Choreographer.postFrameCallback(this);
	        			 }
	        		 };
	        		 m_Choreographer.postFrameCallback(m_FrameCallback);
        		 }
        		 else {
        			 m_Handler = new Handler();
	        		 int ms = 33;
	        		 Runnable runnable = new Runnable() {
			             @SuppressWarnings("synthetic-access")
	        			 public void run() {
			        		 if( m_Lifecycle == Lifecycle_Destroyed ) {	// We're done, kaput
			        			 Looper.myLooper().quit();
			        			 return;
			        		 }

							 nativeCountMissedVsync(m_EnableRender.drainPermits());
			        		 m_EnableRender.release();
			        	     m_Handler.postDelayed(this,ms);
			             }
			        };
			        m_Handler.postDelayed(runnable,ms);
        		 }
        		 // Processes frame callbacks or timer runs on this thread until the Looper is
        		 // quit.
        		 Looper.loop();
        	 }
         };
         m_PumpThread.start();

	}
	public void setFrameRateUnlimited(boolean enabled) {
		m_FrameRateUnlimited = enabled;
	}

	public boolean isFrameRateUnlimited() {
		return m_FrameRateUnlimited;
	}

	public long getJavaAppUsedMemory()
	{
	  Runtime info = Runtime.getRuntime();
	  // Bytes in use on the Java heap: allocated heap minus its free part; native allocations are
	  // not included.
	  long availMem = info.totalMemory() - info.freeMemory();	// Only shows the usage of the certain process
	  return availMem;
	}

	public int getAvailableAppMemoryMB()
	{
	  ActivityManager actManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	  // Returns the large-heap memory class in MB, a per-app heap limit for the device rather than
	  // a measure of free memory.
	  return actManager.getLargeMemoryClass();
	}

	public void setScreenFixedSize(final int width, final int height)
	{
		// Posted to the UI thread because the main thread's recovery path also calls it; nothing
		// happens before a surface view with a holder exists.
		if( m_SurfaceView != null ) {
			final SurfaceHolder holder = m_SurfaceView.getHolder();

			if( holder != null ) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						holder.setFixedSize(width, height);
		            	Log.i( "osiris-android", "setScreenFixedSize: " + width + "x" + height);
					}
				});
			}
		}
	}

	public boolean hasLockedMenu() {
		// Below API 14 a hardware menu key is assumed and true is returned, which makes
		// getScreenRealSize use display metrics.
		if(GameActivity.isAtLeastAPI(14)) {
			return ViewConfiguration.get(this).hasPermanentMenuKey();
		}
		return true;
	}

	public Point getScreenRealSize() {
		// With a hardware menu key or below API 17 it uses display metrics; otherwise it asks for
		// the full physical size and falls back to getSize where getRealSize is missing.
		final Point p = new Point();

		Display display = getWindowManager().getDefaultDisplay();

		if (isAtLeastAPI(17) && !hasLockedMenu()) {
			try {
				display.getRealSize(p);
			} catch (NoSuchMethodError e) {
				// getRealSize is not implemented for all API.
				display.getSize(p);
			}
		} else {
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			p.x = metrics.widthPixels;
			p.y = metrics.heightPixels;
		}

		return p;
	}

	/**
	 * Returns the extra storage locations (such as SD cards) that are not on the primary external storage.
	 * @return An array of file paths for extra storage locations
	 */
	public String[] getExtraStorageLocations()
	{
		// Starts from the app-specific external directory on each volume and cuts it back to the
		// volume root, so /storage/ABCD-0000/Android/data/pkg/files/external becomes
		// /storage/ABCD-0000. Paths under the primary external storage are dropped, and the set
		// removes duplicates.
		final HashSet<String> ret = new HashSet<>();
		final List<String> excludePaths = new ArrayList<>();

		final String primaryStorage = Environment.getExternalStorageDirectory().getAbsolutePath();

		for (File f : getApplicationContext().getExternalFilesDirs("external"))
		{
			// Entries are null for volumes that are not currently available.
			if (f != null) {
				String p = f.getAbsolutePath();
				// Make sure we remove the ".../Android/data/..." portion of the string
				int pos = p.indexOf("/Android/data");
				// Paths without /Android/data are skipped entirely rather than added unmodified.
				if (pos >= 0) {
					pos = p.lastIndexOf("/files/external");
					if (pos >= 0) {
						p = p.substring(0, pos);
					}

					// Skip locations on the primary external storage
					if (!p.startsWith(primaryStorage)) {
						ret.add(p);
					}
				}
			}
		}

		return ret.toArray(new String[]{});
	}

	/**
	 * @func getFreeSpaceAtPathMB
	 * @brief Gets the available space in MB of the given file path.
	 * @param path - Where to attempt to get the available space of.
	 * @return Returns the available space in MB
	 */
	public static int getFreeSpaceAtPathMB(String path)
	{
		final StatFs stat = new StatFs(path);
		// Available blocks times block size, integer-divided by 1,048,576: 300,000 blocks of 4096
		// bytes are 1,228,800,000 bytes, which gives 1171 MB.
		return (int)((stat.getBlockSizeLong() * stat.getAvailableBlocksLong()) / (1024 * 1024));
	}

	public float getBatteryTemperature(){
		Context ctx = getApplicationContext();
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver for the sticky battery intent returns the latest battery
		// broadcast without registering anything.
		Intent batteryStatus = ctx.registerReceiver(null, ifilter);
		int temp = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
		// An extra of 315, for example, gives 31.5.
		return (float)temp / 10.0f; // Reported in tenths of a degree.
	}

	public boolean isBatteryCharging(){
		Context ctx = getApplicationContext();
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = ctx.registerReceiver(null, ifilter);
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		if ((status==BatteryManager.BATTERY_STATUS_CHARGING) || (status==BatteryManager.BATTERY_STATUS_FULL)){ // Full counts as charged but still connected to power.
			return true;
		}
		return false;
	}

	public long getBatteryCurrent(){
		BatteryManager mBatteryManager = (BatteryManager)getApplicationContext().getSystemService(BATTERY_SERVICE);
		// Instantaneous battery current from the BatteryManager property, in microamperes.
		long current = mBatteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
		return current;
	}

	public float getBatteryLevel(){

		Context ctx = getApplicationContext();
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = ctx.registerReceiver(null, ifilter);

		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		// Level divided by scale, for example level 45 with scale 100 gives 0.45.
		float batteryPct = (float)level / (float)scale;
		return batteryPct;
	}

	public String getStartupParameter(String name){
		// Reads string extras of the launch intent, including those added by restartApplication;
		// returns null when there are no extras or no such key.
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			return extras.getString(name);
		}
		return null;
	}

	public String getApplicationPropertyString(String name)
	{
		try
		{
			// Reads a string from the manifest's application meta-data; returns null when there is
			// no metadata bundle or no such key, and an empty string when the package lookup
			// fails.
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			return bundle != null ? bundle.getString(name) : null;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return "";
		}
	}

	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		ComponentManager.getInstance().onNewIntent(intent);
		// Copies the new URI onto the stored intent so later getIntent callers see it, then passes
		// the URI string, null when the intent has none, to native code.
		getIntent().setData(intent.getData());

		nativeHandleLaunchURL(intent.getDataString());
		Log.v(TAG, "GameActivity::onNewIntent, data=" + intent.getDataString());
	}

	public void initalise()
	{
		// Native creation happens here rather than in onCreate; the insets callback and the launch
		// URL are set up after it, so native code receives them once it exists.
		nativeOnCreate();
		SetupDisplayCutoutCallback();
		nativeHandleLaunchURL(getIntent().getDataString());
		Log.v(TAG, "GameActivity::onInitialise, data=" + getIntent().getDataString());
	}

	public DisplayMetrics getDisplayMetrics(){
		return getResources().getDisplayMetrics();
	}

	public static String getDeviceName()
	{
		return android.os.Build.MODEL;
	}

	public static String getDeviceIdUFC()
	{
		// Goes through the static instance, so onCreate must have run; a null result is replaced
		// by "<unknown>".
		String deviceID = Settings.Secure.getString(GetInstance().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		if (deviceID == null) {
			deviceID = "<unknown>";
		}
		return deviceID;
	}

	public static String getDefaultLanguage()
	{
		// A locale string such as en_US.
		return Locale.getDefault().toString();
	}

	public static String getDeviceCountryCode(){
		Locale loc = Locale.getDefault();
		// Upper-cased with the locale's own rules; empty when the locale has no country.
		return loc.getCountry().toUpperCase( loc );
	}

	/***
	 * getTotalMemory
	 * @return - total memory in megabytes device has. NOTE: if it can't be read it returns 0 and prints a 'd' priority message.
	 */
	public int getTotalMemory()
	{
		// Scans /proc/meminfo until the MemTotal line, whose value is in kB, and divides by 1024:
		// "MemTotal: 3891648 kB" gives 3800. Every line read is also logged at debug level.
		int totalmemory = 0;
		File meminfo = new File( "/proc/meminfo" );

		if ( meminfo.exists() )
		{
			try
			{
				FileReader fr = new FileReader( meminfo );
				BufferedReader br = new BufferedReader( fr );
				String d;

				while ( ( d = br.readLine() ) != null )
				{
					Log.d( "mem", d );
					String[] tokens = d.split( ":" );
					Log.d( "mem", tokens[0] );
					Log.d( "mem", tokens[1] );
					if ( tokens[0].trim().toLowerCase().equals( "memtotal" ) )
					{
						// The number is the first space-separated word after trimming; the unit
						// after it is ignored.
						String[] token = tokens[1].trim().split( " " );
						Log.d( "mem", token[0] );

						try
						{
							totalmemory = Integer.parseInt( token[0].trim() ) / 1024;
						}
						catch ( NumberFormatException ignored )
						{
							Log.d( "mem", ignored.toString() );
						}

						break;
					}
				}

				br.close();
			}
			catch ( Exception e )
			{
				// Any read error keeps whatever was parsed so far, 0 if MemTotal was not reached.
				Log.e( TAG, String.format( "Error reading system file: %s (%s)", meminfo.getAbsolutePath(), e.getMessage() ) );
			}
		}
		Log.d( "mem", "totalmemory=" + totalmemory );

		return totalmemory;
	}

	/* Get client version */
	public static String getApplicationVersion()
	{
		try
		{
			// The fixed string is returned only when the package lookup fails.
			PackageInfo packageInfo = GetInstance().getPackageManager().getPackageInfo(GetInstance().getPackageName(), 0 );
			return packageInfo.versionName;
		}
		catch ( PackageManager.NameNotFoundException e )
		{
			e.printStackTrace();
		}

		return "1.0.1";
	}

	public static String getApplicationVersionCode()
	{
		try
		{
			// The fixed "1" is returned only when the package lookup fails.
			PackageInfo packageInfo = GetInstance().getPackageManager().getPackageInfo( GetInstance().getPackageName(), 0 );
			return String.valueOf( packageInfo.versionCode );
		}
		catch ( PackageManager.NameNotFoundException e )
		{
			e.printStackTrace();
		}
		return "1";
	}

	public static int getExternalStorageState()
	{
		// Index into s_ExternalStorageStateNames, or -1 for a state string the table does not
		// list.
		String state = Environment.getExternalStorageState();

		for ( int i=0; i < s_ExternalStorageStateNames.length; i++ )
		{
			if ( state.equals( s_ExternalStorageStateNames[i] ))
			{
				return i;
			}
		}

		return -1;
	}

	public String GetMobileCarrier()
	{
		TelephonyManager telephonyManager =  (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// Name of the network operator the device is registered with, as reported by the telephony
		// service.
		String carrier = telephonyManager.getNetworkOperatorName();
		return carrier;
	}

	public void SetScreenDimEnabled(final boolean allowDim) {
		try {

			// Posted to the main Looper because window flags are changed on the UI thread; true
			// clears KEEP_SCREEN_ON so the display may dim, false restores the flag that onCreate
			// set.
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					if(allowDim)
					{
						getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
					}
					else {
						getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
					}
				}
			};
			mainHandler.post(myRunnable);

		} catch (Exception ex) {
			Log.e("osiris-android", "Screen-Dimming: " + ex.getMessage());
		}
	}

	public void SetScreenLockEnabled(final boolean allowLock) {
		try {

			// Posted to the main Looper; true adds ALLOW_LOCK_WHILE_SCREEN_ON, as onCreate does,
			// and false clears it.
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					if(allowLock)
					{
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
					}
					else {
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
					}
				}
			};
			mainHandler.post(myRunnable);

		} catch (Exception ex) {
			Log.e("osiris-android", "Screen-Locking: " + ex.getMessage());
		}
	}

	/**
	 * On API 19 and later it applies sticky immersive mode, hiding the status and navigation bars
	 * and laying out behind them; on 14 to 18 it only switches on low-profile mode, and only if it
	 * is not already set.
	 */
	private final Runnable HideSystemKeys = new Runnable() {
		@Override
	    public void run() {
	       if (enableImmersive()) {
		        if (isAtLeastAPI(19)) {
					getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			                | View.SYSTEM_UI_FLAG_FULLSCREEN
			                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
				} else if (isAtLeastAPI(14)) {
					if ((getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE)
							!= View.SYSTEM_UI_FLAG_LOW_PROFILE) {
						getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LOW_PROFILE );
					}
				}
	       }
		}
	};

	private void setupSystemUiVisibility() {
		// Called from onCreate; on API 14 and later it installs the listener that re-hides the
		// bars after they appear.
		if (enableImmersive()) {
			if (isAtLeastAPI(19)) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			}
			if (isAtLeastAPI(14)) {
				// Hide the system bars again whenever they become visible while we have focus.
				getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
						new View.OnSystemUiVisibilityChangeListener() {
							@Override
							public void onSystemUiVisibilityChange(int visibility) {
								if (m_HasFocus && enableImmersive()) {
									onSystemUiVisibilityChanged();
								}
							}
						});
			}
		}
	}

	private void onSystemUiVisibilityChanged() {
		if (enableImmersive()) {
			// Hiding is delayed by 1000 ms, so bars the user brought up stay visible briefly
			// before HideSystemKeys runs.
			m_SurfaceView.postDelayed(HideSystemKeys, 1000);
		}
	}

	private void setupGlobalLayoutListener() {
		// After each layout pass the bottom of the visible frame is subtracted from the surface
		// view height, and the result is sent as keyboard height only when it changes: a 2400 px
		// view with a frame ending at 1500 gives 900, and closing the keyboard brings it back to
		// 0.
		final View decorView = getWindow().getDecorView();
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			// Reused on every layout pass instead of allocating a new rectangle.
			private final Rect windowVisibleDisplayFrame = new Rect();
			// Starts at 0, so an initial height of 0 is not sent.
			private int lastKeyboardHeight = 0;

			@Override
			public void onGlobalLayout() {
				if (m_SurfaceView == null)
					return;

				decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
				Log.v(TAG, "GameActivity::getWindowVisibleDisplayFrame: " + windowVisibleDisplayFrame.toShortString());

				// Calculate the keyboard height
				int keyboardHeight = m_SurfaceView.getHeight() - windowVisibleDisplayFrame.bottom;
				if (keyboardHeight != lastKeyboardHeight) {
					lastKeyboardHeight = keyboardHeight;
					onKeyboardHeightChanged(keyboardHeight);
				}
			}
		});

	}

	private void onKeyboardHeightChanged(int keyboardHeight) {
		Log.v(TAG, "GameActivity::onKeyboardHeightChanged: " + keyboardHeight);
		nativeOnKeyboardHeightChanged(keyboardHeight);
	}

	public static boolean isAtLeastAPI(final int api){
		return android.os.Build.VERSION.SDK_INT >= api;
	}

	public void exitApplication()
	{
		Log.v(TAG, "GameActivity::exitApplication");
		Context c = getApplicationContext();

		// Hands the application context to ExitActivity, which performs the exit.
		ExitActivity.exitApplication(c);
	}

	public void terminateProcess()
	{
		Log.v(TAG, "GameActivity::terminateProcess");
		// Kills this process immediately, without onPause, onStop or onDestroy running.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Queries the permission state of the application.
	 * @param permission The String that qualifies which one of the Manifest-level permissions the native code is querying.
	 * Returns true if the permission has been granted or false otherwise.
	 * From API 23 on, the runtime permission state is checked; below that, the install-time state is queried from the package manager.
	 */
	public boolean hasPermission(String permission) {

		Log.v(TAG, "GameActivity::hasPermission - testing " + permission);
		
		if(isAtLeastAPI(23)) {
			boolean result = ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
			Log.v(TAG, "GameActivity::hasPermission - VERSION_CODES.M - " + permission + ", result=" + result);
			return result;
		} else {
			// Below API 23 permissions are granted at install time, so the package manager's
			// record is the answer.
			boolean result = GetActivity().getPackageManager().checkPermission(permission, getPackageName()) == PackageManager.PERMISSION_GRANTED;
			Log.v(TAG, "GameActivity::hasPermission - not VERSION_CODES.M - " + permission + ", result=" + result);
			return result;
		}
	}

	/**
	 * Provides a mechanism to request a permission. For pre-23, this method does nothing.
	 * @param requestCode The user defined code provided in the final callback.
	 */
	public void requestPermission(String permission, int requestCode) {
		Log.v(TAG, "GameActivity::requestPermission, permission=" + permission + ", requestCode=" + requestCode);

		if (isAtLeastAPI(23)) {
			Log.v(TAG, "GameActivity::requestPermission - at least M, attempting request");
			// Returns right away; the user's answer arrives later through the permissions result
			// callback with the same request code.
			ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
		}
	}

	/**
	 * Requests the permission with request code 0 if it has not been granted yet. For pre-23, this method does nothing but return false.
	 * @retval True if the request was initiated, otherwise false.
	 */
	public boolean checkAndRequestPermission(String permission)
	{
		Log.v(TAG, "GameActivity::checkAndRequestPermission, permission=" + permission);

		if (!isAtLeastAPI(23)) {
			Log.v(TAG, "GameActivity::checkAndRequestPermission - not at least M, returning false");
			return false;
		}

		if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
			Log.v(TAG, "GameActivity::checkAndRequestPermission - already granted, returning false");
			return false;
		}

		Log.v(TAG, "GameActivity::checkAndRequestPermission - attempting request");
		ActivityCompat.requestPermissions(this, new String[] { permission }, 0);
		return true;
	}

	public String getExpansionAPKFileName(Context context, boolean bMain, int fileVersion){
		String packageName = context.getPackageName();
		// For version 12 with bMain true this gives main.12.<package>.obb, using the package of
		// the context passed in.
		String result =  (bMain? "main." : "patch.") + fileVersion + "." + packageName + ".obb";
		return result;
	}

	public void openURL(String url){
		// Hands the URL to whichever activity handles ACTION_VIEW for it.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);
	}

	public String GetTextPrompt()
	{
		return m_TextPrompt;
	}

	/**
     * Shows a popup with button options for the user, optionally with a text field.
     * @param textPrompt is the initial text of the text field, or null for no text field.
     * @param message is a string that is shown as the body (or title, with a text field and more than three buttons) of the message box.
     * @param buttons is a list of strings that the player can select from.
     * @param runnable is notified once the dialog has been answered.
     */
	private void showAlertDialogWithOptionalTextField(final String textPrompt, final String message, final String[] buttons, final Runnable runnable ) {
		// Stored so onPause can wake the waiting thread when the dialog is dismissed before an
		// answer.
		mAlertDialogRunnable = runnable;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		final EditText input;
		if (textPrompt != null) {
			input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			input.setText(textPrompt);
			builder.setView(input);
		} else {
			input = null;
		}

		// Not cancelable, so back presses and outside taps cannot close it; only a button or
		// onPause ends the wait.
		builder.setCancelable(false);
		// Reset before showing, so any dismissal without a click reports -1.
		m_DialogButton = -1;

		// More than three options do not fit the three standard buttons, so they become a list;
		// the message moves to the title when the text field occupies the view, otherwise it goes
		// into a TextView.
		if(buttons.length > 1){
			if ( buttons.length > 3 ) {
				if (input != null) {
					builder.setTitle(message);
				} else {
					TextView t = new TextView(this);
					t.setText(message);
					builder.setView(t);
				}

				// which is the list position, so option i returns i.
				builder.setItems(buttons, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						m_DialogButton = which;
						if (input != null) {
							m_TextPrompt = input.getText().toString();
						}
						// m_DialogButton and m_TextPrompt are written before notifying, so the
						// woken thread reads the answer; notify needs this monitor, the one the
						// waiter synchronized on.
						synchronized (runnable) {
							runnable.notify();
							mAlertDialogRunnable = null;
							m_ActiveDialog = null;
							Log.v(TAG, "GameActivity::showAlertDialogWithOptionalTextField> m_DialogButton " + m_DialogButton);
						}
					}
				});

			} else {
				// Two or three options map to the positive, neutral and negative buttons in that
				// order, returning 0, 1 and 2.
				builder.setMessage(message);
				if (buttons.length > 0) {
					builder.setPositiveButton(buttons[0], new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							m_DialogButton = 0;
							if (input != null) {
								m_TextPrompt = input.getText().toString();
							}
							synchronized (runnable) {
								runnable.notify();
								mAlertDialogRunnable = null;
								m_ActiveDialog = null;
								Log.v(TAG, "GameActivity::showAlertDialogWithOptionalTextField> m_DialogButton " + m_DialogButton);
							}
						}
					});
				}
				if(buttons.length > 1){
					builder.setNeutralButton(buttons[1], new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							m_DialogButton = 1;
							if (input != null) {
								m_TextPrompt = input.getText().toString();
							}
							synchronized (runnable) {
								runnable.notify();
								mAlertDialogRunnable = null;
								m_ActiveDialog = null;
								Log.v(TAG, "GameActivity::showAlertDialogWithOptionalTextField> m_DialogButton " + m_DialogButton);
							}
						}
					});
				}
				if ( buttons.length > 2 ) {
					builder.setNegativeButton(buttons[2], new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							m_DialogButton = 2;
							if (input != null) {
								m_TextPrompt = input.getText().toString();
							}
							synchronized (runnable) {
								runnable.notify();
								mAlertDialogRunnable = null;
								m_ActiveDialog = null;
								Log.v(TAG, "GameActivity::showAlertDialogWithOptionalTextField> m_DialogButton " + m_DialogButton);
							}
						}
					});
				}
			}
		} else if(buttons.length == 1){
			// A single option gets only a positive button, which returns 0.
			builder.setMessage(message);
			builder.setPositiveButton(buttons[0], new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					m_DialogButton = 0;
					if (input != null) {
						m_TextPrompt = input.getText().toString();
					}
					dialog.cancel();
						synchronized (runnable) {
							runnable.notify();
							mAlertDialogRunnable = null;
							m_ActiveDialog = null;
							Log.v(TAG, "GameActivity::showAlertDialogWithOptionalTextField> m_DialogButton " + m_DialogButton);
						}
					}
				});
		}

		// Kept so onPause can dismiss the dialog.
		m_ActiveDialog = builder.create();
		m_ActiveDialog.show();
	}

	private int showMessageWithOptionalTextField(final String textPrompt, final String message, final String[] aOptions) {

		// Blocks the calling thread until the dialog is answered or dismissed by onPause; the UI
		// thread builds the dialog with this same runnable as the object to notify. It must not be
		// called on the UI thread, since that thread would be stuck in wait and could not deliver
		// the click.
		final Runnable dialogRunnable = new Runnable() {
			public void run() {
				showAlertDialogWithOptionalTextField(textPrompt, message, aOptions, this);
			}
		};
		// The monitor is taken before posting and released only by wait, so the UI thread's notify
		// cannot happen before this thread is waiting.
		synchronized (dialogRunnable) {
			runOnUiThread( dialogRunnable );
			try {
				dialogRunnable.wait();
			} catch ( InterruptedException e ) {
				// Ignore, return whatever was selected anyhow
			}
		}

		// The result is -1 when onPause dismissed the dialog. Otherwise it is the index of the
		// chosen option.
		return m_DialogButton;
	}

	public int ShowMessage(final String message, final String[] aOptions) {
		// Returns the chosen option's index, or -1 when onPause dismissed the dialog.
		return showMessageWithOptionalTextField(null, message, aOptions);
	}

	public int ShowTextPrompt(final String prompt, final String message, final String[] aOptions) {
		// The edited text is available through GetTextPrompt after this returns.
		return showMessageWithOptionalTextField(prompt, message, aOptions);
	}

	/***
	 * restartApplication - after a delay of 200ms the application is started again.
	 * @param params - array of name value pairs which can be accessed in the new application instance by using the getStartupParameter function.
	 */
	public void restartApplication(String[] params)
	{
		Context context = getApplicationContext();
		Intent restart_intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

		// params holds alternating names and values: {"mode", "safe"} adds the extra mode=safe.
		for(int s=0; s < params.length; s+=2){
			restart_intent.putExtra(params[s], params[s+1]);
		}

		PendingIntent intent = PendingIntent.getActivity(context,
				0, restart_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE);

		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// An RTC alarm 200 ms from now fires the launch intent; RTC alarms do not wake the device.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 200, intent);
	}

	public void crash() throws DebugCrashException
	{
		// Always throws DebugCrashException, a private checked type carrying no message.
		throw new DebugCrashException();
	}


	public void OpenSystemSettings() {
		// Opens the top-level system settings screen.
		startActivity(new Intent(Settings.ACTION_SETTINGS));
	}


	/***
	 * Launches the Play Store page of the application if the Play Store handles the market link.
	 * Other handlers of the market link cause the web page of the store to be opened instead.
	 */
	public void OpenAppStore() {
		final String appPackageName = getPackageName();
		final Intent appStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));

		boolean findIter = false;

		List<ResolveInfo> query = getPackageManager().queryIntentActivities(appStore, 0);

		for(ResolveInfo icon : query) {
			String foundIcon = icon.activityInfo.applicationInfo.packageName;

			// When the store app handles the market link, the intent is pinned to its activity and
			// given task flags so it opens in its own task.
			if( foundIcon.equals("com.android.vending") ) {	//Prioritize PlayStore if Installed
				ActivityInfo activity = icon.activityInfo;
				ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);

				appStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				appStore.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				appStore.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				appStore.setComponent(name);
				startActivity(appStore);

				findIter = true;
				break;
			}
		}

		// The web link is used only when some other handler exists; with no handler at all nothing
		// is launched.
		if( findIter == false && !query.isEmpty() ) {
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
			startActivity(intent);
		}
	}

/**
 * @func isEdgeDevice
 * @brief Determines whether a device is an edge sensor
 * Determines whether a device is an edge sensor by testing for the existence of a known class that is only available on an edge
 * device described in the samsung SDK
 * @return Returns true if it is an edge device, otherwise false.
 */
	private boolean isEdgeDevice() {
		Boolean isEdge=false;
		// Uses reflection so no compile-time dependency on the vendor SDK is needed; any failure,
		// including the class being absent, leaves false.
		try {
			Class localExtraLooksClass = Class.forName("com.samsung.android.sdk.look.SlookImpl");
			if (localExtraLooksClass != null) {
				Log.v( TAG, "Found the samsung Slook SDK.");
				Method localMethod = localExtraLooksClass.getMethod("isFeatureEnabled", int.class);
				if (localMethod != null) {
					Log.v( TAG, "Found the samsung Slook isFeatureEnabled method.");
					isEdge = (Boolean) localMethod.invoke(null, 7);
				}
				Log.v( TAG, "hasCocktailPanel: " + isEdge);
			}
		}
		catch ( Exception ignored ) {}

		return isEdge;
	}

	/**
	 * Converts the set rounded size (in DIP) to pixel size.
	 * @return Returns the rounded size in pixels.
	 */
	private int getRoundedCornerRadius() {

		// Reads the corner size in dip from a secure setting, uses the fixed fallback on edge
		// devices when the setting is 0, and converts with the display density: 26 dip at density
		// 2.75 is 71.5 px, rounded to 72.
		int sizeInPx = 0;

		float roundedSizeDip = Settings.Secure.getFloat(getContentResolver(), "sysui_rounded_size", 0f);
		if (roundedSizeDip == 0 && isEdgeDevice()) {
			// Edge devices don't report the value, use a fixed radius for them
			roundedSizeDip = 26;
		}
		if (roundedSizeDip > 0) {
			final Display display = getWindowManager().getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, roundedSizeDip, metrics);
			sizeInPx = Math.round(px);
		}

		return sizeInPx;
	}

	public boolean isLifecycleStopped()
	{
		// True only in Stopped; Started after onPause and Destroyed both return false.
		return m_Lifecycle == Lifecycle_Stopped;
	}

	/**
	 * Empty hook; this class does nothing on a screenshot request.
	 */
	public void requestScreenshot() {}

	/**
	 * Empty hook; this class does nothing to handle a screenshot request.
	 */
	public void handleScreenshotRequest() {}

	public boolean enableImmersive()
	{
		// An override returning false turns off every immersive step: the setup in onCreate, the
		// re-hide on focus and the hide runnable.
		return true;
	}

	/**
	 * Private checked type thrown only by crash.
	 */
	private class DebugCrashException extends Exception{}

	/**
	 * Implemented in the native library and called on the thread that triggers each event:
	 * lifecycle, input and surface calls come from the UI thread, nativeOnRunLoopTick and
	 * nativeOnRotation from the main thread, and nativeCountMissedVsync from the pump thread.
	 */
	private native void nativeOnCreate();
	private native void nativeOnStart();
	private native void nativeOnResume();
	private native void nativeOnPause();
	private native void nativeOnStop();
	private native void nativeOnDestroy();
	private native void nativeHandleLaunchURL(String url);
	private native void nativeOnRestart();
	private native void nativeOnOpenURL(String url);
	private native void nativeOnMemoryWarning();
	private native void nativeOnTrimMemory(int level);
	private native void nativeOnRunLoopTick();
	private native void nativeOnFocusChanged(boolean hasFocus);
	private native void nativeOnPhysicalKeyDown(int androidKey, int scanKey, int repeatCount);
	private native void nativeOnPhysicalKeyUp(int androidKey, int scanKey);
	private native void nativeTouchEvent( SurfaceView surfaceView, int action, int pointerID, float x, float y );
	private native void nativeOnGameControllerButton(int deviceID, int keycode, int repeat, boolean press);
	private native void nativeOnGameControllerMotion(int controllerIndex, int motionMask, float x, float y);
	private native void nativeOnKeyboardHeightChanged(int keyboardHeight);

	private native void nativeSurfaceCreated( Surface surface, int width, int height );
	private native void nativeSurfaceChanged( Surface surface, SurfaceView surfaceView, int width, int height, int viewWidth, int viewHeight );
	private native void nativeSurfaceDestroyed( Surface surface );
	/**
	 * Arguments are in top, left, bottom, right order, and both callers keep that order.
	 */
	public native void nativeOnInsetsChanged(int top, int left, int bottom, int right);

	private native void nativeOnRotation();
	private native void nativeCountMissedVsync(int missedVsyncCount);
}
