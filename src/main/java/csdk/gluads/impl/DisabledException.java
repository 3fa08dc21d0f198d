package csdk.gluads.impl;

/**
 * The failure of a network's start future when its kill switch is on.
 */
public class DisabledException extends Exception {
    public DisabledException() {
        super("Disabled.");
    }
}
