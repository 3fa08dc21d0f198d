/*
 * Stand-in for Google Play Games' players client (play-services-games is not served by the
 * registries this project reaches). No player is ever signed in to Play Games here: the current
 * player's task fails with SIGN_IN_REQUIRED; its listeners run on the main looper.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    PlayersClient() {
    }

    public Task<Player> getCurrentPlayer() {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }
}
