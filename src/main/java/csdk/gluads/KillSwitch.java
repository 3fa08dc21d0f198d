package csdk.gluads;

import java.util.concurrent.Future;

/**
 * Each network's start: a future that fails (with DisabledException) when the network is off.
 */
public class KillSwitch {
    public Future<?> ironSourceEnabled;
    public Future<?> appLovinEnabled;
    public Future<?> tapjoyEnabled;
}
