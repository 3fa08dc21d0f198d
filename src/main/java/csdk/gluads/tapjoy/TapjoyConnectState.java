package csdk.gluads.tapjoy;

/**
 * Whether a Tapjoy connect is pending; the listener hears each change.
 */
public class TapjoyConnectState {
    public interface Listener {
        void onConnectStateChange(boolean isConnecting);
    }

    private volatile Listener mListener;

    public void set(final boolean isConnecting) {
        Listener listener = mListener;
        if (listener != null) {
            listener.onConnectStateChange(isConnecting);
        }
    }

    public void setListener(final Listener listener) {
        mListener = listener;
    }
}
