/*
 * Gathers Robolectric shadows that replace the native callbacks of the game's Java classes. Each
 * shadow method passes its arguments to record, which writes one space-separated line to the
 * shared calls list for tests to compare. Texts is the only shadow that returns a value: its
 * localize method gives back the key. The list is synchronized so lines added from several threads
 * are not lost.
 */
package emulator;

import android.view.SurfaceView;

import com.ea.EAAudioCore.AndroidEAAudioCore;
import com.ea.EAControllerUserPairing.EAControllerUserPairingServer;
import com.ea.gp.easportsufc2.UFCMainActivity;
import com.ea.ironmonkey.GameActivity;
import com.ea.ironmonkey.HTTPRequest;
import com.ea.ironmonkey.KeyboardInputConnection;
import com.ea.ironmonkey.VideoPlayer;
import com.ea.ironmonkey.textinputview.TextInputViewUiBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The native engine's receiving end for the tests: each shadow takes the place of one class's
 * native callbacks and writes what the engine was told to {@link #calls}, one line a call.
 */
public class Engine {

    /**
     * Nothing in this class clears it, so lines build up across tests unless a test clears it.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    static void record(Object... parts) {
        StringBuilder line = new StringBuilder();
        for (Object part : parts) {
            // A space goes before every part except the first. For example, record("touch", 0, 1,
            // 2.5f, 3f) gives "touch 0 1 2.5 3.0". An empty first part leaves the length at zero,
            // so the next part gets no space either.
            line.append(line.length() == 0 ? "" : " ").append(part);
        }
        calls.add(line.toString());
    }

    @Implements(GameActivity.class)
    public static class Game extends ShadowActivity {
        /**
         * Game extends ShadowActivity, so the activity otherwise behaves as Robolectric's does and
         * only these native input methods are replaced.
         */
        @Implementation
        protected void nativeTouchEvent(SurfaceView surfaceView, int action, int pointerID, float x, float y) {
            record("touch", action, pointerID, x, y);
        }

        @Implementation
        protected void nativeOnPhysicalKeyDown(int androidKey, int scanKey, int repeatCount) {
            // Only the Android key code is kept; the scan code and repeat count are dropped.
            record("keyDown", androidKey);
        }

        @Implementation
        protected void nativeOnPhysicalKeyUp(int androidKey, int scanKey) {
            record("keyUp", androidKey);
        }

        @Implementation
        protected void nativeOnGameControllerButton(int deviceID, int keycode, int repeat, boolean press) {
            // The device ID and repeat count are left out, so presses from different controllers
            // give the same line.
            record("button", keycode, press);
        }

        @Implementation
        protected void nativeOnGameControllerMotion(int controllerIndex, int motionMask, float x, float y) {
            record("motion", motionMask, x, y);
        }
    }

    /** The engine's string table: a key stands for its own text. */
    @Implements(UFCMainActivity.class)
    public static class Texts extends Game {
        /**
         * Texts extends Game, so the input callbacks are still recorded for the class it shadows.
         * Returning the key means the text shown for any key is the key itself.
         */
        @Implementation
        protected String NativeLocalizeString(String key) {
            return key;
        }
    }

    @Implements(KeyboardInputConnection.class)
    public static class Keyboard {
        @Implementation
        protected void nativeOnTextInput(String text) {
            record("text", text);
        }

        @Implementation
        protected void nativeOnTextDismiss() {
            record("textDismiss");
        }
    }

    @Implements(TextInputViewUiBridge.class)
    public static class TextField {
        @Implementation
        protected void OnTextChanged(byte[] text) {
            // The field's text arrives as UTF-8 bytes and is decoded whole.
            record("fieldText", new String(text, StandardCharsets.UTF_8));
        }

        @Implementation
        protected void OnTextEditFinished() {
            record("fieldDone");
        }
    }

    @Implements(EAControllerUserPairingServer.class)
    public static class Pairing {
        @Implementation
        protected static void EACUP_OnDeviceAdded(int index, int sources) {
            record("deviceAdded", index, sources);
        }

        @Implementation
        protected static void EACUP_OnDeviceRemoved(int index) {
            record("deviceRemoved", index);
        }
    }

    @Implements(AndroidEAAudioCore.class)
    public static class Audio {
        @Implementation
        protected static void Init(android.media.AudioTrack track, int framesPerTick, int channels, int sampleRate, int otherMusicPlaying) {
            record("audioInit", framesPerTick, channels, sampleRate, otherMusicPlaying);
        }

        @Implementation
        protected static void Release() {
            record("audioRelease");
        }
    }

    @Implements(HTTPRequest.class)
    public static class Http {
        @Implementation
        protected void accumulateDataCallback(long userPointer, byte[] data, int length) {
            // Decodes only the first length bytes of data as UTF-8.
            record("httpData", userPointer, new String(data, 0, length, StandardCharsets.UTF_8));
        }

        @Implementation
        protected void requestCompleteCallback(long userPointer, int result, int systemCode, Map<String, String> responseHeaders) {
            // The response headers are not recorded, only the pointer, result and system code.
            record("httpComplete", userPointer, result, systemCode);
        }
    }

    @Implements(VideoPlayer.class)
    public static class Video {
        @Implementation
        protected void onLoaded() {
            record("videoLoaded");
        }

        @Implementation
        protected void onError() {
            record("videoError");
        }

        @Implementation
        protected void onFinished() {
            record("videoFinished");
        }
    }
}
