package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics agent (not the real SDK): nothing leaves the machine. The session
 * calls run AgentRunnable, and the agent's start and each session report are logged.
 */
public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static final FlurryAgent agent = new FlurryAgent();

    boolean started;

    public static void onStartSession(Context context, String apiKey) {
        // apiKey is ignored and nothing is sent; the Flurry SDK reports sessions under that key.
        new AgentRunnable(agent, context, true).run();
    }

    public static void onEndSession(Context context) {
        new AgentRunnable(agent, context, false).run();
    }

    // The agent's one-time start.
    static void startAgent(FlurryAgent agent, Context context) {
        agent.started = true;
        Log.i(TAG, "agent started for " + context.getPackageName());
    }

    // Reports the session: true when it starts, false when it ends.
    static void reportSession(FlurryAgent agent, Context context, boolean flag) {
        Log.i(TAG, "session " + flag);
    }
}
