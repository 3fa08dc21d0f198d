/*
 * A two-argument callback with no result; impl.IAction2 extends it.
 */
package csdk.glucustomersupport.util;

public interface IAction2<T1, T2> {
    void apply(T1 t1, T2 t2);
}
