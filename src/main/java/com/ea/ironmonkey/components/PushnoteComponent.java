package com.ea.ironmonkey.components;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * PushnoteComponent responsible for the pushNote.
 */
public class PushnoteComponent extends GameComponent
{
    private static final String TAG = "osiris-android-pn";

    private static PushnoteComponent s_instance = null;
    /**
     * Static so that GetActivity works without the instance. It is null until onCreate runs.
     */
    private static Activity s_activity = null;

    public static PushnoteComponent GetInstance()
    {
        if( s_instance == null )
        {
            s_instance = new PushnoteComponent();
        }

        return s_instance;
    }

    // Prevent external creation
    private PushnoteComponent()
    {
    }

    public static Activity GetActivity()
    {
        return s_activity;
    }

// Constants Used to store the launch urls on a bundle.
    public final static String LAUNCH_URL = "launchURL";
    /**
     * The mere presence of this extra, whatever its value, files the launch URL as a push note
     * rather than a local note.
     */
    public final static String PUSH_NOTIFICATION = "PushNotification";

// String to hold push note launch URL.
    private String pushNoteLaunchURL = null;
    // String to hold local note launch URL.
    private String localNoteLaunchURL = null;

    /**
     * Protected lifecycle method called by the GameActivity OnCreate.
     * @param activity
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState)
    {
        s_activity = activity;

        // Set the push note strings.
        Intent intent = activity.getIntent();
        // This only stores the URLs; delivery happens in onResume.
        SetLaunchURLStrings( intent );
    }

    /**
     * Protected lifecycle method called by the GameActivity onResume.
     */
    @Override
    public void onResume()
    {
        // Handle the pushNote.
        HandleLaunchURLStrings();
    }

    /**
     * Protected lifecycle method called by the GameActivity onNewIntent.
     *
     * @param intent The intent to respond, if necessary.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        // The URL is delivered straight away. The onResume that follows finds the field already
        // cleared, so it is not delivered twice.
        super.onNewIntent(intent);

        // Set the push note strings.
        SetLaunchURLStrings( intent );

        // Handle the pushNote.
        HandleLaunchURLStrings();
    }

    /**
     * Sets the push note launch url strings. This method is not called from
     * onResume as onResume is called immediately after onNewIntent. You must
     * call this method only once a new intent has been set to prevent old
     * intent data being parsed.
     *
     * @param intent
     */
    private void SetLaunchURLStrings( Intent intent )
    {
        // Check for an intent if one is given extract the push note data.
        if( intent == null )
        {
            return;
        }

        // Gets any extra parameters from the intent.
        Bundle extras = intent.getExtras();

        // Check we have some extras.
        if( extras == null || extras.isEmpty() )
        {
            return;
        }

        // Check for a launch URL.
        if( extras.get(LAUNCH_URL) != null )
        {
            // Only an intent that carries LAUNCH_URL changes either field; intents without it keep
            // any pending URL.
            String value = intent.getStringExtra(LAUNCH_URL);
            boolean isPushNotification = (extras.get(PUSH_NOTIFICATION) != null);

            if( isPushNotification )
            {
                // A newer intent overwrites an undelivered URL of the same kind.
                pushNoteLaunchURL = value;
            }
            else
            {
                localNoteLaunchURL = value;
            }
        }
    }

    /**
     * Handles any push note data by firing a native callback to the game.
     */
    private void HandleLaunchURLStrings()
    {
        // Check for a valid pushLaunchURL (first priority).
        if( pushNoteLaunchURL != null )
        {
            // Fire the callback method (nativePushnoteReceived).
            nativePushnoteReceived( pushNoteLaunchURL );

            // Clear the push note key.
            pushNoteLaunchURL = null;
        }
        // If no push note but valid localLaunchURL (second priority).
        else if( localNoteLaunchURL != null )
        {
            // Fire the callback method (nativeLocalnoteReceived).
            nativeLocalnoteReceived( localNoteLaunchURL );

            // Clear the local note key.
            localNoteLaunchURL = null;
        }
    }

    /**
     * Callback used to forward the local notification to the native side.
     *
     * @param urlString the launch URL given to the game
     */
    private native void nativeLocalnoteReceived(String urlString);

    /**
     * Callback used to forward the push notification to the native side.
     *
     * @param urlString the launch URL given to the game
     */
    private native void nativePushnoteReceived( String urlString );

} //PushnoteComponent
