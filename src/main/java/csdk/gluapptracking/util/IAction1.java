/*
 * A callback that takes one argument and returns no result.
 */
package csdk.gluapptracking.util;

public interface IAction1<T> {
    void apply(T t);
}
