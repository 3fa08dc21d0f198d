package emulator;

import android.app.ApplicationPackageManager;
import android.media.AudioSystem;
import android.media.AudioTrack;
import android.os.Process;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowAudioSystem;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSurfaceView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone that Robolectric emulates for the game, as a phone reports itself: a 64-bit ARM CPU
 * and a 48 kHz audio output (robolectric.properties registers this shadow and AudioOutput). It also does Android's
 * part for the game's surface.
 */
@Implements(AudioTrack.class)
public class EmulatedDevice extends ShadowAudioTrack {

    @Implementation
    protected static int native_get_output_sample_rate(int streamType) {
        return 48000;
    }

    /** Must run before the game's activity class loads. */
    public static void useArm64Cpu() {
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
    }

    /** Tells the surface's callbacks that the surface exists, as the window manager does. */
    public static void createSurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** The primary output's rate and buffer, which the audio service reports for the 48 kHz output. */
    @Implements(value = AudioSystem.class, isInAndroidSdk = false)
    public static class AudioOutput extends ShadowAudioSystem {
        @Implementation
        protected static int getPrimaryOutputSamplingRate() {
            return 48000;
        }

        @Implementation
        protected static int getPrimaryOutputFrameCount() {
            return 192;
        }
    }

    /**
     * Runtime permissions as a phone keeps them: the package manager answers for the game from the
     * permissions granted to it (ShadowApplication.grantPermissions), where Robolectric's own answer
     * is always "granted". For the tests of the permission gate.
     */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class RuntimePermissions extends ShadowApplicationPackageManager {
        @Implementation
        protected int checkPermission(String permName, String pkgName) {
            return RuntimeEnvironment.getApplication().checkPermission(permName, Process.myPid(), Process.myUid());
        }
    }
}
