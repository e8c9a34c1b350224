package com.flurry.android;

import android.content.Context;

final class AgentRunnable implements Runnable {

    private FlurryAgent agent;
    private Context context;
    private boolean flag;

    AgentRunnable(FlurryAgent agent, Context context, boolean flag) {
        this.agent = agent;
        this.context = context;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // The agent starts once; the session is reported with flag every time.
        if (!agent.started) {
            FlurryAgent.startAgent(agent, context);
        }
        FlurryAgent.reportSession(agent, context, flag);
    }
}
