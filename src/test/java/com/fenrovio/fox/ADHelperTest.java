/*
 * Checks the ad banner that the launcher's start adds as the root frame's second child: it starts
 * hidden and unfocusable, padded down by half the gap between display height and draw height.
 */
package com.fenrovio.fox;

import static org.junit.Assert.*;

import android.view.View;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ADHelperTest {
    @Test
    public void bannerSitsHiddenInTheRootFrameAndShowsWhenTheEngineAsks() throws InterruptedException {
        FoxActivity_Core activity = Started.activity();
        AdView ad = (AdView) activity.GetRootFrameLayout().getChildAt(1);
        assertEquals((activity.display.getHeight() - FoxActivity_Core.DrawHeight) / 2, ad.getPaddingTop());
        assertFalse(ad.isFocusable());
        assertFalse(ad.getChildAt(0).isFocusable());
        assertFalse(ADHelper.Inst().IsShow());

        Thread engine = new Thread(() -> ADHelper.Inst().SetShow(true));
        engine.start();
        engine.join();
        // SetShow from another thread only takes effect when the UI thread's queue runs, so IsShow
        // is still false after the thread ends; called from the test's own UI thread, it applies
        // at once.
        assertFalse(ADHelper.Inst().IsShow());
        Started.idleUntil(() -> ADHelper.Inst().IsShow());
        assertEquals(View.VISIBLE, ad.getVisibility());

        ADHelper.Inst().SetShow(false);
        assertFalse(ADHelper.Inst().IsShow());
        assertEquals(View.GONE, ad.getVisibility());
    }
}
