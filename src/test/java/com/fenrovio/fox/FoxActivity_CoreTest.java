/*
 * Checks the launcher's start, the routing of touches and keys into foxJniLib's private state, and
 * the engine following the activity's pause, resume and destroy. All tests share the one activity
 * from Started. Name order puts the destroying test last, since after it the activity cannot be
 * reused.
 */
package com.fenrovio.fox;

import static org.junit.Assert.*;

import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.google.ads.AdView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FoxActivity_CoreTest {
    /**
     * Reads touch slot i by reflection: element i of foxJniLib's private static tpArray, then its
     * GetData value.
     */
    private static int slot(int i) {
        Object[] slots = ReflectionHelpers.getStaticField(foxJniLib.class, "tpArray");
        return ReflectionHelpers.callInstanceMethod(slots[i], "GetData");
    }

    /**
     * The private static pad bit mask that key presses set and key releases clear.
     */
    private static int padValue() {
        return ReflectionHelpers.getStaticField(foxJniLib.class, "gmPadValue");
    }

    @Test
    public void startOpensTheGameWindowAndAHiddenBanner() {
        FoxActivity_Core activity = Started.activity();
        assertSame(activity, FoxActivity_Core.GetInstance());
        assertEquals(activity.display.getWidth(), FoxActivity_Core.DrawWidth);
        assertEquals(activity.display.getHeight(), FoxActivity_Core.DrawHeight);
        assertEquals(activity.getPackageResourcePath(), foxJniLib.ResLoc);
        assertTrue(activity.GetRootFrameLayout().getChildAt(0) instanceof GLSurfaceView);
        View banner = activity.GetRootFrameLayout().getChildAt(1);
        assertTrue(banner instanceof AdView);
        assertEquals(View.GONE, banner.getVisibility());
    }

    private static boolean engine(String state) {
        return ReflectionHelpers.getField(foxJniLib.sFoxJniLib, state);
    }

    // runs last (NAME_ASCENDING): the engine exits with the activity
    @Test
    public void withTheActivityTheEnginePausesResumesAndExits() {
        // Each step is checked on the private flags of the sFoxJniLib instance, read by
        // reflection.
        Started.controller().pause();
        assertTrue(engine("mPaused"));
        Started.controller().resume();
        assertFalse(engine("mPaused"));
        Started.controller().pause().stop().destroy();
        assertTrue(engine("mExited"));
    }

    @Test
    public void touchFillsItsSlotAndLeavesPadMode() {
        FoxActivity_Core activity = Started.activity();
        // Pad mode is forced on so the test can see a touch turn it off.
        foxJniLib.m_isPadMode = true;
        assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0)));
        // A touch down at x 100, y 200 packs bit 30 for down, x shifted left by 15 and y below it:
        // 1073741824 + 3276800 + 200 = 1077018824.
        assertEquals((1 << 30) | (100 << 15) | 200, slot(0));
        assertFalse(foxJniLib.m_isPadMode);
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 200, 0));
        // Release clears only the down bit and keeps the last position in the slot.
        assertEquals((100 << 15) | 200, slot(0));
    }

    @Test
    public void keysSetAndClearTheirPadBit() {
        FoxActivity_Core activity = Started.activity();
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        // Gamepad A is bit 5 (value 32), and pressing it turns pad mode on.
        assertEquals(32, padValue());
        assertTrue(foxJniLib.m_isPadMode);
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A)));
        assertEquals(0, padValue());

        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN);
        // KEYCODE_0 is not consumed, while KEYCODE_MEDIA_PLAY is consumed but sets no pad bit.
        assertFalse(foxJniLib.onKeyEvnet(KeyEvent.KEYCODE_0, down));
        assertTrue(foxJniLib.onKeyEvnet(KeyEvent.KEYCODE_MEDIA_PLAY, down));
        assertEquals(0, padValue());
    }
}
