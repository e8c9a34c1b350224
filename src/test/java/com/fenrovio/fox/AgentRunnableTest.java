/*
 * Checks the agent's log lines under its tag: the agent starts only once, and every onStart or
 * onStop reports a session with its flag.
 */
package com.fenrovio.fox;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AgentRunnableTest {
    private static List<String> reported() {
        return ShadowLog.getLogsForTag("FlurryAgent").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void theAgentStartsOnceAndEachSessionIsReportedWithItsFlag() {
        Started.activity();
        // After the launcher's start, pause, stop, start and resume add one ending and one new
        // session, with no second agent start.
        Started.controller().pause().stop().start().resume();
        assertEquals(Arrays.asList("agent started for com.fenrovio.fox", "session true", "session false", "session true"),
                reported());
    }
}
