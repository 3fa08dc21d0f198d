package csdk.gluads;

import csdk.gluads.tapjoy.TapjoyConnectState;

/**
 * Settings the factory shares between the networks it creates.
 */
public class CustomSettings {
    public TapjoyConnectState tapjoyConnectState;
}
