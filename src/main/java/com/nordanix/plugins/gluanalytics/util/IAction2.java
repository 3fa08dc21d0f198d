/*
 * A callback that takes two typed arguments and returns nothing.
 */
package com.nordanix.plugins.gluanalytics.util;

public interface IAction2<T1, T2> {
    void apply(T1 t1, T2 t2);
}
