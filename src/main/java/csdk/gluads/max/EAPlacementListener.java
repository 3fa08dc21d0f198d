package csdk.gluads.max;

/**
 * Base of the networks' SDK listeners: remembers the placement being shown, which the SDK's
 * callbacks read from its own threads.
 */
public class EAPlacementListener {
    private volatile String mShowingPlacement;

    public void setShowingPlacement(final String placement) {
        mShowingPlacement = placement;
    }

    protected String showingPlacement() {
        return mShowingPlacement;
    }
}
