/*
 * A callback that takes three arguments and returns no result.
 */
package csdk.gluapptracking.util;

public interface IAction3<T1, T2, T3> {
    void apply(T1 t1, T2 t2, T3 t3);
}
