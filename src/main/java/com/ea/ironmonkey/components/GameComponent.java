package com.ea.ironmonkey.components;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

/**
 * A part of the game that follows the activity. ComponentManager forwards every callback to each
 * registered component; a component overrides the ones it needs, the others do nothing.
 */
public abstract class GameComponent {

    public void createSurface( SurfaceView surfaceView, ViewGroup viewGroup ) { }

    public void onActivityResult( int requestCode, int resultCode, Intent data ) { }

    public void onCreate( Activity activity, Bundle savedInstanceState ) { }

    public void onRestart() { }

    public void onStart() { }

    public void onStop() { }

    public void onPause() { }

    public void onResume() { }

    public void onDestroy() { }

    public void onWindowFocusChanged( boolean hasFocus ) { }

    public void onConfigurationChanged( Configuration newConfig ) { }

    public void onSaveInstanceState( Bundle outState ) { }

    public Object onRetainNonConfigurationInstance() {
        return null;
    }

    public void onBackPressed() { }

    public void onNewIntent( Intent intent ) { }

    public void surfaceCreated( SurfaceHolder holder ) { }

    public void surfaceChanged( SurfaceHolder holder, int format, int w, int h ) { }

    public void surfaceDestroyed( SurfaceHolder holder ) { }
}
