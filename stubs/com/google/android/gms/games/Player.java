/*
 * Stand-in for Google Play Games' player (play-services-games is not served by the registries this
 * project reaches): the members Nimble's Google service reads.
 */
package com.google.android.gms.games;

import android.net.Uri;

public interface Player {
    String getPlayerId();

    String getDisplayName();

    Uri getIconImageUri();

    String getTitle();
}
