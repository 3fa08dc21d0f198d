package csdk.glucustomersupport.impl;

/**
 * The implementations' name for the package's two-argument action.
 */
public interface IAction2<T1, T2> extends csdk.glucustomersupport.util.IAction2<T1, T2> {
}
