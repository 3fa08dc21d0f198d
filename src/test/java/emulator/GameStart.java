/*
 * Launches the game's main activity under Robolectric with Android logs sent to standard output,
 * then takes it through surface creation, pause, stop and destroy, printing its lifecycle stage
 * and what it exposes at each step. The single test keeps a fixed order: EmulatedDevice is set up
 * before the activity is built. The main looper is idled after launch and after the surface is
 * created, so work posted there runs before the results are printed. Between pause, stop and
 * destroy, the engine is told that the app is deactivated.
 */
package emulator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceView;

import com.ea.gp.easportsufc2.UFCMainActivity;
import com.ea.ironmonkey.components.AudioComponent;
import com.ea.ironmonkey.components.ComponentManager;
import com.ea.ironmonkey.components.PushnoteComponent;
import com.ea.ironmonkey.components.ScreenOrientationComponent;
import com.ea.ironmonkey.components.SensorsComponent;
import com.ea.ironmonkey.components.SplashScreenComponent;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start of the game (README): Android, as Robolectric emulates it, launches the game's
 * activity and takes it through its lifecycle; what the game logs and what it shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

    private static void say(String line) {
        System.out.println("== " + line);
    }

    /**
     * Reads the stage that the androidx.test lifecycle monitor records for this activity, which
     * follows the moves made through the ActivityController.
     */
    private static Stage stage(Activity activity) {
        return ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity);
    }

    @Test
    public void start() throws Exception {
        // Robolectric's ShadowLog otherwise keeps android.util.Log output in memory; streaming it
        // lets the game's logs interleave with the "==" lines.
        ShadowLog.stream = System.out;
        EmulatedDevice.useArm64Cpu();
        EmulatedDevice.startContentProviders();

        say("launch UFCMainActivity: create, start, resume");
        // setup() moves the new activity through create, start and resume in one call.
        ActivityController<UFCMainActivity> game = Robolectric.buildActivity(UFCMainActivity.class).setup();
        // Runs whatever the activity posted to the main looper while it started, so the stage and
        // component checks below see it.
        shadowOf(Looper.getMainLooper()).idle();
        say("UFCMainActivity is " + stage(game.get()));
        say("permission gate answers: " + UFCMainActivity.AreRequiredPermissionsGrantedToGame());
        ComponentManager components = ComponentManager.getInstance();
        say("components registered: splash " + components.hasComponent(SplashScreenComponent.class)
                + ", screen orientation " + components.hasComponent(ScreenOrientationComponent.class)
                + ", sensors " + components.hasComponent(SensorsComponent.class)
                + ", audio " + components.hasComponent(AudioComponent.class)
                + ", push notes " + components.hasComponent(PushnoteComponent.class));

        say("surface created");
        SurfaceView surface = game.get().getSurfaceView();
        // The surface arrives only after the activity is resumed, as on a device; the second idle
        // runs the callbacks that this posts.
        EmulatedDevice.createSurface(surface);
        shadowOf(Looper.getMainLooper()).idle();
        say("splash on the surface: " + SplashScreenComponent.GetSplashEnabled() + ", background " + surface.getBackground());

        game.pause();
        say("UFCMainActivity is " + stage(game.get()));
        say("engine: deactivated on its next tick");
        game.get().SetAppDeactivated();
        game.stop();
        say("UFCMainActivity is " + stage(game.get()));
        say("engine: deactivated on its next tick");
        game.get().SetAppDeactivated();
        game.destroy();
        say("UFCMainActivity is " + stage(game.get()));
    }
}
