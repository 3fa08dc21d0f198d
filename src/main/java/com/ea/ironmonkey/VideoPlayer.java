package com.ea.ironmonkey;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

// Video player.
public class VideoPlayer implements Application.ActivityLifecycleCallbacks
{
    /**
     * The surface view's parent at construction time. The video and background views are added to
     * it and removed from it on the UI thread.
     */
    private ViewGroup        m_ParentView;
    private VideoView        m_VideoView;
    private ImageView        m_BackgroundView;
    private long             m_DataPtr;
    /**
     * Playback position in milliseconds, saved on pause and sought to when the video is prepared
     * again.
     */
    private int              m_CurrentPosition;
    /**
     * Tells the first prepare, which reports onLoaded, apart from later prepares after a resume.
     */
    private boolean          m_Loaded;
    /**
     * Never reset, so after one stop the instance neither stops nor reports completion again.
     */
    private boolean          m_Stopped;
    private boolean          m_Skippable;
    
    // Construction.
    public VideoPlayer()
    {
        // Locate parent view.
        m_ParentView = (ViewGroup)GameActivity.GetInstance().getSurfaceView().getParent();
    }
    
    // Data pointer.
    public void setDataPtr(long dataPtr)
    {
        m_DataPtr = dataPtr;
    }
    public long getDataPtr()
    {
        return m_DataPtr;
    }

    // Skippability.
    public void setSkippable(boolean skippable)
    {
        m_Skippable = skippable;
    }
    
    // Begin load.
    public void beginLoad(final String path)
    {
        Logging.IM_TRACE(this, "beginLoad");
        // May be called from any thread. beginPlay must follow it, because beginPlayUiThread uses
        // m_VideoView.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                beginLoadUiThread(path);
            }
        });   
    }
    
    // Begin play.
    public void beginPlay()
    {
        Logging.IM_TRACE(this, "beginPlay");
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                beginPlayUiThread();
            }
        });   
    }
 
    // Begin load - UI thread.
    private void beginLoadUiThread(final String path)
    {
        // Register ourselves as activity callbacks.
        // We do this so we can do things like pause/resume as
        // the process is backgrounded/foregrounded.
        GameActivity.GetInstance().getApplication().registerActivityLifecycleCallbacks(this);
        
        // Create video view - skippagle video view.
        m_VideoView = new VideoView(m_ParentView.getContext())
        {
            // When skippable, back reports onFinished before stopping. The event still goes to
            // VideoView afterwards.
            @Override
            public boolean dispatchKeyEvent(KeyEvent event)
            {
                // If we used the back button and the movie is skippable, 
                // treat it as a completion - no error etc.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && m_Skippable)
                {
                    Logging.IM_TRACE(this, "Back key pressed and video is skippable; finishing...");
                    
                    // Inform native land.
                    onFinished();
                    
                    // Stop.
                    stopUiThread();
                }
                
                // Let VideoView process this event as well.
                return super.dispatchKeyEvent(event);
            }
        };
        
        // Prepared callback.
        // This can be called more than once, e.g. when playback is restored
        // after the app was backgrounded.
        m_VideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() 
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                Logging.IM_TRACE(this, "onPrepared");

                // Notify we've loaded if the first time.
                if (!m_Loaded)
                    onLoaded();
                
                // Otherwise restore position and play.
                // This is for handling when the app is backgrounded and restored.
                else
                {
                    // Seek before start, so a resumed video continues where onActivityPaused left
                    // it.
                    m_VideoView.seekTo(m_CurrentPosition);
                    m_VideoView.start();
                }
                
                // Internal book-keeping.
                m_Loaded = true;
            }
        });
        
        // Completion callback - fired after the movie has finished.
        m_VideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
        {
            @Override
            public void onCompletion(MediaPlayer mp) 
            {
                // Skipping sets m_Stopped, so a later completion does not report onFinished a
                // second time.
                Logging.IM_TRACE(this, "onCompletion");
                
                // Movie finished naturally. If stopUiThread() hasn't already been called for
                // some reason, do it now.
                if (!m_Stopped)
                {
                    // Notify we've finished.
                    onFinished();
                }

                // Stop.
                stopUiThread();
            }
        });
        
        // Error callback- fired on an error.
        m_VideoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            // Returning false leaves the error unhandled, so the completion listener may run
            // afterwards and call stopUiThread.
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                // Log error.
                Logging.IM_ERROR(this, "onError: what=" + what + ", extra=" + extra);

                // Notify we've encountered an error.
                VideoPlayer.this.onError();

                // Done.
                return false;
            }
        });
        
        // Relative layout params for video view - just center.
        RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams( 
            ViewGroup.LayoutParams.MATCH_PARENT, 
            ViewGroup.LayoutParams.MATCH_PARENT );

        // -1 is RelativeLayout.TRUE, which turns the centering rule on.
        videoParams.addRule( RelativeLayout.CENTER_IN_PARENT, -1 );
        
        // Add to parent.
        m_ParentView.addView( m_VideoView, videoParams );
        
        // Set URI and force to top of z-order in order to draw over game.
        m_VideoView.setVideoPath(path);
        // Without this the video surface can be drawn under the game's surface.
        m_VideoView.setZOrderOnTop(true);
        m_VideoView.requestFocus();
     }

    // Begin play - UI thread.
    public void beginPlayUiThread()
    {
        // Runs on the UI thread after beginLoadUiThread. The black background is added after the
        // video view and fills the parent.
        Logging.IM_TRACE(this, "beginPlayUiThread");
        
        // Create skippable background view.
        m_BackgroundView = new ImageView(m_ParentView.getContext())
        {
            @Override
            public boolean onTouchEvent(MotionEvent eventObject)
            {
                // m_Skippable is read at touch time, so setSkippable takes effect during playback.
                if (m_Skippable)
                {
                    // Notify we've finished and then stop.
                    onFinished();
                    stopUiThread();
                }

                // Every touch is consumed, so the game beneath gets no touches while the
                // background is up.
                return true;
            }
        };
        
        // Relative layout params for video view - just center.
        RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams( 
            ViewGroup.LayoutParams.MATCH_PARENT, 
            ViewGroup.LayoutParams.MATCH_PARENT );

        backgroundParams.addRule( RelativeLayout.CENTER_IN_PARENT, -1 ); 
        

        // Fill background with black in order to hide game.
        m_BackgroundView.setBackgroundColor(Color.BLACK);
        
        // Add to parent.
        m_ParentView.addView( m_BackgroundView, backgroundParams );
        
        // Start the movie.
        m_VideoView.start();
    }

    // Stop.
    private void stopUiThread()
    {
        // Is it stopped already? This can happen when the video
        // finishes naturally.
        if (!m_Stopped)
        {
            Logging.IM_TRACE(this, "stopUiThread");
            
            // Record we're stopped.
            m_Stopped = true;
            
            // Remove background from parent.
            if (m_BackgroundView != null)
            {
                Logging.IM_TRACE(this, "Removing background view");
                
                m_ParentView.removeView(m_BackgroundView);
                m_BackgroundView = null;
            }

            // Stop playback from parent.
            if (m_VideoView != null)
            {
                Logging.IM_TRACE(this, "Stopping playback");
                // Playback stops before the view is removed, and both fields are nulled so later
                // lifecycle calls find no view.
                m_VideoView.stopPlayback();
                
                // Remove video view from parent.
                Logging.IM_TRACE(this, "Removing video view");
                m_ParentView.removeView(m_VideoView);
                m_VideoView = null;
            }
            
            // Unregister ourselves as activity callbacks.
            // We do this when we've either finished naturally, or
            // been skipped.
            GameActivity.GetInstance().getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }
    
    // Run on UI thread.
    private final void runOnUiThread(Runnable r)
    {
        GameActivity.GetInstance().runOnUiThread(r);
    }
        
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity)
    {
        // Check for our activity first.
        if (activity == GameActivity.GetInstance())
        {
            // The callbacks are registered only from beginLoadUiThread until stopUiThread, while
            // m_VideoView is non-null.
            Logging.IM_TRACE(this, "onActivityPaused");
            
            // Pause and record current position.
            m_VideoView.pause();
            // Read after pausing, so the saved position is where playback actually stopped.
            m_CurrentPosition = m_VideoView.getCurrentPosition();
            
            Logging.IM_TRACE(this, "current position = " + m_CurrentPosition);
        }
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        // Check for our activity first.
        if (activity == GameActivity.GetInstance())
        {
            Logging.IM_TRACE(this, "onActivityResumed");
            // Resuming makes the view prepare again, and onPrepared then seeks to
            // m_CurrentPosition and starts.
            m_VideoView.resume();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) { }
    
    // Native callbacks.
    private native void onLoaded();
    private native void onError();
    private native void onFinished();
}
