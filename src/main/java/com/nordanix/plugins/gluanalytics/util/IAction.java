/*
 * A callback that takes no arguments and returns nothing.
 */
package com.nordanix.plugins.gluanalytics.util;

public interface IAction {
    void apply();
}
