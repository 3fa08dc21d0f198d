/*
 * Holds one mutable flag that says whether toasts are enabled.
 */
package csdk.gluads;

public class DebugSettings {
    public boolean isToastEnabled;
}
