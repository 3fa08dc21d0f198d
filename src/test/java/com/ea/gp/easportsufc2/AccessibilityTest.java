/*
 * Tests that accessibility elements the engine creates become virtual views of the game surface,
 * using a shadow hit test that returns the one stored element when its frame contains the point.
 * The test turns on the screen reader and touch exploration, after which the surface no longer
 * reports willNotDraw. It then creates one element, names it, sets its frame and checks the node
 * provider's root and child nodes. Finally it hovers inside the frame, clicks through the
 * provider, expects a click event and removes the element.
 */
package com.ea.gp.easportsufc2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import androidx.core.view.ViewCompat;

import com.ea.ironmonkey.AccessibilityWrapper;
import com.ea.ironmonkey.OsirisAccessibilityInfo;

import emulator.EmulatedDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityManager;

/** The elements the engine draws are the surface's virtual views for a screen reader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccessibilityTest.EngineHitTest.class)
public class AccessibilityTest {

    /** The engine's hit test: the element whose frame holds the point. */
    @Implements(AccessibilityWrapper.class)
    public static class EngineHitTest {
        /**
         * Static and set by the test; while null the hit test finds nothing.
         */
        static OsirisAccessibilityInfo element;

        @Implementation
        protected OsirisAccessibilityInfo GetAccessibilityElementAt(int x, int y) {
            // Rect.contains excludes the right and bottom edges, so a point at x 110 or y 70
            // misses the button.
            return element != null && element.GetFrame().contains(x, y) ? element : null;
        }
    }

    @Test
    public void theEnginesElementsAreReadOutAndFoundByTouch() {
        EmulatedDevice.useArm64Cpu();
        UFCMainActivity game = Robolectric.buildActivity(UFCMainActivity.class).setup().get();
        SurfaceView surface = game.getSurfaceView();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(surface.willNotDraw());

        // The player turns the screen reader on.
        ShadowAccessibilityManager reader = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AccessibilityManager.class));
        reader.setEnabled(true);
        reader.setTouchExplorationEnabled(true);
        shadowOf(Looper.getMainLooper()).idle();
        // The change takes effect only after the posted work runs, which is why the looper is
        // idled first.
        assertFalse(surface.willNotDraw());

        // The engine adds a button.
        AccessibilityWrapper wrapper = (AccessibilityWrapper) ViewCompat.getAccessibilityDelegate(surface);
        // The wrapper is the surface's accessibility delegate, so elements created through it are
        // served by the surface's node provider.
        OsirisAccessibilityInfo button = wrapper.CreateAccessibilityInfo();
        wrapper.UpdateContentDesc(button, "Fight");
        // Takes x, y, width and height: 10, 20, 100, 50 gives the bounds 10, 20, 110, 70 checked
        // below.
        wrapper.UpdateFrame(button, 10, 20, 100, 50);
        EngineHitTest.element = button;

        AccessibilityNodeProvider provider = surface.getAccessibilityNodeProvider();
        // View.NO_ID asks for the root node, whose child count is the number of live elements.
        assertEquals(1, provider.createAccessibilityNodeInfo(View.NO_ID).getChildCount());
        AccessibilityNodeInfo node = provider.createAccessibilityNodeInfo(button.GetNodeID());
        assertEquals("Fight", node.getContentDescription().toString());
        Rect bounds = new Rect();
        node.getBoundsInParent(bounds);
        assertEquals(new Rect(10, 20, 110, 70), bounds);

        long now = SystemClock.uptimeMillis();
        // The point 50, 40 lies inside 10..110 by 20..70, so the hit test returns the button and
        // the hover is handled.
        assertTrue(surface.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_HOVER_ENTER, 50, 40, 0)));
        assertTrue(provider.performAction(button.GetNodeID(), AccessibilityNodeInfo.ACTION_CLICK, null));
        assertTrue(reader.getSentAccessibilityEvents().stream().anyMatch(event -> event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED));

        // Removal returns true for a known element and drops it from the root's children.
        assertTrue(wrapper.RemoveAccessiblityInfoObj(button));
        assertEquals(0, provider.createAccessibilityNodeInfo(View.NO_ID).getChildCount());
    }
}
