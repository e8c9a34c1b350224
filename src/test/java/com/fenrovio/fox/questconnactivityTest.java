/*
 * Checks questconnactivity, which asks whether a Bluetooth device may connect. Its title names
 * REMOTE_DEVICENAME, and Yes, No, or gamepad A on a focused button finish it with RESULT_OK and
 * the answer in QUESTION_RESULT.
 */
package com.fenrovio.fox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class questconnactivityTest {
    private static questconnactivity open() {
        Started.activity();
        // The name must be set before the build, since the title already shows it once setup
        // returns.
        bluetoothservice.REMOTE_DEVICENAME = "pad";
        return Robolectric.buildActivity(questconnactivity.class).setup().get();
    }

    /**
     * Both answers use RESULT_OK; only the extra tells yes from no.
     */
    private static void assertAnswer(Activity activity, String answer) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(answer, shadowOf(activity).getResultIntent().getStringExtra(questconnactivity.QUESTION_RESULT));
    }

    private static void gamepadA(Activity activity) {
        activity.onKeyUp(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
    }

    @Test
    public void theQuestionNamesTheDeviceAndTheButtonsAnswer() {
        questconnactivity activity = open();
        assertEquals("pad wants to connect. Accept?", activity.getTitle().toString());
        activity.findViewById(R.id.button_yes).performClick();
        assertAnswer(activity, "yes");

        activity = open();
        activity.findViewById(R.id.button_no).performClick();
        assertAnswer(activity, "no");
    }

    @Test
    public void gamepadAAnswersTheFocusedButtonOnly() {
        questconnactivity activity = open();
        // With no view focused, gamepad A does nothing and the question stays open.
        gamepadA(activity);
        assertFalse(activity.isFinishing());

        // Focus is set through the shadow, and A then answers with the focused button, yes or no.
        shadowOf(activity).setCurrentFocus(activity.findViewById(R.id.button_yes));
        gamepadA(activity);
        assertAnswer(activity, "yes");

        activity = open();
        shadowOf(activity).setCurrentFocus(activity.findViewById(R.id.button_no));
        gamepadA(activity);
        assertAnswer(activity, "no");
    }
}
