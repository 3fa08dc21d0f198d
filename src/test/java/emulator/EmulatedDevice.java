package emulator;

import android.app.ApplicationPackageManager;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.media.AudioSystem;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Process;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import csdk.glucentralservices.devicetiers.DeviceUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowAudioSystem;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.IOException;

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

    /** Starts the content providers that the manifest declares, as Android does before the app's code runs. */
    @SuppressWarnings("unchecked")
    public static void startContentProviders() throws Exception {
        String app = RuntimeEnvironment.getApplication().getPackageName();
        for (ProviderInfo provider : RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(app, PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
        }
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

    /** A phone with Google Play services (Robolectric's has none), for the paths that run only there. */
    @Implements(value = GooglePlayServicesUtilLight.class, isInAndroidSdk = false)
    public static class PlayServices {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * The phone's GPU as its driver reports it over EGL and GLES (Robolectric has neither): an
     * Imagination PowerVR SGX 544 with OpenGL ES 3 and ETC2 textures.
     */
    @Implements(DeviceUtil.class)
    public static class Gpu {
        @Implementation
        protected static DeviceUtil.GlesData doGetGlesData() {
            DeviceUtil.GlesData data = new DeviceUtil.GlesData();
            data.highestEsVersion = 3;
            data.gpuVendor = "Imagination Technologies";
            data.gpuRenderer = "PowerVR SGX 544MP";
            data.supportedTextureFormat = "ETC2";
            return data;
        }
    }

    /** A phone's media player takes a data source only while idle (Robolectric's takes one in any state). */
    @Implements(MediaPlayer.class)
    public static class MediaPlayerStates extends ShadowMediaPlayer {
        @Implementation
        @Override
        protected void setDataSource(String path) throws IOException {
            if (getState() != State.IDLE) {
                throw new IllegalStateException("setDataSource in state " + getState());
            }
            super.setDataSource(path);
        }
    }
}
