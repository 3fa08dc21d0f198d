/*
 * Holds a permission name as a constant for code that refers to it.
 */
package com.ea.SplashScreen;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE="com.ea.gp.easportsufc2.permission.C2D_MESSAGE";
    }
}
