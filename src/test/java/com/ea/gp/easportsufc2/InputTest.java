/*
 * Robolectric tests send touches, key events, joystick motion, input-device changes, soft-keyboard
 * edits and text-field actions into UFCMainActivity, its surface and the text field. Each test
 * then compares the strings the shadowed engine entry points appended to Engine.calls with the
 * exact expected sequence. startGame builds a fresh activity for every test, runs its posted
 * start-up work and then clears Engine.calls, so only the test's own input is counted. The key and
 * joystick helpers build events whose source decides which engine entry they reach.
 */
package com.ea.gp.easportsufc2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.ea.ironmonkey.textinputview.ITextInputView;
import com.ea.ironmonkey.textinputview.TextInputView;
import com.ea.ironmonkey.textinputview.TextInputViewUiBridge;

import emulator.EmulatedDevice;
import emulator.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Touches, keys, game controllers, controller pairing, the soft keyboard and the text field reach the engine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Engine.Game.class, Engine.Keyboard.class, Engine.TextField.class, Engine.Pairing.class})
public class InputTest {

    private UFCMainActivity activity;
    // The view the game draws into; its parent is also where the text field is added as the last
    // child.
    private SurfaceView surface;

    @Before
    public void startGame() {
        // Called before the activity is built, as in every test class here, so that setup already
        // sees the emulated CPU.
        EmulatedDevice.useArm64Cpu();
        activity = Robolectric.buildActivity(UFCMainActivity.class).setup().get();
        surface = activity.getSurfaceView();
        // Start-up work posted to the main looper must run before the clear below, or its engine
        // calls would end up in each test's expected list.
        shadowOf(Looper.getMainLooper()).idle();
        Engine.calls.clear();
    }

    // Down and event time are both now, repeat 0, meta state 0, device id 1, scan code 0 and flags
    // 0; only the source changes between uses. A keyboard KEYCODE_A arrives as keyDown/keyUp 29,
    // while a gamepad KEYCODE_BUTTON_A arrives as "button 4096" instead.
    private static KeyEvent key(int action, int keyCode, int source) {
        long now = SystemClock.uptimeMillis();
        return new KeyEvent(now, now, action, keyCode, 0, 0, 1, 0, 0, source);
    }

    // One pointer with an unknown tool type in an ACTION_MOVE at time 0, from device 7 with source
    // SOURCE_JOYSTICK. Only the X, Y and HAT_X axes are set, so the stick and the d-pad hat are
    // read from a single event.
    private static MotionEvent joystick(float x, float y, float hatX) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        coords.setAxisValue(MotionEvent.AXIS_Y, y);
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, hatX);
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, 7, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    @Test
    public void touchesKeysAndControllersReachTheEngine() {
        // A single-pointer down at (10, 20); the expected record carries those coordinates as 10.0
        // and 20.0.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        activity.onKeyDown(KeyEvent.KEYCODE_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, InputDevice.SOURCE_KEYBOARD));
        activity.onKeyUp(KeyEvent.KEYCODE_A, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, InputDevice.SOURCE_KEYBOARD));
        activity.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD));
        activity.onKeyUp(KeyEvent.KEYCODE_BUTTON_A, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD));
        // The left stick's y lies in the dead zone; the hat pressed left is the d-pad's left.
        assertTrue(activity.onGenericMotionEvent(joystick(0.5f, 0.03f, -1f)));
        // The same stick position with the hat back at 0 releases the d-pad, which gives "button 4
        // false". Its return value is not checked.
        activity.onGenericMotionEvent(joystick(0.5f, 0.03f, 0f));

        // Traced: key A gives keyDown 29 and keyUp 29, and BUTTON_A gives button 4096 true then
        // false. The first joystick event gives "motion 3 0.5 0.0", because y 0.03 is zeroed, and
        // "button 4 true" for the hat at -1.
        assertEquals(List.of("touch 0 0 10.0 20.0", "keyDown 29", "keyUp 29", "button 4096 true", "button 4096 false",
                "motion 3 0.5 0.0", "button 4 true", "button 4 false"), Engine.calls);
    }

    /** What the system's input service tells the process when the set of devices changes. */
    private static void inputDevicesChanged(int... idAndGeneration) {
        // Calls InputManagerGlobal's non-public onInputDevicesChanged through reflection with a
        // flat array of id and generation pairs. For example, (1, 1, 3, 1) lists devices 1 and 3,
        // both at generation 1.
        ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(), "onInputDevicesChanged",
                ReflectionHelpers.ClassParameter.from(int[].class, idAndGeneration));
    }

    @Test
    public void controllersArePairedAsTheyComeAndGo() {
        InputManager inputManager = (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
        // The change is announced before the two devices are registered with the shadow manager,
        // and the looper is idled only once both are in place. The expected deviceAdded records
        // carry each device's sources.
        inputDevicesChanged(1, 1, 3, 1);
        shadowOf(inputManager).addInputDevice(new InputDevice.Builder().setId(1).setName("keys").setSources(InputDevice.SOURCE_KEYBOARD).build());
        shadowOf(inputManager).addInputDevice(new InputDevice.Builder().setId(3).setName("pad").setSources(InputDevice.SOURCE_GAMEPAD).build());
        shadowOf(Looper.getMainLooper()).idle();
        // Only device 1 is still listed, so device 3 is reported removed and device 1, already
        // known, is not added again.
        inputDevicesChanged(1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("deviceAdded 1 " + InputDevice.SOURCE_KEYBOARD, "deviceAdded 3 " + InputDevice.SOURCE_GAMEPAD,
                "deviceRemoved 3"), Engine.calls);
    }

    @Test
    public void theSoftKeyboardTypesIntoTheGame() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        activity.showKeyboard();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(imm).isSoftInputVisible());

        // The connection an input method would use. Committing "hi" arrives as "text hi", deleting
        // one character before the cursor arrives as a backspace character, and IME_ACTION_DONE
        // arrives as textDismiss.
        InputConnection keyboard = surface.onCreateInputConnection(new EditorInfo());
        keyboard.commitText("hi", 1);
        keyboard.deleteSurroundingText(1, 0);
        keyboard.performEditorAction(EditorInfo.IME_ACTION_DONE);
        activity.hideKeyboard();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertEquals(List.of("text hi", "text \b", "textDismiss"), Engine.calls);
    }

    @Test
    public void theTextFieldLiesOverTheGameAndReportsItsText() {
        // Creating the instance adds a TextInputView as the last child of the surface's parent,
        // which is how the view is found on the next lines.
        ITextInputView field = TextInputViewUiBridge.createInstance();
        ViewGroup parent = (ViewGroup) surface.getParent();
        TextInputView view = (TextInputView) parent.getChildAt(parent.getChildCount() - 1);

        // The bounds are read back in the same order they were set. Setting the text reports
        // "fieldText fighter", and the editor's done action reports fieldDone.
        field.setBounds(10, 20, 300, 40);
        field.setTextS("fighter");
        view.onEditorAction(EditorInfo.IME_ACTION_DONE);

        assertArrayEquals(new int[] {10, 20, 300, 40}, field.getBounds());
        assertEquals("fighter", field.getTextS());
        assertEquals(List.of("fieldText fighter", "fieldDone"), Engine.calls);

        // With a limit of 12, the 24-character string keeps only its first 12 characters: "Jon
        // Bones Jo".
        field.setMaxLength(12);
        field.setTextS("Jon Bones Jones Champion");
        assertEquals("Jon Bones Jo", field.getTextS());

        // Cleared so that only the back key counts. A back key down followed by up yields a single
        // fieldDone.
        Engine.calls.clear();
        view.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        view.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of("fieldDone"), Engine.calls);
    }
}
