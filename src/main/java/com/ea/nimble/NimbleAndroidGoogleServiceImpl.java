/*
 * Manages Google Play Games sign-in for a registered component and tracks a login state that
 * native code is told about on each change. restore and resume read persisted values and, when
 * auto-login is stored, start a silent sign-in; login starts an interactive one, and logout signs
 * out and clears the stored values. signIn builds GoogleSignInOptions, reuses the last signed-in
 * account when it already grants the scopes, otherwise tries silentSignIn and, when interactive,
 * launches the sign-in activity whose result returns through onActivityResult. Every sign-in path
 * ends in handleSignInResult, which moves the state through updateState and answers each pending
 * callback once.
 */
package com.ea.nimble;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NimbleAndroidGoogleServiceImpl extends Component
        implements INimbleAndroidGoogleService, LogSource, IApplicationLifecycle.ActivityEventCallbacks {
    /**
     * Persisted flag set to true after a successful sign-in; when it reads true, restore and
     * resume attempt a silent sign-in.
     */
    private static final String PERSISTENCE_KEY_ENABLE_AUTO_LOGIN = "autoLogin";
    /**
     * Persisted list of the scopes used by the last successful sign-in, reloaded into mScopes by
     * restore.
     */
    private static final String PERSISTENCE_KEY_LOGIN_SCOPES = "loginScopes";
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to pick out
     * the sign-in activity's result.
     */
    private static final int RC_SIGN_IN = 43214;

    /**
     * Set only through updateState, which passes null for every state except LOGGED_IN, so a
     * non-null player means a logged-in account.
     */
    private Player mPlayer = null;
    /**
     * Scopes of the current or pending login; null means only the default games sign-in options
     * are requested.
     */
    private ArrayList<String> mScopes = null;

    /**
     * At most one pending callback per request kind; a new login or server auth code request
     * replaces the stored callback before signIn runs.
     */
    private RequestCallback mLoginCallback = null;
    private RequestCallback mServerAuthCodeCallback = null;
    /**
     * Starts as INITIALIZING so the manifest check in restore runs only before any other state has
     * been set.
     */
    private INimbleAndroidGoogleService.State mState = INimbleAndroidGoogleService.State.INITIALIZING;

    /**
     * Creates the single instance through the private constructor and registers it under the same
     * id that getComponentId returns.
     */
    private static void initialize() {
        Base.registerComponent(new NimbleAndroidGoogleServiceImpl(), "com.ea.nimble.android.google");
    }

    private NimbleAndroidGoogleServiceImpl() {
    }

    @Override
    public String getComponentId() {
        return "com.ea.nimble.android.google";
    }

    /**
     * Looks up the registered instance by id and casts it to this class.
     */
    public static NimbleAndroidGoogleServiceImpl getComponent() {
        return (NimbleAndroidGoogleServiceImpl) Base.getComponent("com.ea.nimble.android.google");
    }

    @Override
    public String getLogSourceTitle() {
        return "GoogleService";
    }

    @Override
    public void restore() {
        Log.Helper.LOGPUBLICFUNC(this);

        // Only performs app configuration check at init time
        if (mState == State.INITIALIZING) {
            // Without the Play Games app id in the manifest meta-data the component becomes
            // DISABLED, and neither restore nor resume does anything more.
            if (!NimbleApplicationConfiguration.configValueExists("com.google.android.gms.games.APP_ID")) {
                Log.Helper.LOGV(this, "Feature disabled as Google Games APP_ID not found in the manifest.");
                updateState(State.DISABLED, null);
            }
        }

        if (mState != State.DISABLED) {
            // Registers for activity events so onActivityResult receives the interactive sign-in
            // result; resume does not register again.
            ApplicationLifecycle.getComponent().registerActivityEventCallbacks(this);
            Persistence persistenceObj =
                    PersistenceService.getPersistenceForNimbleComponent("com.ea.nimble.android.google", Persistence.Storage.DOCUMENT);
            // Holds whatever the last successful sign-in stored; it is null when nothing was
            // stored or logout cleared it.
            mScopes = (ArrayList<String>) persistenceObj.getValue(PERSISTENCE_KEY_LOGIN_SCOPES);
            // A missing key counts as false, so a fresh install starts LOGGED_OUT without
            // contacting Google.
            boolean enableAutoLogin = persistenceObj.hasKey(PERSISTENCE_KEY_ENABLE_AUTO_LOGIN) &&
                    persistenceObj.getBoolValue(PERSISTENCE_KEY_ENABLE_AUTO_LOGIN);
            if (enableAutoLogin) {
                Log.Helper.LOGV(this, "Attempting silent auto-login at launch");
                // Silent only: if no account can be signed in without UI, handleSignInResult ends
                // in LOGGED_OUT instead of showing a dialog. No scopes are passed, so only the
                // default games scopes are checked.
                signIn(false, null, null);
            } else {
                Log.Helper.LOGV(this, "Silent auto-login disabled, Updating state as LOGGED_OUT at launch");
                updateState(State.LOGGED_OUT, null);
            }
        }
    }

    @Override
    public void resume() {
        Log.Helper.LOGPUBLICFUNC(this);

        if (mState != State.DISABLED) {
            // Same auto-login decision as restore, but mScopes is not reloaded and no callbacks
            // are registered.
            Persistence persistenceObj =
                    PersistenceService.getPersistenceForNimbleComponent("com.ea.nimble.android.google", Persistence.Storage.DOCUMENT);
            boolean enableAutoLogin = persistenceObj.hasKey(PERSISTENCE_KEY_ENABLE_AUTO_LOGIN) &&
                    persistenceObj.getBoolValue(PERSISTENCE_KEY_ENABLE_AUTO_LOGIN);
            if (enableAutoLogin) {
                Log.Helper.LOGV(this, "Attempting silent auto-login at resume");
                // With no login callback pending, this result only changes the state; a matching
                // account and player id leave the state unchanged and send no notification.
                signIn(false, null, null);
            } else {
                Log.Helper.LOGV(this, "Silent auto-login disabled, Updating state as LOGGED_OUT at resume");
                updateState(State.LOGGED_OUT, null);
            }
        }
    }

    private void updateState(INimbleAndroidGoogleService.State state, Player player) {
        Log.Helper.LOGFUNC(this);

        // A missing player compares as no id, so the account-switch test below also works when
        // either side is null.
        String oldPlayerId = (mPlayer != null) ? mPlayer.getPlayerId() : "";
        String newPlayerId = (player != null) ? player.getPlayerId() : "";

        // Any real state change replaces the player and sends one notification; for example
        // LOGGED_OUT to LOGGED_IN with player A sends one.
        if (mState != state) {
            Log.Helper.LOGV(this, "Internal state changed.");
            mPlayer = player;
            mState = state;
            sendStateChange();
        } else if (state == INimbleAndroidGoogleService.State.LOGGED_IN && !oldPlayerId.equals(newPlayerId)) {
            Log.Helper.LOGV(this, "Account switch from %s to %s, logout first before login", oldPlayerId, newPlayerId);
            mPlayer = null;
            mState = INimbleAndroidGoogleService.State.LOGGED_OUT;
            sendStateChange();

            Log.Helper.LOGV(this, "Account switch login");
            mPlayer = player;
            mState = INimbleAndroidGoogleService.State.LOGGED_IN;
            sendStateChange();
        }
    }

    private void sendStateChange() {
        // Hands the native notification to Utility.runOnWorkerThread instead of calling it in
        // line, once per state change.
        Utility.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                notifyStateChange();
            }
        });
    }

    @Override
    public State getState() {
        Log.Helper.LOGPUBLICFUNC(this);

        return mState;
    }

    @Override
    public void login(ArrayList<String> scopes, RequestCallback callback) {
        Log.Helper.LOGPUBLICFUNC(this);

        // A login while already logged in is skipped only when the scopes match; otherwise the
        // state drops to LOGGED_OUT and a fresh sign-in starts.
        if (mState == INimbleAndroidGoogleService.State.LOGGED_IN) {
            // Null scopes count as a match; otherwise order is ignored, so stored [a, b] matches
            // requested [b, a] through containsAll plus equal size.
            if (scopes == null
                    || (mScopes != null && mScopes.containsAll(scopes) && mScopes.size() == scopes.size())) {
                // Already logged in with the same options, do nothing, return with the current login state
                String msg = "Already logged-in with the same scopes, return with no operation.";
                Log.Helper.LOGW(this, msg);
                // The caller is answered at once through the error slot with
                // ACCOUNT_ALREADY_LOGGED_IN, so callback must be non-null on this path.
                callback.callback(
                        null,
                        new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_ALREADY_LOGGED_IN, msg));

                return;
            } else {
                // If we change scopes, we need logout the previous logged login explicitly
                Log.Helper.LOGV(this, "Login with new scopes, we logout the previous authentication explicitly to ensure the consistent expectation");
                // Only the local state changes here and listeners are notified; the Google account
                // stays signed in and signIn below may reuse it.
                updateState(INimbleAndroidGoogleService.State.LOGGED_OUT, null);
            }
        }

        // Stored before signIn so a successful result persists these scopes and answers this
        // callback.
        mScopes = scopes;
        mLoginCallback = callback;
        signIn(true, scopes, null);
    }

    @Override
    public void logout() {
        Log.Helper.LOGPUBLICFUNC(this);

        // The client is built from the current activity with the default games options, whatever
        // scopes were used to sign in.
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(
                ApplicationEnvironment.getCurrentActivity(),
                GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        // The returned task is not awaited; the state below turns LOGGED_OUT at once.
        googleSignInClient.signOut();

        Persistence persistenceObj =
                PersistenceService.getPersistenceForNimbleComponent("com.ea.nimble.android.google", Persistence.Storage.DOCUMENT);
        // Clearing both stored values keeps a later restore or resume from silently signing back
        // in with the old scopes.
        persistenceObj.setValue(PERSISTENCE_KEY_ENABLE_AUTO_LOGIN, null);
        persistenceObj.setValue(PERSISTENCE_KEY_LOGIN_SCOPES, null);
        persistenceObj.synchronize();

        mScopes = null;

        updateState(INimbleAndroidGoogleService.State.LOGGED_OUT, null);
    }

    @Override
    public void requestUserInfo(RequestCallback callback) {
        Log.Helper.LOGPUBLICFUNC(this);

        // Check if we have a player. If we have one, it means we check login already
        if (mPlayer != null) {
            Map<String, Object> map = new HashMap<>();

            String playerId = mPlayer.getPlayerId();

            // playerId check
            if (Utility.validString(playerId)) {
                // On success the map always holds playerId and displayName; iconImageUri and title
                // are added only when present. The callback must be non-null on every path.
                map.put("playerId", playerId);

                // safeString is applied so displayName is always stored, even when the player has
                // no name.
                String displayName = Utility.safeString(mPlayer.getDisplayName());
                map.put("displayName", displayName);

                Uri iconImageUri = mPlayer.getIconImageUri();
                if (iconImageUri != null) {
                    String iconImageUrl = iconImageUri.toString();
                    map.put("iconImageUri", iconImageUrl);
                }

                String title = mPlayer.getTitle();
                if (Utility.validString(title)) {
                    map.put("title", title);
                }

                callback.callback(map, null);
            } else {
                callback.callback(
                        null,
                        new NimbleGoogleError(NimbleGoogleError.Code.INVALID_PLAYER_ID_FROM_GOOGLE, "PlayerId from google is invalid."));
            }
        } else {
            callback.callback(
                    null,
                    new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_LOGIN_REQUIRED, "User info not available."));
        }
    }

    @Override
    public void requestServerAuthCode(String serverClientId, RequestCallback callback) {
        Log.Helper.LOGPUBLICFUNC(this);

        // A server auth code can only be requested while logged in
        if (mState == State.LOGGED_IN) {
            mServerAuthCodeCallback = callback;
            Log.Helper.LOGV(this, "requestServerAuthCode, attempting silent sign-in");
            // Non-interactive and with a server client id, so signIn skips the last-account
            // shortcut and calls silentSignIn; failure reports ACCOUNT_LOGIN_FAILED to both
            // pending callbacks.
            signIn(false, mScopes, serverClientId);

        } else {
            Log.Helper.LOGV(this, "requestServerAuthCode, User is not logged in");
            callback.callback(
                    null,
                    new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_LOGIN_REQUIRED, "User is not logged in"));
        }
    }

    /**
     * Perform and interactive/silent sign-in using Google SDK
     * @param interactive - Flag to perform interactive login if silent login fails
     * @param scopes - List of Scopes required
     * @param serverClientId - Server Client ID
     */
    private void signIn(final boolean interactive, ArrayList<String> scopes, String serverClientId) {
        // Construct sign-in request using required scopes and server auth token params
        final GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        // Each requested string other than Games.SCOPE_GAMES is added as an extra Scope on top of
        // the default games options.
        if (scopes != null) {
            String scopeGames = Games.SCOPE_GAMES.toString();
            for (String scopeString: scopes) {
                if (!scopeString.equals(scopeGames)) {
                    gsoBuilder.requestScopes(new Scope(scopeString));
                }
            }
        }

        if (serverClientId != null) {
            // Makes the resulting account carry a server auth code for this client id, read later
            // in handleSignInResult.
            gsoBuilder.requestServerAuthCode(serverClientId);
        }

        GoogleSignInOptions gso = gsoBuilder.build();

        // Pre-check to reuse the last signed-in account
        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(ApplicationEnvironment.getCurrentActivity());
        // The stored account is reused only when no auth code is wanted and it already grants
        // every scope in the built options; otherwise a new sign-in runs.
        if (serverClientId == null &&  // a server auth code request always goes through a new sign-in
            lastSignedInAccount != null &&
            GoogleSignIn.hasPermissions(lastSignedInAccount, gso.getScopeArray())) {
            // Reuse the last signed-in account
            Log.Helper.LOGV(this, "Account is already been signed-in before, handling the last signed in account details");
            handleSignInSuccess(lastSignedInAccount);
        } else {
            // Initialize new sign-in client for Google Play Games
            final GoogleSignInClient signInClient = GoogleSignIn.getClient(ApplicationEnvironment.getCurrentActivity(), gso);
            // Runs asynchronously; the listener below decides between success, the sign-in UI, or
            // an error.
            Task<GoogleSignInAccount> task = signInClient.silentSignIn();
            task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    if (task.isSuccessful()) {
                        // silent login succeeded, result can be retrieved by getting task result.
                        Log.Helper.LOGV(this, "silent sign-in is successful, handling the sign in result");
                        handleSignInSuccess(task.getResult());
                    } else {
                        // silent login failed, launch intent to perform sign-in UI flow
                        if (interactive) {
                            Log.Helper.LOGV(this, "Cannot perform silent sign-in, performing interactive sign-in");
                            signInClient.getSignInIntent();
                            // The result comes back through onActivityResult with RC_SIGN_IN,
                            // which continues the same success or error handling.
                            ApplicationEnvironment.getCurrentActivity().startActivityForResult(signInClient.getSignInIntent(), RC_SIGN_IN);
                        } else {
                            Log.Helper.LOGV(this, "Cannot perform silent sign-in, interactive sign-in disabled");
                            // Used by restore, resume and requestServerAuthCode: no UI is shown
                            // and the flow ends as a failed login.
                            handleSignInError(new NimbleGoogleError(
                                NimbleGoogleError.Code.ACCOUNT_LOGIN_FAILED, "Unable to perform silent sign-in"));
                        }
                    }
                }
            });
        }
    }

    /**
     * Handler for the completion of Google Sign-in and setup for Games
     * @param googleSignInAccount
     */
    private void handleSignInSuccess(final GoogleSignInAccount googleSignInAccount) {
        // Signing in only gives an account; the Games Player is loaded asynchronously before the
        // login counts as successful.
        if (googleSignInAccount != null) {
            PlayersClient playersClient = Games.getPlayersClient(ApplicationEnvironment.getCurrentActivity(), googleSignInAccount);
            if (playersClient != null) {
                playersClient.getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
                    @Override
                    public void onComplete(Task<Player> task) {
                        if (task.isSuccessful()) {
                            handleSignInResult(googleSignInAccount, task.getResult(), null);
                        } else {
                            // logout runs first, signing out and clearing stored auto-login and
                            // scopes, so LOGGED_OUT is already set and the error's own updateState
                            // call changes nothing.
                            logout();
                            handleSignInError(new NimbleGoogleError(
                                NimbleGoogleError.Code.ACCOUNT_LOGIN_FAILED, "Failed to load Player object"));
                        }
                    }
                });
            } else {
                handleSignInError(new NimbleGoogleError(
                    NimbleGoogleError.Code.ACCOUNT_LOGIN_FAILED, "PlayersClient is null"));
            }
        } else {
            handleSignInError(new NimbleGoogleError(
                NimbleGoogleError.Code.ACCOUNT_LOGIN_FAILED, "GoogleSignInAccount is null"));
        }
    }

    /**
     * Handler for errors occurred during the SignIn process
     * @param error
     */
    private void handleSignInError(Error error) {
        // Passes no account and no player, so handleSignInResult always takes its failure branch
        // and reports this error.
        handleSignInResult(null, null, error);
    }

    /**
     * Handler for the login result and the notification for registered callbacks
     * @param googleSignInAccount
     * @param player
     * @param error
     */
    private void handleSignInResult(GoogleSignInAccount googleSignInAccount, Player player, Error error) {
        Log.Helper.LOGFUNC(this);

        // Handle case where player does not have the player ID
        if (player == null || !Utility.validString(player.getPlayerId())) {
            if (error == null) {
                String msg = "Login succeeded without valid player data";
                Log.Helper.LOGV(this, msg);
                error = new NimbleGoogleError(
                        NimbleGoogleError.Code.ACCOUNT_LOGIN_FAILED, msg);
            }

            Log.Helper.LOGW(this, "Login Error: " + error.toString());
            updateState(INimbleAndroidGoogleService.State.LOGGED_OUT, null);
        } else {
            Log.Helper.LOGV(this, "Login successful");
            Persistence persistenceObj =
                    PersistenceService.getPersistenceForNimbleComponent("com.ea.nimble.android.google", Persistence.Storage.DOCUMENT);
            // Stored only on success, so a failed silent attempt keeps the previous stored values
            // and a failed player load has them cleared by logout.
            persistenceObj.setValue(PERSISTENCE_KEY_ENABLE_AUTO_LOGIN, true);
            persistenceObj.setValue(PERSISTENCE_KEY_LOGIN_SCOPES, mScopes);
            persistenceObj.synchronize();
            // An unchanged player id while already LOGGED_IN makes this call a no-op, as after a
            // server auth code request.
            updateState(INimbleAndroidGoogleService.State.LOGGED_IN, player);
        }

        // Notify login callback
        if (mLoginCallback != null) {
            mLoginCallback.callback(null, error);
            mLoginCallback = null;
        }

        // Notify server auth code request
        if (mServerAuthCodeCallback != null) {
            // The map is null when there is no account or no server auth code, such as on failure
            // or a sign-in made without a server client id.
            Map<String, Object> auth = null;
            if (googleSignInAccount != null) {
                String serverAuthCode = googleSignInAccount.getServerAuthCode();
                if (serverAuthCode != null) {
                    auth = new HashMap<>();
                    auth.put("serverAuthCode", serverAuthCode);
                }
            }
            mServerAuthCodeCallback.callback(auth, error);
            mServerAuthCodeCallback = null;
        }
    }

    /**
     * Implemented in native code through JNI; it takes no arguments, so the native side gets no
     * state passed with the call.
     */
    private native void notifyStateChange();

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.Helper.LOGPUBLICFUNC(this);

        // Results for other request codes are ignored here.
        if (requestCode == RC_SIGN_IN) {
            Log.Helper.LOGV(this, "onActivityResult(): resultCode=%d", resultCode);

            // A parsed result decides success, cancel or failure by its status; the raw resultCode
            // is used only when no result can be parsed.
            GoogleSignInResult signinResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (signinResult != null) {
                if (signinResult.isSuccess()) {
                    handleSignInSuccess(signinResult.getSignInAccount());
                } else {
                    // A user cancel is reported as ACCOUNT_LOGIN_CANCELLED; every other failed
                    // status becomes ACCOUNT_LOGIN_FAILED with the status text.
                    if (signinResult.getStatus().getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                        handleSignInError(new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_LOGIN_CANCELLED,
                                "User canceled the activity with signinResult: " + signinResult.getStatus()));
                    } else {
                        handleSignInError(new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_LOGIN_FAILED,
                                "Login failed with GoogleSignInResult " + signinResult.getStatus()));
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                handleSignInError(new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_LOGIN_CANCELLED,
                        "User canceled the activity with resultCode: " + resultCode));
            } else {
                handleSignInError(new NimbleGoogleError(NimbleGoogleError.Code.ACCOUNT_LOGIN_FAILED,
                        "Login failed with activity resultCode " + resultCode));
            }
        }
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        // do nothing
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // do nothing
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }
}
