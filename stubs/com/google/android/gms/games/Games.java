/*
 * Stand-in for Google Play Games' GoogleApiClient API (play-services-games is not served by the
 * registries this project reaches). API is a genuine Api, as GoogleApiClient.Builder accepts no
 * other; its client never signs in: a connection attempt fails with SIGN_IN_REQUIRED, posted to the
 * main looper. getPlayersClient: see PlayersClient.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Set;

public final class Games {

    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    private static final Api.ClientKey<SignedOutClient> CLIENT_KEY = new Api.ClientKey<>();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Games.API",
            new Api.AbstractClientBuilder<SignedOutClient, Api.ApiOptions.NoOptions>() {
                @Override
                public SignedOutClient buildClient(Context context, Looper looper, ClientSettings settings,
                        Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener listener) {
                    return new SignedOutClient(looper);
                }
            }, CLIENT_KEY);

    public static final Achievements Achievements = new Achievements();

    /** Play Games' players for a signed-in Google account (PlayersClient: never signed in here). */
    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
        return new PlayersClient();
    }

    public static final class Achievements {
        private Achievements() { }

        /** The Play Games achievements screen; only asked for while signed in. */
        public Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }

        /** Unlocks need a signed-in player, which this stand-in never has: nothing to record. */
        public void unlock(GoogleApiClient client, String id) {
        }
    }

    /** A client that is never signed in. */
    static final class SignedOutClient implements Api.Client {
        private final Handler mHandler;
        private boolean mConnecting;

        SignedOutClient(Looper looper) {
            mHandler = new Handler(looper);
        }

        @Override
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            mConnecting = true;
            mHandler.post(() -> {
                mConnecting = false;
                callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
            });
        }

        @Override public void disconnect() { mConnecting = false; }
        @Override public void disconnect(String reason) { disconnect(); }
        @Override public boolean isConnected() { return false; }
        @Override public boolean isConnecting() { return mConnecting; }
        @Override public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) { callbacks.onSignOutComplete(); }
        @Override public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) { }
        @Override public boolean requiresSignIn() { return true; }
        @Override public boolean providesSignIn() { return false; }
        @Override public boolean requiresAccount() { return false; }
        @Override public boolean requiresGooglePlayServices() { return false; }
        @Override public int getMinApkVersion() { return 0; }
        @Override public Intent getSignInIntent() { return null; }
        @Override public IBinder getServiceBrokerBinder() { return null; }
        @Override public String getEndpointPackageName() { return "com.google.android.gms"; }
        @Override public String getLastDisconnectMessage() { return null; }
        @Override public Set<Scope> getScopesForConnectionlessNonSignIn() { return Collections.emptySet(); }
        @Override public Feature[] getAvailableFeatures() { return new Feature[0]; }
        @Override public Feature[] getRequiredFeatures() { return new Feature[0]; }
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
    }
}
