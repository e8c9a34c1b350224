/*
 * Checks that Back, pressed while the engine is paused, is consumed at once, but the activity
 * finishes only after the engine resumes.
 */
package com.fenrovio.fox;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EngineQuitTest {
    @Test
    public void backHeldQuitsTheGameOnceItRunsAndTheActivityStillCloses() throws InterruptedException {
        FoxActivity_Core activity = Started.activity();
        // RequestPause takes effect asynchronously, so the test waits for the engine's private
        // mPaused flag before pressing Back.
        foxJniLib.RequestPause();
        Started.idleUntil(() -> ReflectionHelpers.getField(foxJniLib.sFoxJniLib, "mPaused"));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(foxJniLib.m_isPadMode);
        // While the engine stays paused, the quit is held: after a short wait the activity is
        // still not finishing.
        Thread.sleep(100);
        assertFalse(activity.isFinishing());

        foxJniLib.SafeResume();
        Started.idleUntil(activity::isFinishing);
        Started.controller().pause().stop().destroy();
    }
}
