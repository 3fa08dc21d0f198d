/*
 * Process-wide singleton that connects to Google Play Games and shows or unlocks achievements for
 * one host activity. Init must run first to store the activity and build the client; then Start
 * connects and Stop disconnects, and the host must forward its activity results to
 * onActivityResult. A failed connection launches a sign-in resolution with RC_SIGN_IN when the
 * user asked for it or on the first automatic attempt, and a successful result reconnects. A
 * pending achievements request is kept in a flag and fulfilled in onConnected, and a sign-out from
 * the achievements screen is reported to native code before disconnecting.
 */
package com.ea.gp.easportsufc2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.example.games.basegameutils.BaseGameUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;

public class UFCGooglePlayServices implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "UFCGooglePlayServices";
    // Request code used to invoke sign in user interactions.
    private static final int RC_SIGN_IN = 9000;
    private static final int RC_ACHIEVEMENTS = 9001;

    /**
     * Created eagerly when the class loads; the constructor is private, so this is the only
     * instance.
     */
    private static UFCGooglePlayServices ourInstance = new UFCGooglePlayServices();

    private GoogleApiClient mGoogleApiClient;

    // Are we currently resolving a connection failure?
    private boolean mResolvingConnectionFailure = false;

    // Has the user clicked the sign-in button?
    private boolean mSignInClicked = false;

    // Set to true to automatically start the sign in flow when the Activity starts.
    // Set to false to require the user to click the button in order to sign in.
    private boolean mAutoStartSignInFlow = true;

    private Activity mActivity = null;

    /**
     * Set when achievements are requested while disconnected, so onConnected can open them once
     * the connection succeeds. It is cleared whenever sign-in fails or cannot be resolved.
     */
    private boolean bShowAchievementsAfterConnect = false;

    public static UFCGooglePlayServices getInstance() {
        return ourInstance;
    }

    private UFCGooglePlayServices() {

    }

    private boolean IsSignedIn()
    {
        boolean res = mGoogleApiClient != null && mGoogleApiClient.isConnected();
        Log.d(TAG, "IsSignedIn():" + res);
        if (!res)
        {
            Log.d(TAG, "mGoogleApiClient:" + mGoogleApiClient);
        }
        return res;
    }

    /**
     * Opens the achievements screen when connected. Otherwise it marks the request as pending and
     * connects as if the user asked, so a failure goes straight to the sign-in resolution. Does
     * nothing if Init never ran.
     */
    public void ShowAchievementsRequested()
    {
        Log.d(TAG, "ShowAchievementsRequested()");
        if( IsSignedIn() ) {
            mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), RC_ACHIEVEMENTS);
            bShowAchievementsAfterConnect = false;
        }
        else if (mGoogleApiClient != null) {
            Log.d(TAG, "ShowAchievementsRequested() - not logged in - trying to connect");
            bShowAchievementsAfterConnect = true;
            mSignInClicked = true;
            mGoogleApiClient.connect();
        }
    }

    public void Init( Activity a_activity ) {
        Log.d(TAG, "Init()");
        mActivity = a_activity;
        mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Games.API)
                .addScope(Games.SCOPE_GAMES)
                .build();
    }

    /**
     * Requires Init first, since the client is used here without a null check.
     */
    public void Start(final boolean a_signInClicked) {
        Log.d(TAG, "Start(): connecting");
        mSignInClicked = a_signInClicked;
        if( !IsSignedIn() )
            mGoogleApiClient.connect();
    }

    public void Stop()
    {
        Log.d(TAG, "Stop(): disconnecting");
        if( IsSignedIn() || (mGoogleApiClient != null && mGoogleApiClient.isConnecting()) )
            mGoogleApiClient.disconnect();
    }

    public void UnlockAchievement( final String a_id ) {
        Log.d(TAG, "UnlockAchievement(): " + a_id);
        if( IsSignedIn() )
            Games.Achievements.unlock( mGoogleApiClient, a_id );
    }

    /**
     * Implemented in native code; called here only when the player signs out from the achievements
     * screen.
     */
    public native void NotifyGooglePlayLogout();

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "onActivityResult(): requestCode=" + requestCode + " resultCode=" + resultCode);
        // A sign-in resolution has finished, so both flags are reset to let a later failure start
        // a new one. A result of OK reconnects; anything else drops the pending achievements
        // request and shows an error.
        if (requestCode == RC_SIGN_IN) {
            mSignInClicked = false;
            mResolvingConnectionFailure = false;
            if (resultCode == Activity.RESULT_OK) {
                mGoogleApiClient.connect();
            } else {
                bShowAchievementsAfterConnect = false;
                // Bring up an error dialog to alert the user that sign-in failed.
                BaseGameUtils.showActivityResultError( mActivity,requestCode,resultCode, R.string.signin_other_error);
            }
        }
        else if(requestCode == RC_ACHIEVEMENTS )
        {
            if (resultCode == GamesActivityResultCodes.RESULT_SIGN_OUT)
            {
                Log.d(TAG, "onActivityResult(): NotifyGooglePlayLogout" );
                NotifyGooglePlayLogout();
                Log.d(TAG, "onActivityResult(): mGoogleApiClient.disconnect" );
                mGoogleApiClient.disconnect();
                Log.d(TAG, "onActivityResult(): DONE" );
            }
        }
    }

    public void onConnected(Bundle connectionHint) {
        Log.d(TAG, "onConnected(): connected to Google APIs");

        if( bShowAchievementsAfterConnect ) {
            bShowAchievementsAfterConnect = false;
            mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), RC_ACHIEVEMENTS);
        }
    }

    /**
     * Reconnects right away, whatever the suspension cause.
     */
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "onConnectionSuspended(): attempting to reconnect");
        mGoogleApiClient.connect();
    }

    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed(): attempting to resolve:");
        Log.d(TAG, "onConnectionFailed(): mResolvingConnectionFailure=" + mResolvingConnectionFailure);

        Log.d(TAG, "onConnectionFailed(): mSignInClicked=" + mSignInClicked + " mAutoStartSignInFlow=" + mAutoStartSignInFlow);

        // Prevents a second resolution from starting while one is still waiting for its result in
        // onActivityResult.
        if (mResolvingConnectionFailure) {
            // already resolving
            Log.d(TAG, "onConnectionFailed(): already resolving, ignoring");
            return;
        }

        // If the sign in button was clicked or if auto sign-in is enabled,
        // launch the sign-in flow
        if( mSignInClicked || mAutoStartSignInFlow ) {
            mAutoStartSignInFlow = false;
            mSignInClicked = false;
            mResolvingConnectionFailure = true;
            // If no resolution could be started, the in-progress flag is cleared at once so the
            // next failure is handled again.
            if (!BaseGameUtils.resolveConnectionFailure(mActivity,
                    mGoogleApiClient, connectionResult,
                    RC_SIGN_IN, mActivity.getString(R.string.signin_other_error) ) ) {
                mResolvingConnectionFailure = false;
                bShowAchievementsAfterConnect = false;
            }
        }
    }
}
