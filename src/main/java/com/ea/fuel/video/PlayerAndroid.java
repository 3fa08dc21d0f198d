/*
 * Places an Android MediaPlayer and a SurfaceView inside a shared RelativeLayout so that native
 * code can load, play, pause, stop and position a video. Startup must run first to store the
 * static activity and layout, and init then creates the player and surface before any other call.
 * Most view and callback work goes through runOnUiThreadAndWait, which blocks the calling thread
 * on mLock until the posted runnable calls notifyUiThreadOperationCompleted. The flags
 * mIsPrepared, mIsPlaying and mIsPaused are shared between the app-thread calls and the player
 * callbacks, so a play requested before preparation finishes is started later from onPrepared.
 * Prepared, completion and error events are forwarded to native methods.
 */
package com.ea.fuel.video;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.IOException;

public class PlayerAndroid implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
    MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {

  /**
   * Created by init and released and set to null by destroy; load, stop and pause use it without a
   * null check.
   */
  public MediaPlayer mMediaPlayer;

  public SurfaceView mSurfaceView;

  /**
   * Frame rectangle in layout pixels, set by onSetFrame; ResizeSurface fits the video inside it.
   */
  public int mViewX;
  public int mViewY;
  public int mViewWidth;
  public int mViewHeight;
  /**
   * Static, so every instance shares this layout and the activity below; Startup must set both
   * before init posts work through mActivity.
   */
  public static RelativeLayout mRelativeLayout;
  public static Activity mActivity;

  /**
   * Used both as the monitor for the UI-thread wait/notify handshake and to keep play and the
   * start check in onPrepared from interleaving.
   */
  private Object mLock = new Object();
  /**
   * Set by the synchronous prepare in load or by onPrepared, and cleared by stop.
   */
  private boolean mIsPrepared = false;
  /**
   * Records that playback was requested, not that the player is running; play sets it even before
   * preparation.
   */
  private boolean mIsPlaying = false;
  private boolean mIsPaused = false;
  private static final boolean DEBUG_LOG_ENABLED = true;

  public static void Startup(Activity activity, RelativeLayout relativeLayout) {
    mActivity = activity;
    mRelativeLayout = relativeLayout;
    Log("STARTUP: " + mActivity + ", " + mRelativeLayout);
  }

  /**
   * Declared with a void return type, so this is an ordinary method and not a constructor; it does
   * nothing.
   */
  public void PlayerAndroid() {
  }

  private static void Log(String message) {
    if (DEBUG_LOG_ENABLED) {
      Log.d("PlayerAndroid", "[VIDEO] " + message);
    }
  }

  /**
   * Logs at error level whatever DEBUG_LOG_ENABLED says, then passes the message to native code.
   */
  private void NotifyError(String message) {
    Log.e("PlayerAndroid", "[VIDEO] " + message);
    OnErrorNativeImpl(message);
  }

  /**
   * Each UI runnable must end with this call, or the thread waiting in runOnUiThreadAndWait stays
   * blocked.
   */
  public void notifyUiThreadOperationCompleted() {
    Log("notifyUiThreadOperationCompleted");
    synchronized (mLock) {
      Log("notifyUiThreadOperationCompleted - Lock acquired...");
      mLock.notifyAll();
    }
  }

  /**
   * The lock is held while posting, so the UI runnable cannot notify until wait has released it,
   * and the notify is not lost. On the main thread runOnUiThread runs the runnable at once and no
   * wait happens. Any exception, including an interrupt, is only logged.
   */
  public void runOnUiThreadAndWait(Runnable runnable) {
    Log("runOnUiThreadAndWait");
    synchronized (mLock) {
      try {
        Log("runOnUiThreadAndWait - Lock acquired...");
        mActivity.runOnUiThread(runnable);
        Log("runOnUiThreadAndWait - Finished running on UI thread...");
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
          Log("wait...");
          mLock.wait();
          Log("...wait");
        }

      } catch (Exception e) {
        Log("Error: " + e.getLocalizedMessage());
      }
    }
  }

  // Public Methods

  public void init() {
    // Views must be created on the UI thread, so setup is posted there and this thread waits for
    // it.
    Log("Init - App Thread...");

    // Captured so the listeners registered inside the Runnable are this player and not the
    // Runnable.
    final PlayerAndroid playerAndroid = this;
    Runnable uiThreadRunnable = new Runnable() {
      public void run() {
        Log("Init - UI Thread...");
        try {
          /* Init the MediaPlayer for Video with all Listeners */
          Log("Init - Create MediaPlayer");
          mMediaPlayer = new MediaPlayer();
          mMediaPlayer.setOnPreparedListener(playerAndroid);
          mMediaPlayer.setOnVideoSizeChangedListener(playerAndroid);
          mMediaPlayer.setOnCompletionListener(playerAndroid);
          mMediaPlayer.setOnErrorListener(playerAndroid);

          /* Init the SurfaceView */
          Log("Init - Create SurfaceView");
          mSurfaceView = new SurfaceView(mActivity);
          mSurfaceView.getHolder().addCallback(playerAndroid);
          mRelativeLayout.addView(mSurfaceView);
          mSurfaceView.setZOrderOnTop(true);

          /* Size the frame to the full display by default */
          Log("Init - Get WindowService");
          WindowManager wm =
              (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
          Log("Init - Get WindowService SUCCESS");
          Point size = new Point();
          Log("Init - GetDefaultDisplay realSize");
          // Real size is the full default display, including areas used by system decorations.
          wm.getDefaultDisplay().getRealSize(size);
          Log("Init - GetDefaultDisplay SUCCESS: " + size.x + ", " + size.y);
          // Runs on the UI thread, so ResizeSurface executes inline; the player has no source yet,
          // so its video width is zero and the surface gets the whole display.
          onSetFrame(0, 0, size.x, size.y);

          Log("...Init - UI Thread");
          notifyUiThreadOperationCompleted();
        } catch (Throwable ex) {
          Log("Error: " + ex.getLocalizedMessage());
          ex.printStackTrace();
        }
      }
    };

    runOnUiThreadAndWait(uiThreadRunnable);
    Log("...Init - App Thread");
  }

  public void load(final String path) {
    Log("Load");

    try {
      // The 11-character prefix marks an APK asset, so "appbundle:/videos/intro.mp4" opens
      // "videos/intro.mp4" and is prepared at once. Any other path is prepared asynchronously, and
      // mIsPrepared is set later in onPrepared.
      if (path.startsWith("appbundle:/")) {
        String cutPath = path.substring(11, path.length());
        AssetManager am = mActivity.getAssets();
        AssetFileDescriptor afd = am.openFd(cutPath);
        mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        // Synchronous
        mMediaPlayer.prepare();
        mIsPrepared = true;
      } else {
        mMediaPlayer.setDataSource(path);
        // Asynchronous
        mMediaPlayer.prepareAsync();
      }
    } catch (IOException e) {
      NotifyError("Failed to open video: " + path + " - Exception: " + e);
    }
  }

  public void play() {
    Log("Play");
    // If play comes first, the flags are set here and onPrepared starts playback once preparation
    // completes.
    synchronized (mLock) {
    // Check if we can play the video since a prepared call may not have come in yet
    if (mIsPrepared && (mMediaPlayer != null)) {
      // Prepared and ready to play
      Log("Prepared - STARTING");
      mMediaPlayer.start();
    } else {
      Log("NOT Prepared - WAITING");
      // Do nothing for now - we will handle this in the onPrepared callback later
    }
    mIsPlaying = true;
    mIsPaused = false;
    }
  }

  public void stop() {
    Log("Stop...");
    // Cleared first so that a later onPrepared does not start playback.
    mIsPlaying = false;

    try {
      if (mIsPrepared) {
        mMediaPlayer.stop();
        mIsPrepared = false;
      }
      // Back to the idle state, also after a failed prepare, so the next load() can set a data
      // source; play() waits for it.
      mMediaPlayer.reset();
    } catch (Exception e) {
      NotifyError("Failed to reset media player state - Exception: " + e);
    }

    Log("...Stop");
  }

  public void pause() {
    Log("Pause");
    // mIsPlaying stays true, so a later play calls start again and resumes.
    if (mIsPrepared && mIsPlaying && !mIsPaused) {
      mMediaPlayer.pause();
      mIsPaused = true;
    }
  }

  public boolean isPlaying() {
    Log("Is Playing");

    // Asks the player for its real state rather than the mIsPlaying flag; false after destroy.
    if (mMediaPlayer != null) {
      return mMediaPlayer.isPlaying();
    }

    return false;
  }

  public void destroy() {
    Log("Destroy - App Thread...");

    Runnable uiThreadRunnable = new Runnable() {
      public void run() {
        Log("Destroy - UI Thread...");

        // Reset before release, and the field is set to null so later null checks in isPlaying and
        // ResizeSurface see that no player exists.
        if (mMediaPlayer != null) {
          mMediaPlayer.reset();
          mMediaPlayer.release();
          mMediaPlayer = null;
        }

        mRelativeLayout.removeView(mSurfaceView);
        mSurfaceView = null;

        Log("...Destroy - UI Thread");
        notifyUiThreadOperationCompleted();
      }
    };

    runOnUiThreadAndWait(uiThreadRunnable);
    Log("...Destroy - App Thread");
  }

  // MediaPlayer.OnPreparedListener Implementation

  public void onPrepared(MediaPlayer mediaPlayer) {
    Log("Prepared - App Thread...");

    Runnable uiThreadRunnable = new Runnable() {
      public void run() {
        // Set inside the UI runnable, before native code is told the size and duration.
        mIsPrepared = true;
        Log("Prepared - UI Thread...");
        // Communicate resolution and duration of video to EA Fuel
        OnPreparedNativeImpl(mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight(),
            mMediaPlayer.getDuration());
        // Start if we should be playing
        synchronized (mLock) {
        // Starts only if play was requested and neither pause, stop nor completion has cleared
        // that request since.
        if (mIsPlaying && !mIsPaused && mMediaPlayer != null) {
          Log("Starting play now...");
          mMediaPlayer.start();
        }
        }
        Log("...Prepared - UI Thread");
        notifyUiThreadOperationCompleted();
      }
    };

    runOnUiThreadAndWait(uiThreadRunnable);
    Log("...Prepared - App Thread");
  }

  // MediaPlayer.OnCompletionListener Implementation

  public void onCompletion(MediaPlayer mediaPlayer) {
    Log("Complete - App Thread...");

    Runnable uiThreadRunnable = new Runnable() {
      public void run() {
        Log("Complete - UI Thread...");
        // Clearing the request keeps surfaceCreated from restarting a finished video.
        mIsPlaying = false;

        OnCompletionNativeImpl();
        Log("...Complete - UI Thread");
        notifyUiThreadOperationCompleted();
      }
    };

    runOnUiThreadAndWait(uiThreadRunnable);
    Log("...Complete - App Thread");
  }

  // MediaPlayer.OnVideoSizeChangedListener Implementation

  public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
    Log("On Video Size Changed( " + width + ", " + height + ")");

    // Fits the surface again now that the video's real dimensions are known.
    ResizeSurface();
  }

  // MediaPlayer.OnErrorListener Implementation

  @Override
  public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
    // Builds "WHAT : EXTRA"; for example, an unlisted what of 5 with MEDIA_ERROR_IO gives "5
    // (Unexpected) : MEDIA_ERROR_IO".
    String errorStr = "";
    switch (what) {
      case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
        errorStr += "MEDIA_ERROR_SERVER_DIED";
        break;
      case MediaPlayer.MEDIA_ERROR_UNKNOWN:
        errorStr += "MEDIA_ERROR_UNKNOWN";
        break;
      default:
        errorStr += String.valueOf(what) + " (Unexpected)";
        break;
    }

    switch (extra) {
      case MediaPlayer.MEDIA_ERROR_IO:
        errorStr += " : MEDIA_ERROR_IO";
        break;
      case MediaPlayer.MEDIA_ERROR_MALFORMED:
        errorStr += " : MEDIA_ERROR_MALFORMED";
        break;
      case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
        errorStr += " : MEDIA_ERROR_UNSUPPORTED";
        break;
      case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
        errorStr += " : MEDIA_ERROR_TIMED_OUT";
        break;
      case MediaPlayer.MEDIA_ERROR_SYSTEM:
        errorStr += " : MEDIA_ERROR_SYSTEM";
        break;
      default:
        errorStr += " : " + String.valueOf(extra) + " (Unexpected)";
        break;
    }

    NotifyError(errorStr);
    // Returning true marks the error as handled, so MediaPlayer does not go on to call
    // onCompletion.
    return true;
  }

  // SurfaceHolder.Callback Implementation

  public void surfaceCreated(SurfaceHolder holder) {
    Log("Surface Created");
    // Rendering needs a surface, so the display is attached only once the surface exists.
    if (mMediaPlayer != null) {
      mMediaPlayer.setDisplay(holder);
    }

    // Repeats a pending play request; play starts the player only if it is already prepared.
    if (mIsPlaying && !mIsPaused) {
      play();
    }
  }

  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    Log("Surface Changed( " + format + ", " + width + ", " + height + ")");
  }

  public void surfaceDestroyed(SurfaceHolder holder) {
    Log("Surface Destroyed");

    if (mMediaPlayer != null) {
      // Only pauses the player and leaves mIsPaused false, so surfaceCreated resumes playback
      // through play.
      if (mIsPrepared && mIsPlaying) {
        mMediaPlayer.pause();
      }
    }
  }


  public void onSetFrame(int x, int y, int width, int height) {
    Log("On Set Frame...");
    mViewX = x;
    mViewY = y;
    mViewWidth = width;
    mViewHeight = height;

    ResizeSurface();
    Log("...On Set Frame");
  }

  private void ResizeSurface() {
    Log("Resize Surface - App Thread...");

    Runnable uiThreadRunnable = new Runnable() {
      public void run() {
        Log("Resize Surface - UI Thread...");
        int width = mViewWidth;
        int height = mViewHeight;
        int x = mViewX;
        int y = mViewY;

        if (mMediaPlayer != null) {
          // A zero video width means the size is still unknown, and the surface fills the whole
          // frame. Example: a 1920x1080 video (ratio about 1.78) in a 1080x1080 frame is wider, so
          // height = (int)(1080/1.78) = 607 and y = 0 + 540 - 303 = 237. Equal ratios also fill
          // the frame.
          if (mMediaPlayer.getVideoWidth() != 0) {
            float videoAspectRatio = (float) mMediaPlayer.getVideoWidth() /
                mMediaPlayer.getVideoHeight();
            // Float division, so a zero frame height gives infinity here rather than throwing.
            float viewAspectRatio = (float) mViewWidth / mViewHeight;

            if (videoAspectRatio > viewAspectRatio) {
              // We may have to shrink the height to fit depending on the aspect ratio
              // Width fill
              height = (int) (mViewWidth / videoAspectRatio);
              // Vertically center video
              y = mViewY + mViewHeight / 2 - height / 2;
            } else if (videoAspectRatio < viewAspectRatio) {
              // We may have to shrink the width to fit depending on the aspect ratio
              // Height fill
              width = (int) (mViewHeight * videoAspectRatio);
              // Horizontally center video
              x = mViewX + mViewWidth / 2 - width / 2;
            }
          }

          RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
          // RelativeLayout margins place the surface's top-left corner at (x, y).
          layoutParams.leftMargin = x;
          layoutParams.topMargin = y;
          mRelativeLayout.updateViewLayout(mSurfaceView, layoutParams);

          Log("...Resize Surface - UI Thread(" + x + ", " + y + ", " + width + ", " + height + ")");
        }

        // Called outside the null check so the waiting thread is released even when there is no
        // player.
        notifyUiThreadOperationCompleted();
      }
    };

    runOnUiThreadAndWait(uiThreadRunnable);
    Log("...Resize Surface - App Thread");
  }

  // These are implemented in native code
  public native void OnPreparedNativeImpl(int videoWidth, int videoHeight, int duration);

  /**
   * Invoked from onCompletion on the UI thread after mIsPlaying is cleared.
   */
  public native void OnCompletionNativeImpl(); // Called when the video completes successfully

  /**
   * Reached through NotifyError, from load and stop failures and from onError.
   */
  public native void OnErrorNativeImpl(String message); // Called when the video stops due to an error
}
