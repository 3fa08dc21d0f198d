package com.ea.ironmonkey.components;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

/**
 * Singleton that shows a splash image as the background of the game's SurfaceView and clears it
 * again. The image comes from SetSplashID, and the static setters go through GetInstance so
 * callers need no instance.
 */
public class SplashScreenComponent extends GameComponent {

    private static final String TAG = "osiris-android";
    private static SplashScreenComponent s_instance = null;
    //Message to send to the UI thread when the async splash screen task is complete
    private static int SPLASH_TASK_COMPLETE_MSG = 45636;

    /**
     * Resource id of the splash drawable. 0 means none, and enabling the splash while this is
     * still 0 shows nothing and sends no completion message.
     */
    private static int m_splashID = 0;
    private boolean splashScreenEnabled = false;
    private SurfaceView m_SurfaceView = null;
    private Activity m_Activity = null;

    private SplashScreenComponent() { }

    public static SplashScreenComponent GetInstance() {
        if(s_instance == null) {
            s_instance = new SplashScreenComponent();
        }
        return s_instance;
    }

    @Override
    public void createSurface(SurfaceView surface, ViewGroup userInputOverlay) {
        // Must be set before the splash is enabled, because each task captures the view when it is
        // posted.
        m_SurfaceView = surface;
    }

    /**
     * Runs on every surface creation, so the splash is shown again each time a new surface
     * appears.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // showing the splash screen once the surface has been created
        setSplashEnabled(true);
    }

    @Override
    public void onCreate(Activity activity, Bundle bundle) {
        m_Activity = activity;
    }

    // Called once the splash screen task has enabled the splash screen; currently does nothing.
    private void postSplashEnabledSurfaceCreatedCallback() {
    }

    public static void SetSplashID(int splashID)
    {
        m_splashID = splashID;
    }

    /** Get the active state of the splash screen */
    public static boolean GetSplashEnabled() {

        return GetInstance().splashScreenEnabled;
    }

    /** Set the active state of the splash screen */
    public static void SetSplashEnabled (boolean allowSplash) {

        GetInstance().setSplashEnabled(allowSplash);
    }

    private void setSplashEnabled (boolean allowSplash) {

        Log.w(TAG, "SplashScreenComponent::SetSplashEnabled called with status " + allowSplash);

        // The flag changes before posting, so it reads as the requested state even if posting
        // fails below.
        splashScreenEnabled = allowSplash;
        try {
            Handler msgHandler = null;
            // LocalHandler binds to the calling thread's Looper, which a plain worker thread may
            // not have. Without one no completion message comes back.
            if(Looper.myLooper() != null) {
                msgHandler = new LocalHandler(this);
            }
            int splashResourceId;
            if (allowSplash) {
                splashResourceId = m_splashID;
            } else {
                // Disabling always passes 0, whatever m_splashID holds.
                splashResourceId = 0;
            }
            // launch the task to render the splash screen on the main thread
            Handler main = new Handler(Looper.getMainLooper());
            // View calls must run on the main thread, so the task is posted there even when this
            // is called from it.
            main.post(new SplashScreenTask(msgHandler, m_SurfaceView, splashResourceId, m_Activity));
        } catch (Exception e) {
            Log.e(TAG, "SplashScreenComponent::SetSplashEnabled> " + e.getMessage());
        }
    }

    /**
     * takes care of callbacks that should be executed on the thread that changed the splash state
     */
    class LocalHandler extends Handler {
        private SplashScreenComponent m_Component = null;

        LocalHandler(SplashScreenComponent cmpt) {
            super(Looper.myLooper());
            m_Component = cmpt;
        }

        @Override
        public void handleMessage(Message msg) {
            if(msg.what == SPLASH_TASK_COMPLETE_MSG) {
                m_Component.postSplashEnabledSurfaceCreatedCallback();
            }
        }
    }

    class SplashScreenTask implements Runnable {

        private Handler m_Handler = null;
        private SurfaceView m_View = null;
        private int m_SplashResourceId = 0;
        private Activity m_Activity = null;

        SplashScreenTask(Handler handler, SurfaceView surfaceView, int splashResource, Activity activity) {
            this.m_Handler = handler;
            this.m_View = surfaceView;
            this.m_SplashResourceId = splashResource;
            this.m_Activity = activity;
        }

        @Override
        public void run() {
            // A resource id of 0 clears the background. Without an activity the resource is set
            // directly, with no density selection.
            if (m_Activity == null || m_SplashResourceId == 0) {
                this.m_View.setBackgroundResource(m_SplashResourceId);
            } else {
                // getting the correct version of drawable regarding the screen density.
                DisplayMetrics displaymetrics = new DisplayMetrics();
                m_Activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                // Picks the variant for the display's density, e.g. the xxhdpi image on a 480 dpi
                // screen.
                Drawable splash = m_Activity.getResources().getDrawableForDensity(m_SplashResourceId, displaymetrics.densityDpi);
                this.m_View.setBackgroundDrawable(splash);
            }
            Log.w(TAG, "SplashScreenComponent::SplashScreenTask::run   Splash screen is now " + ((m_SplashResourceId != 0) ? "Enabled" : "Disabled"));

            // Only enabling with a real image notifies the caller's thread. Disabling sends
            // nothing.
            if (m_Handler != null && m_SplashResourceId != 0) {
                this.m_Handler.sendEmptyMessage(SPLASH_TASK_COMPLETE_MSG);
            }
        }
    }
}
