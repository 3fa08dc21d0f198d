package com.ea.gp.easportsufc2;

import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceView;

/**
 * Implementation of ContextPreserverInterface which keeps GL-context when app is in background
 */
public class ContextPreserver implements ContextPreserverInterface {
  /**
   * The view must be a GLSurfaceView, or the cast throws ClassCastException.
   */
  @Override
  public void preserve(SurfaceView surfaceView) {
    Log.d("ContextPreserver", "Context is finally preserved");
    ((GLSurfaceView)surfaceView).setPreserveEGLContextOnPause(true);
  }
}
