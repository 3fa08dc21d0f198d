package com.ea.nimble;

/** Keeps the app's badge count in place of the built-in badge notification. */
public interface INimbleBadgeProvider {
    Error setBadgeCount(int badgeCount, String title, String message);

    int getBadgeCount();
}
