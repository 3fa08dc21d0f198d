package csdk.gluads;

import java.util.Map;

/**
 * What happened to a placement: a status such as "loadFinished" or "showStarted", with the error
 * that ended it (null on success). extra is the caller's map itself, not a copy.
 */
public class PlacementEvent {
    public final String advertisementType;
    public final String placement;
    public final String status;
    public final Throwable error;
    public final Map<String, Object> extra;
    public final long textureInfo;

    public PlacementEvent(String advertisementType, String placement, String status, Throwable error, Map<String, Object> extra) {
        this(advertisementType, placement, status, error, extra, 0);
    }

    public PlacementEvent(String advertisementType, String placement, String status, Throwable error, Map<String, Object> extra, long textureInfo) {
        this.advertisementType = advertisementType;
        this.placement = placement;
        this.status = status;
        this.error = error;
        this.extra = extra;
        this.textureInfo = textureInfo;
    }
}
