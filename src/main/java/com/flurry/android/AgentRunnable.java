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
        // The first access call runs only while agent.w is false; the second always runs with
        // flag.
        if (!agent.w) {
            FlurryAgent.access$1900(agent, context);
        }
        FlurryAgent.access$2300(agent, context, flag);
    }
}
