/*
 * Immutable holder for one action string, delivered through onCustomActionReceived.
 */
package csdk.gluads;

public class CustomAction {
    public final String action;

    public CustomAction(String action) {
        this.action = action;
    }
}
