package com.ea.gp.easportsufc2;

import android.view.SurfaceView;

/**
 * Interface that is used to keep GL-context
 */
public interface ContextPreserverInterface {
  /**
   * Implementations keep the given view's GL context across pauses.
   */
  void preserve(SurfaceView surfaceView);
}
