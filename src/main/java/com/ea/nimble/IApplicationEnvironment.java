/*
 * The application's context, package name and Android ID, as Nimble code reads them.
 */
package com.ea.nimble;

import android.content.Context;

public interface IApplicationEnvironment {
    Context getApplicationContext();

    /** The application's package name. */
    String getApplicationBundleId();

    String getAndroidId();
}
