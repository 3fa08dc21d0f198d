/*
 * Keeps the game's orientation in line with the system auto-rotate setting and keeps the surface's
 * aspect ratio matching the orientation the activity started with. onCreate records the activity's
 * requested orientation as the default and, when the static lock flag is set, registers a settings
 * observer that re-applies orientation: with auto-rotate off it pins the current side of that
 * default, with it on it lets the sensor choose within it. onConfigurationChanged swaps the
 * surface view's measured size so its long edge follows the default. The static orientation
 * helpers read the activity saved in onCreate, so they need onCreate to have run.
 */
package com.ea.ironmonkey.components;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class ScreenOrientationComponent extends GameComponent
{
	private static final String TAG = "osiris-android";
	
    static private ScreenOrientationComponent s_instance = null;

    /**
     * Read at onCreate time to decide whether the settings observer is registered at all, and
     * again in each observer callback; set it before onCreate for the lock to take effect.
     */
    private static boolean s_enable = false;

	 private Activity m_activity = null;
    private SurfaceView m_SurfaceView = null;
    /**
     * The observer currently registered with the content resolver, or null; kept so a later
     * EnableRotationLock can unregister it before registering a new one.
     */
    private ContentObserver m_settingsObserver = null;

    /**
     * Decides whether the game is treated as landscape or portrait in both the aspect-ratio swap
     * and the lock logic.
     */
    private int m_defaultOrientation;

    public static ScreenOrientationComponent GetInstance()
    {
        if( s_instance == null )
        {
            s_instance = new ScreenOrientationComponent();
        }

        return s_instance;
    }

    // Prevent external creation
    private ScreenOrientationComponent()
    {
    }

    /**
     * Changing this after onCreate neither registers nor removes the observer; it only makes an
     * existing observer and the lock helpers act or do nothing.
     */
    public static void setEnableRotationLock( boolean enable )
    {
        s_enable = enable;
    }

    public static boolean enableRotationLock()
    {
        return s_enable;
    }

    // called by ComponentManager
    @Override
    public void createSurface( SurfaceView surfaceView, ViewGroup viewGroup )
    {
        // Must be set before the first onConfigurationChanged, which dereferences it without a
        // null check.
        m_SurfaceView = surfaceView;
    }

    @Override
    public void onCreate( Activity activity, Bundle savedInstanceState )
    {
        m_activity = activity;
        m_defaultOrientation = activity.getRequestedOrientation();

        EnableRotationLock();
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        Log.v( TAG, "ScreenOrientationComponent::onConfigurationChanged - " + newConfig );

        super.onConfigurationChanged( newConfig );

        int surfaceViewWidth = m_SurfaceView.getMeasuredWidth();
        int surfaceViewHeight = m_SurfaceView.getMeasuredHeight();

        switch( m_defaultOrientation )
        {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
                // For a landscape default the width is forced to be the larger side: a measured
                // 1080 by 1920 becomes 1920 by 1080. Equal sides are left as they are.
                if( surfaceViewWidth < surfaceViewHeight )
                {
                    int t = surfaceViewWidth;
                    surfaceViewWidth = surfaceViewHeight;
                    surfaceViewHeight = t;
                }
                break;

            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
                // For a portrait default the height is forced to be the larger side, so 1920 by
                // 1080 becomes 1080 by 1920.
                if( surfaceViewWidth > surfaceViewHeight )
                {
                    int t = surfaceViewWidth;
                    surfaceViewWidth = surfaceViewHeight;
                    surfaceViewHeight = t;
                }
                break;

            default:
                Log.w( TAG, "Not forcing backbuffer aspect ratio for screen orientation: " + m_defaultOrientation );
                break;
        }

        View view = (View) m_SurfaceView.getParent();
        int isEqualOrLaterThanMAPI = Build.VERSION.SDK_INT;
        // Only below API 23 are the corrected sizes written into the parent view's layout params;
        // on API 23 and later the parent layout is left as it is.
        if( isEqualOrLaterThanMAPI < 23 )
        {
            view.getLayoutParams().width = surfaceViewWidth;
            view.getLayoutParams().height = surfaceViewHeight;
        }
    }

    /**
     * This method sets up the rotation lock.
     * 
     * You will have to reboot the app to activate the
     * feature, but once it's enabled, it will automatically
     * update its orientation if the lock is off.
     **/
    private void EnableRotationLock()
    {
        // Unregistering any previous observer first means a second onCreate, for example after the
        // activity is recreated, replaces the observer instead of adding another one.
        if( m_settingsObserver != null )
        {
            m_activity.getContentResolver().unregisterContentObserver( m_settingsObserver );
            m_settingsObserver = null;
        }
        // When the lock is disabled the method ends with no observer registered, so the requested
        // orientation stays at the default.
        if( enableRotationLock() )
        {
            // Set up a rotation lock.
            m_activity.getContentResolver().registerContentObserver( Settings.System.CONTENT_URI, true, m_settingsObserver = new ContentObserver( new Handler() ) {
                @Override
                public void onChange( boolean selfChange )
                {
                    // The single-argument form forwards with a null Uri, so both delivery paths
                    // run the same check.
                    onChange( selfChange, null );
                }

                // Fires for any change under Settings.System, since the observer watches the whole
                // table with descendants; each call re-reads auto-rotate and re-applies, delivered
                // on the looper of the thread that ran onCreate.
                @Override
                public void onChange( boolean selfChange, Uri uri )
                {
                    // If the rotation lock is updated...
                    if( enableRotationLock() )
                    {
                        updateScreenOrientationConfiguration();
                    }
                }
            });
            // Applies the current auto-rotate setting once right away, since the observer only
            // fires on later changes.
            updateScreenOrientationConfiguration();
        }
    }

    /**
     * Determine the system auto rotation setting and update the current
     * orientation setting accordingly.
     */
    private void updateScreenOrientationConfiguration()
    {
        // Make sure lock is enabled.
        if( enableRotationLock() )
        {
            // Fetch the auto rotate setting.
            int autoRotation = android.provider.Settings.System.getInt( m_activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1 );

            // Update the current setting based upon the desired conditions.
            if( autoRotation == 0 )
            {
                // Auto-rotate is off (a missing setting reads as 1, meaning on): pin the side the
                // device is on now within the default's family. USER_LANDSCAPE and USER_PORTRAIT
                // are not listed and take the default branch, which restores the original request.
                switch( m_defaultOrientation )
                {
                    case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                        // Example: default SENSOR_LANDSCAPE, auto-rotate switched off while the
                        // device is held upside-down in landscape; getScreenOrientation returns
                        // REVERSE_LANDSCAPE, so the lock keeps REVERSE_LANDSCAPE instead of
                        // flipping the picture.
                        lockToLandscape();
                        break;

                    case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                        lockToPortrait();
                        break;

                    default:
                        Log.w( TAG, "Unable to lock rotation: " + m_defaultOrientation );
                        m_activity.setRequestedOrientation( m_defaultOrientation );
                }
            }
            else
            {
                // Auto-rotate is on: let the sensor pick either side of landscape or of portrait,
                // whichever family the default belongs to, even when the default was a fixed
                // LANDSCAPE or PORTRAIT.
                switch( m_defaultOrientation )
                {
                    case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                        m_activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE );
                        break;

                    case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                        m_activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT );
                        break;

                    default:
                        Log.w( TAG, "Unable to lock rotation: " + m_defaultOrientation );
                        m_activity.setRequestedOrientation( m_defaultOrientation );
                }
            }
        }
    }

    /**
     * Method that forces landscape orientation.
     **/
    private void lockToLandscape()
    {
        if( enableRotationLock() )
        {
            // Keeps reverse landscape if the device is in it now; every other reading, a portrait
            // one included, becomes normal landscape.
            if( ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE == getScreenOrientation() )
            {
                m_activity.setRequestedOrientation( android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE );
            }
            else
            {
                m_activity.setRequestedOrientation( android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
            }
        }
    }

    /**
     * Method that forces portrait orientation.
     **/
    private void lockToPortrait()
    {
        if( enableRotationLock() )
        {
            if( ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT == getScreenOrientation() )
            {
                m_activity.setRequestedOrientation( android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT );
            }
            else
            {
                m_activity.setRequestedOrientation( android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
            }
        }
    }

    /**
     * Get the current rotational orientation of the screen.
     * 
     * @return ActivityInfo.SCREEN_ORIENTATION_* orientation orientation of the screen.
     **/
    public static int getScreenOrientation()
    {
        int screenOrientation = 0;
        WindowManager winMan = (WindowManager) GetInstance().m_activity.getSystemService( Activity.WINDOW_SERVICE );
        int rotation = winMan.getDefaultDisplay().getRotation();
        int width = (int)GetInstance().getDisplayMetrics().widthPixels;
        int height = (int)GetInstance().getDisplayMetrics().heightPixels;

        // Rotation is relative to the display's natural orientation, so one rotation maps two
        // ways: on a natural-portrait device ROTATION_90 is LANDSCAPE and ROTATION_270
        // REVERSE_LANDSCAPE, while on a natural-landscape device ROTATION_90 is PORTRAIT and
        // ROTATION_270 REVERSE_PORTRAIT.
        if( isNaturalOrientationLandscape() == false )
        {
            switch( rotation )
            {
                case Surface.ROTATION_90:
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;

                case Surface.ROTATION_180:
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;

                case Surface.ROTATION_270:
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;

                case Surface.ROTATION_0:
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;

                default:
                    Log.w( TAG, "Unknown screen orientation (" + rotation + "). Defaulting to portrait." );
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }
        else
        {
            switch( rotation )
            {
                case Surface.ROTATION_90:
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;

                case Surface.ROTATION_180:
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;

                case Surface.ROTATION_270:
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;

                case Surface.ROTATION_0:
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;

                default:
                    Log.w( TAG, "Unknown screen orientation (" + rotation + "). Defaulting to landscape." );
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }

        return( screenOrientation );
    }

    public static boolean isNaturalOrientationLandscape()
    {
        WindowManager winMan = (WindowManager) GetInstance().m_activity.getSystemService( Activity.WINDOW_SERVICE );
        // Works back from the current rotation and size: with rotation 90 and 2400 by 1080, width
        // exceeds height at a quarter turn, so the natural orientation is portrait and the result
        // is false; rotation 0 with 1280 by 800 gives true. A square size always gives true.
        int rotation = winMan.getDefaultDisplay().getRotation();
        int width = GetInstance().getDisplayMetrics().widthPixels;
        int height = GetInstance().getDisplayMetrics().heightPixels;

        // If the height is greater than the width and rotation is 0 or 180, or
        // if the width is greater than the height and the rotation is 90 or 270,
        // then the natural orientation is portrait.
        if( ( ( rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 ) && height > width )
                || ( ( rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270 ) && width > height) )
        {
            return( false );
        }
        else
        {
            return( true );
        }
    }

    private DisplayMetrics getDisplayMetrics()
    {
        return m_activity.getResources().getDisplayMetrics();
    }

} //ScreenOrientationComponent
