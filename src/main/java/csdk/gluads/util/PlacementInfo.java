package csdk.gluads.util;

/**
 * A placement name and where it came from ("APP", "SDK (penguin)" or the manager's own source).
 */
public class PlacementInfo {
    public String mSource;
    public String mName;

    public PlacementInfo(String source, String name) {
        mSource = source;
        mName = name;
    }
}
