/*
 * Puts one banner ad over the activity's root frame and shows or hides it from any thread. Init
 * must run before SetShow: it caches the activity and frame, then on the UI thread builds the
 * banner, loads an ad, pads it down, adds it hidden, and makes the frame, the banner and its first
 * child unfocusable so key presses skip it. SetShow queues its change on the UI thread, so IsShow
 * reflects a call only after that queued run.
 */
package com.fenrovio.fox;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class ADHelper
{
	static ADHelper m_inst = new ADHelper();
	public static ADHelper Inst() {return m_inst;}
	
	private static FoxActivity_Core m_context = null;
	private AdView m_adView = null;
	private FrameLayout m_rootFrame = null;
	private boolean m_isShow = false;
	
	public ADHelper()
	{
		
	}
	
	public void Init()
	{
		m_context = FoxActivity_Core.GetInstance();
		m_rootFrame = m_context.GetRootFrameLayout();
		
		m_context.runOnUiThread(new Runnable()
		{
			public void run()
			{
				String key;
				if( foxJniLib.IsTegra3Version() ){
					key = "ADMOB_PUBLISHER_ID_TEGRA3";
				}else{
					key = "ADMOB_PUBLISHER_ID";
				}
				
				m_adView = new AdView(m_context, AdSize.BANNER, key);
				
				m_adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				m_adView.setGravity(Gravity.CENTER);
				
				// Initiate a generic request to load it with an ad
				AdRequest adRequest = new AdRequest();
				m_adView.loadAd(adRequest);
				
				// Pads the banner down by half the gap between screen height and draw height, e.g.
				// 800 and 480 give (800-480)/2 = 160 pixels.
				int adjustY = (m_context.display.getHeight() - FoxActivity_Core.DrawHeight) / 2;
				m_adView.setPadding(0, adjustY, 0, 0);
	
				m_rootFrame.addView(m_adView);
				SetShow(false);
				
				// avoid banner be focused when key down
				m_rootFrame.setFocusable(false);
				m_rootFrame.setFocusableInTouchMode(false);
				m_rootFrame.setSelected(false);
				
				m_adView.setFocusable(false);
				m_adView.setFocusableInTouchMode(false);
				m_adView.setSelected(false);
				
				View child = m_adView.getChildAt(0);
				child.setFocusable(false);
				child.setFocusableInTouchMode(false);
				child.setSelected(false);
			}
		});
	}
	
	public void SetShow(final boolean bShow)
	{
		m_context.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Before Init's banner exists, a call does nothing and m_isShow keeps its old
				// value.
				if( m_adView != null )
				{
					m_isShow = bShow;
					m_adView.setVisibility( bShow ? View.VISIBLE : View.GONE);
				}
			}
		});
	}
	
	public boolean IsShow(){
		return m_isShow;
	}
}
