/*
 * Shows a downloadable wallpaper gallery over the activity's root frame. Init loads the saved
 * seen-item bit flags, creates a Handler on the UI thread and starts a background thread. That
 * thread fetches an XML list for the device locale, builds one item record per entry and then
 * downloads each icon. All view changes are posted as WPUIMSG_ messages to that handler, so worker
 * threads never touch views. Tapping a grid cell downloads the full image on another thread, and
 * Save writes it as a PNG on a third; Release saves the flags, stops the threads and waits, on the
 * _Inst monitor, for the handler to tear down the views.
 */
package com.fenrovio.fox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WallPaper {
	private static String TAG = "foxWP";
	
	/**
	 * Set by the constructor; every view, resource lookup and broadcast in this class goes through
	 * it.
	 */
	private static FoxActivity_Core context = null;
	private static final String PORTAL_APP_XML = "sonicapp.xml";
	/**
	 * Base of every download URL: the locale directory from getLocaleDirName, a slash and a file
	 * name are appended. The constructor may replace it.
	 */
	private static String PORTAL_APP_SERVER = "http://wallpaper-portal.example/management/wallpaper/sonic4ep2/android_fwvga/";
	
	/**
	 * Four ints give 128 bits, one per item id. A set bit means the item has been seen, so
	 * GetNewFlag reports true only while the bit is clear. SaveFile and LoadFile keep this array
	 * on disk.
	 */
	private static int[] m_pNewFlag = new int[4];
	/**
	 * Filled in by the constructor with the app files directory plus a trailing slash.
	 */
	private static String FOLDER = "";
	private static String FILENAME = "WallPaper.sav";
	
	/**
	 * Pixel sizes of the grid icon and the "new" badge, used unscaled.
	 */
	public static final int wpImgSize = 85;
	public static final int wpNewWidth = 120;
	public static final int wpNewHeight = 36;
	/**
	 * Message codes dispatched by the switch in ui_handler; DestroyViews is also used directly by
	 * Release.
	 */
	public static final int WPUIMSG_CreateBaseView = 1;
	public static final int WPUIMSG_CreateListView = 2;
	public static final int WPUIMSG_UpdateListView = 3;
	public static final int WPUIMSG_ChangetoItemView = 4;
	public static final int WPUIMSG_ChangetoListView = 5;
	public static final int WPUIMSG_UpdateImgView = 6;
	public static final int WPUIMSG_SavingStart = 7;
	public static final int WPUIMSG_SavingEnd = 8;
	public static final int WPUIMSG_DestroyViews = 99;
	
	/**
	 * Values reported by GetState. LIST is set when the list thread finishes or the item view
	 * closes; IMG is set when an item view opens.
	 */
	public static final int WPSTATE_INIT = 0;
	public static final int WPSTATE_LIST = 1;
	public static final int WPSTATE_IMG = 2;
	
    /**
     * Built when the class initialises, so the constructor's call to
     * FoxActivity_Core.GetInstance() runs at that point. The same object is the monitor for the
     * Release/DestroyViews handshake.
     */
    static WallPaper _Inst = new WallPaper();
    
	/**
	 * Recomputed in CreateBaseView as 450 scaled by ScreenHeight/720. For example, a
	 * 1080-pixel-high screen gives 675.
	 */
	public static int WPListPos_Hight = 450;
	/**
	 * Row and column counts are filled in by CreateListView; the column count may exceed what fits
	 * on screen.
	 */
	public static int WPListPos_GridRowNum = 0;
	public static int WPListPos_GridColNum = 0;
	public static int WPhpListGridHSpacing = 10;
	public static int WPhpListGridVSpacing = 10;
	public static int wpListGridWidth = 200;
	public static int wpListGridHeight = 130;
	
	private static int m_state = WPSTATE_INIT;
	
	/**
	 * An item's id equals its index here because the list thread assigns id = size() just before
	 * add. The handler depends on this when it calls m_itemlist.get(msg.arg1).
	 */
	private ArrayList<WPItemInfo> m_itemlist = new ArrayList<WPItemInfo>();
	
	/**
	 * Release interrupts both threads; each thread polls Thread.interrupted() and returns without
	 * posting further messages.
	 */
	private Thread m_itemDLThread = null;
	private Thread m_listDLThread = null;
	
	private FrameLayout m_rootFrame;
	private HorizontalScrollView m_listView;
	private FrameLayout m_itemView;
	private GridView mGrid;

	/**
	 * Id of the item whose full image is in m_curItemBmp; -1 while none is valid or a download is
	 * pending.
	 */
	private int m_curItemBmpId;
	private Bitmap m_curItemBmp;
	
	/**
	 * Set by SavingStart and cleared by SavingEnd; the Save and Back buttons ignore taps while it
	 * is true.
	 */
	private boolean m_isSaving = false;
	/**
	 * Guarded by _Inst. DestroyViews sets it and Release waits on it.
	 */
	private boolean m_viewsDestroyed = false;
	private Handler ui_handler;
	
	//////////////////////////////////////////////////////////////////////////////////////////
	public WallPaper(){
		// Uses the app files directory for the flag file. The server path switches from
		// android_fwvga to android_hd when foxJniLib.IsTegra3Version() returns true.
		context = FoxActivity_Core.GetInstance();
		FOLDER = context.getFilesDir().getAbsolutePath() + "/";
		if(foxJniLib.IsTegra3Version())
		{
			PORTAL_APP_SERVER = "http://wallpaper-portal.example/management/wallpaper/sonic4ep2/android_hd/";
		}
	}
	
    /////////////////////////////////////////////////////////////////////////////////////////
	public class WPItemAdapter extends BaseAdapter {
		/**
		 * Backs mGrid by returning each item's prebuilt FrameLayout instead of recycling
		 * convertView. Each cell is created once by CreateListItemView and refilled in place by
		 * UpdateListView.
		 */
		@Override
		public final int getCount() {
			return m_itemlist.size();
		}

		@Override
		public final Object getItem(int position) {
			return m_itemlist.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// CreateListView builds m_view for every item before it attaches this adapter.
			FrameLayout view = m_itemlist.get(position).m_view;
			view.setLayoutParams(new AbsListView.LayoutParams(WallPaper.wpListGridWidth, 
															WallPaper.wpListGridHeight, Gravity.CENTER));
			return view;
		}
	}
	
	/**
	 * One entry of the downloaded list. commet comes from <comment>, inPeriod from <period>, name
	 * from <image> (a path under the locale folder) and iconName from <icon>.
	 */
	private class WPItemInfo {
		public String commet;
		public boolean inPeriod;
		public String iconName;
		public String name;
		public Bitmap iconBmp;
		public FrameLayout m_view;
		public int id;
		/**
		 * Set by the list thread when GetNewFlag reports the id unseen; cleared when the cell is
		 * tapped.
		 */
		public boolean isNew = false;
	}
	
	/**
	 * Writes the four flag ints as 16 big-endian bytes. I/O errors are only printed.
	 */
	public void SaveFile(){
		try{
			String targetPath = FOLDER + FILENAME;			
			DataOutputStream out = new DataOutputStream(new FileOutputStream(targetPath));
			for(int i = 0; i < 4; ++i){
				out.writeInt(m_pNewFlag[i]);
			}
			out.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when all four ints were read. A missing or short file throws, and Init
	 * then rewrites the file from the current array.
	 */
	public boolean LoadFile(){
		boolean ret = false;
		String targetPath = FOLDER + FILENAME;
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(targetPath)));
			try {
				for(int i = 0; i < 4; ++i){
					m_pNewFlag[i] = in.readInt();
				}
			} finally {
				in.close();
			}
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Splits the id into a word and a bit. For example, id 37 gives word 1, bit 5, and the result
	 * is true while that bit is still clear.
	 */
	public boolean GetNewFlag(int no){
		int  arrayNo = no / 32;
		int  bitNo   = no % 32;
		// Only 128 flags are saved: an item past them is never new.
		if(arrayNo >= m_pNewFlag.length)
			return false;
		return ((m_pNewFlag[arrayNo] & (1 << bitNo)) == 0);
		
	}
	
	/**
	 * Ids of 128 and above are ignored, so they are never recorded as seen.
	 */
	public void SetNewFlag(int no){
		int  arrayNo = no / 32;
		int  bitNo   = no % 32;
		if(arrayNo < m_pNewFlag.length)
			m_pNewFlag[arrayNo] |= (1 << bitNo);
	}
	
	public static WallPaper Inst() {
		return _Inst;
	}

    /**
     * Matches substrings of Locale.toString(), such as "en_US", in the order shown, and the first
     * match wins. "zh_CN" maps to zh_CN.lproj, any other zh locale to zh_TW.lproj, and anything
     * unmatched falls back to eng.lproj. Every URL calls this anew.
     */
    private static String getLocaleDirName() {
        String dirname = "";
        String locale = Locale.getDefault().toString();
        if(locale.contains("ja")) {
            dirname = "jpn.lproj";
        }else if(locale.contains("en")) {
            dirname = "eng.lproj";
        }else if(locale.contains("fr")) {
            dirname = "fra.lproj";
        }else if(locale.contains("it")) {
            dirname = "ita.lproj";
        }else if(locale.contains("de")) {
            dirname = "deu.lproj";
        }else if(locale.contains("es")) {
            dirname = "spa.lproj";
        }else if(locale.contains("ko")) {
            dirname = "kor.lproj";
        }else if(locale.contains("zh")) {
            if(locale.contains("zh_CN")){
                dirname = "zh_CN.lproj";
            }
            else{
                dirname = "zh_TW.lproj";
            }
        }else{
            dirname = "eng.lproj";
        }
        return dirname;
    }
    
	/**
	 * Rebuilds the flags from the current list before saving. Every item not still marked new gets
	 * its bit set, and bit 127 is set when no item is new. After that it stops the download
	 * threads and destroys the views.
	 */
	public void Release() {
		boolean flag = false;
		// Clearing first means ids that are absent from the current list lose their bits.
		for(int i = 0; i < 4; ++i){
			m_pNewFlag[i] = 0;
		}
		for ( WPItemInfo item:m_itemlist ) {
			if(item.isNew){
				flag = true;
			}else{
				SetNewFlag(item.id);
			}
		}
		if(flag == false){
			SetNewFlag(127);
		}
		SaveFile();
		
		if (m_listDLThread != null && m_listDLThread.isAlive()) {
			m_listDLThread.interrupt();
		}
		m_listDLThread = null;
		if (m_itemDLThread != null && m_itemDLThread.isAlive()) {
			m_itemDLThread.interrupt();
		}
		m_itemDLThread = null;
		if(ui_handler != null){
			// Reset before dispatching, so the loop below waits for this teardown rather than an
			// earlier one.
			m_viewsDestroyed = false;
			// On the UI thread the views are destroyed here, as the handler can't run until Release returns.
			if(Looper.myLooper() == ui_handler.getLooper()){
				ui_handler.handleMessage(Message.obtain(ui_handler, WallPaper.WPUIMSG_DestroyViews));
			}else{
				ui_handler.sendEmptyMessage(WallPaper.WPUIMSG_DestroyViews);
			}
			if(m_itemlist != null){
				synchronized(_Inst){
					// Waits until the handler has finished with the views and the list.
					while(!m_viewsDestroyed){
						try {
							_Inst.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		// Cleared only after the handler has finished walking the list in DestroyViews.
		if(m_itemlist != null){
			m_itemlist.clear();
		}
		// The full image is recycled and its id reset, so a later Init starts with no cached
		// image.
		if (m_curItemBmp != null) {
			m_curItemBmp.recycle();
			m_curItemBmp = null;
		}
		m_curItemBmpId = -1;

	}

	/**
	 * Needs ui_handler, which exists only once Init's UI runnable has run.
	 */
	public void ClickBack(){
		ui_handler.sendEmptyMessage(WPUIMSG_ChangetoListView);
	}
	
	public boolean IsSaving(){
		return m_isSaving;
	}
	
	/**
	 * Sizes are for a 720-pixel-high screen, scaled by ScreenHeight/720. A 1080-pixel-high screen
	 * gives 504x120 with a 30-pixel bottom margin, anchored bottom-right.
	 */
	private View CreateItemViewBackButton(final WPItemInfo item) {
		ImageView iv = new ImageView(context);
		float scaleRat = (float)FoxActivity_Core.ScreenHeight/720;
		FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams((int)(336*scaleRat), (int)(80*scaleRat), 
				(Gravity.RIGHT | Gravity.BOTTOM));
		layoutParam.setMargins(0,0,0,(int)(20*scaleRat));
		iv.setLayoutParams(layoutParam);
		iv.setImageDrawable(context.getResources().getDrawable(R.drawable.d_menu_tab_rig));
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (m_isSaving)
					return;
				ui_handler.sendEmptyMessage(WallPaper.WPUIMSG_ChangetoListView);
			}
		});
		return iv;
	}
	
	/**
	 * Same scaling as the Back button, anchored bottom-left. A tap runs saveImage on a new thread.
	 */
	private View CreateItemViewSaveButton(final WPItemInfo item) {
		float scaleRat = (float)FoxActivity_Core.ScreenHeight/720;
		
		ImageView iv = new ImageView(context);
		FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams((int)(336*scaleRat), (int)(80*scaleRat), 
				(Gravity.LEFT | Gravity.BOTTOM));
		layoutParam.setMargins(0,0,0,(int)(20*scaleRat));
		iv.setLayoutParams(layoutParam);
		iv.setImageDrawable(context.getResources().getDrawable(R.drawable.d_menu_tab_save));
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_isSaving)
					return;
				Thread thread = new Thread(new Runnable(){      
                    @Override
                    public void run() {
                    	// SavingStart is queued before the file is written, so the spinner and the
                    	// m_isSaving guard apply while saving runs. arg1 carries 1 for success and
                    	// 0 for failure.
                    	ui_handler.sendEmptyMessage(WPUIMSG_SavingStart);
                    	Message msg = Message.obtain();
                    	msg.what = WPUIMSG_SavingEnd;
                    	// Reads m_curItemBmp when the thread runs, not when the button was built.
                    	msg.arg1 = saveImage(m_curItemBmp, item.name) ? 1 : 0;
                    	ui_handler.sendMessage(msg);
                    }
                });
                thread.start();
			}
		});
		return iv;
	}
	
	/**
	 * Creates the cell once per item, with a centred spinner that UpdateListView later replaces
	 * with the icon and text.
	 */
	private FrameLayout CreateListItemView(final WPItemInfo item) {
		if (item.m_view == null) {
			FrameLayout view = new FrameLayout(context);
			ProgressBar waitspin = new ProgressBar(context);
			waitspin
					.setLayoutParams(new FrameLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			view.addView(waitspin);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public final void onClick(View v) {
					// The cell is redrawn without its badge first (isNew is cleared here), then
					// the full-screen item view is queued.
					Message _msg = Message.obtain();
					_msg.what = WallPaper.WPUIMSG_UpdateListView;
					_msg.arg1 = item.id;
					item.isNew = false;
					ui_handler.sendMessage(_msg);
					
					Message msg = Message.obtain();
					msg.what = WallPaper.WPUIMSG_ChangetoItemView;
					msg.arg1 = item.id;
					ui_handler.sendMessage(msg);
					
					// Downloads only when no image is cached or the cached one belongs to another
					// item; otherwise ChangetoItemView shows the cached bitmap straight away.
					if ((m_curItemBmp == null)
							|| (m_curItemBmpId != item.id)) {
						// With the id invalid, the ChangetoItemView queued above shows a spinner
						// instead of another item's image. Any older download is interrupted and
						// discards its result.
						m_curItemBmpId = -1;
						if (m_itemDLThread != null && m_itemDLThread.isAlive())
							m_itemDLThread.interrupt();
						m_itemDLThread = new Thread(new Runnable() {
							@Override
							public void run() {
								Bitmap bmp = null;

								try {
									URL url = new URL(PORTAL_APP_SERVER + getLocaleDirName() 
											+ "/" + item.name);
									HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
									InputStream in = ucon.getInputStream();
									bmp = BitmapFactory.decodeStream(in);
									in.close();
								} catch (Exception e) {
									Log.w(TAG, "failed downloading img" + item.name);
								}

								// A newer tap interrupted this thread, so its bitmap is not
								// published.
								if (Thread.interrupted())
									return;

								// Portrait images are turned to landscape; for example, 720x1280
								// becomes 1280x720.
								if (bmp != null && bmp.getWidth() < bmp.getHeight()) {
									Bitmap tbmp = bmp;
									bmp = RotateBitMap(tbmp);
									tbmp.recycle();
									int nbw = bmp.getWidth();
									int nbh = bmp.getHeight();
									Log.i(TAG, "rotate image " +nbw+"x"+nbh);
								}
								if (Thread.interrupted())
									return;
								// The previous image is recycled before it is replaced.
								if (m_curItemBmp != null)
									m_curItemBmp.recycle();
								m_curItemBmp = bmp;
								m_curItemBmpId = item.id;

								// The handler checks m_curItemBmpId against the item again before
								// drawing, because the user may have opened another item
								// meanwhile.
								Message msg = Message.obtain();
								msg.what = WallPaper.WPUIMSG_UpdateImgView;
								msg.arg1 = item.id;
								ui_handler.sendMessage(msg);
								m_itemDLThread = null;
							}
						}, "WPIMGDL");
						m_itemDLThread.start();
					}
				}
			});
			item.m_view = view;
		}
		return item.m_view;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////
	// public
	public boolean CheakPeriod(String period) throws ParseException {
		boolean ret = true;
		if (!period.isEmpty()){
			String[] pDate = period.split(",");	
			Date nowDate = new Date();
			SimpleDateFormat  sdf = new SimpleDateFormat("yyyy/MM/dd");  
			Date stDate = sdf.parse(pDate[0]);
			Date edDate = sdf.parse(pDate[1]);
			if (!(nowDate.before(edDate) && nowDate.after(stDate))){
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Loads the flags, or creates the flag file from the current array. The handler is created
	 * only once and reused by later calls, but every call starts a new list thread.
	 */
	public void Init() {
		if(!LoadFile()){
			SaveFile();
		}
		m_rootFrame = context.GetRootFrameLayout();
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (ui_handler == null) {
					// new Handler() binds to the current thread's looper, which is the UI thread
					// because this code runs inside runOnUiThread.
					ui_handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							switch (msg.what) {
								// Builds a list container at full screen width and scaled height
								// with a spinner, plus a hidden full-screen item view, and adds
								// both to the root frame.
								case WPUIMSG_CreateBaseView: {
									m_listView = new HorizontalScrollView(context);
									float scaleRat = (float)FoxActivity_Core.ScreenHeight/720;
									WPListPos_Hight = (int)(450 * scaleRat);
									FrameLayout.LayoutParams listLayoutParam = new FrameLayout.LayoutParams(
											FoxActivity_Core.ScreenWidth, WPListPos_Hight, Gravity.CENTER);
									m_listView.setLayoutParams(listLayoutParam);
									ProgressBar waitspin = new ProgressBar(context);
									waitspin.setLayoutParams(new FrameLayout.LayoutParams(
											LayoutParams.WRAP_CONTENT,
											LayoutParams.WRAP_CONTENT,
											Gravity.CENTER));
									m_listView.addView(waitspin);
									m_itemView = new FrameLayout(context);
									m_itemView.setLayoutParams(new LayoutParams(
											LayoutParams.MATCH_PARENT,
											LayoutParams.MATCH_PARENT));
									m_itemView.setVisibility(View.GONE);
									m_itemView.setBackgroundColor(Color.DKGRAY);
	
									m_rootFrame.addView(m_listView);
									m_rootFrame.addView(m_itemView);
									break;
								}
	
								case WPUIMSG_CreateListView:
									m_listView.removeAllViews();
									// With a height of 450, rows = 450/(130+10) = 3; with a width
									// of 1280, cols = 1280/(200+10) = 6, so count = 18. Twenty
									// items exceed that, so cols becomes (20+3-1)/3 = 7. That is a
									// ceiling division, and it makes the grid wider than the
									// screen so the HorizontalScrollView scrolls.
									WPListPos_GridRowNum = WPListPos_Hight/(wpListGridHeight+WPhpListGridVSpacing);
									WPListPos_GridColNum = FoxActivity_Core.ScreenWidth/(wpListGridWidth+WPhpListGridHSpacing);
									int count = WPListPos_GridRowNum * WPListPos_GridColNum;
									// With an empty list only the spinner is removed and nothing
									// else is shown.
									if (m_itemlist.size() > 0) {
										for (WPItemInfo item : m_itemlist) {
											CreateListItemView(item);
										}
										FrameLayout inScorllView = new FrameLayout(context);
										mGrid = new GridView(context);
										mGrid.setVerticalSpacing(WPhpListGridVSpacing);
										mGrid.setHorizontalSpacing(WPhpListGridHSpacing);
										mGrid.setAdapter(new WPItemAdapter());
										if(m_itemlist.size() > count) {
											WPListPos_GridColNum = (m_itemlist.size() + WPListPos_GridRowNum - 1)/WPListPos_GridRowNum;
										}
										mGrid.setNumColumns(WPListPos_GridColNum);
										mGrid.setLayoutParams(new FrameLayout.LayoutParams(
										(wpListGridWidth+WPhpListGridHSpacing) * WPListPos_GridColNum, WPListPos_Hight));
										inScorllView.addView(mGrid);
										m_listView.addView(inScorllView);
									}
									break;
	
								// Rebuilds the cell's children: the icon, or a system error icon
								// if the icon is missing; the badge if the item is new; and the
								// comment text at the bottom.
								case WPUIMSG_UpdateListView:
									int tid = msg.arg1;
									WPItemInfo item = m_itemlist.get(tid);
									FrameLayout itemview = item.m_view;
									if (itemview != null) {
										itemview.removeAllViews();
										ImageView iv = new ImageView(context);
										if(item.iconBmp != null){
											iv.setImageBitmap(item.iconBmp);											
										}else{
											iv.setImageDrawable(context.getResources().getDrawable(android.R.drawable.stat_notify_error));
										}
										FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(
												wpImgSize, wpImgSize, Gravity.CENTER);
										iv.setLayoutParams(layoutParam);
										itemview.addView(iv);
										if(item.isNew){
											ImageView iNew = new ImageView(context);
											iNew.setLayoutParams(new FrameLayout.LayoutParams(
													wpNewWidth, wpNewHeight, Gravity.LEFT | Gravity.TOP));
											iNew.setImageDrawable(context.getResources().getDrawable(R.drawable.d_mult_new));
											itemview.addView(iNew);
										}
										TextView txt = new TextView(context);
										txt.setText(item.commet);
										txt.setTextColor(Color.WHITE);
										txt.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
										itemview.addView(txt);
										m_listView.requestLayout();
									}
									break;
	
								// Shows the cached image and Save button only when the cached
								// bitmap is this item's. Otherwise it shows a spinner until
								// UpdateImgView arrives. Back is always added last, so it sits on
								// top.
								case WPUIMSG_ChangetoItemView:
									int tid2 = msg.arg1;
									WPItemInfo item2 = m_itemlist.get(tid2);
									FrameLayout itemview2 = item2.m_view;
									if (itemview2 != null) {
										m_listView.setVisibility(View.GONE);
										m_itemView.setVisibility(View.VISIBLE);
										m_itemView.removeAllViews();
										ImageView iv = new ImageView(context);
										iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
										iv.setLayoutParams(new FrameLayout.LayoutParams(
												LayoutParams.MATCH_PARENT,
												LayoutParams.MATCH_PARENT,
												Gravity.CENTER));
										m_itemView.addView(iv);
	
										if ((m_curItemBmp != null)
												&& (m_curItemBmpId == item2.id)) {
											iv.setImageBitmap(m_curItemBmp);
											m_itemView.addView(CreateItemViewSaveButton(item2));
										} else {
											ProgressBar waitspin = new ProgressBar(context);
											waitspin.setLayoutParams(new FrameLayout.LayoutParams(
													LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 
													Gravity.CENTER));
											m_itemView.addView(waitspin);
										}
										m_itemView.addView(CreateItemViewBackButton(item2));
									}
									m_state = WPSTATE_IMG;
									break;
	
								case WPUIMSG_ChangetoListView:
									m_listView.setVisibility(View.VISIBLE);
									m_itemView.setVisibility(View.GONE);
									m_state = WPSTATE_LIST;
									break;
	
								// If another item was opened since the download began, the ids
								// differ and only the Back button is put back.
								case WPUIMSG_UpdateImgView:
									int tid3 = msg.arg1;
									WPItemInfo item3 = m_itemlist.get(tid3);
									FrameLayout itemview3 = item3.m_view;
									if (itemview3 != null) {
										m_itemView.removeAllViews();
										if ((m_curItemBmp != null)
												&& (m_curItemBmpId == item3.id)) {
											ImageView iv = new ImageView(context);
											iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
											iv.setImageBitmap(m_curItemBmp);
											iv.setLayoutParams(new FrameLayout.LayoutParams(
													LayoutParams.MATCH_PARENT,
													LayoutParams.MATCH_PARENT,
													Gravity.CENTER));                    		
											m_itemView.addView(iv);
											m_itemView.addView(CreateItemViewSaveButton(item3));
										}
										m_itemView.addView(CreateItemViewBackButton(item3));
									}
									break;
									
								// The spinner is added over the image and stays until the item
								// view is next rebuilt.
								case WPUIMSG_SavingStart:
									m_isSaving = true;
									ProgressBar waitspin = new ProgressBar(context);
									waitspin.setLayoutParams(new FrameLayout.LayoutParams(
											LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 
											Gravity.CENTER));
									m_itemView.addView(waitspin);
									break;
									
								case WPUIMSG_SavingEnd:
									AlertDialog.Builder builder = new AlertDialog.Builder(context);
									// The later setMessage call replaces this message text. The
									// dialog is shown only on success, and the view returns to the
									// list either way.
									builder.setMessage(android.R.string.ok)
									.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
									builder.setMessage(R.string.wall_complete_capture);
									// Create the AlertDialog object and show it, only when the image was written
									if(msg.arg1 == 1)
										builder.create().show();
									m_isSaving = false;
									ui_handler.sendEmptyMessage(WPUIMSG_ChangetoListView);
									break;
									
								// Detaches and drops every view, including the per-item cells,
								// then wakes the Release call waiting on _Inst.
								case WPUIMSG_DestroyViews:
									if(m_listView != null){
										m_rootFrame.removeView(m_listView);
										m_listView.removeAllViews();
										m_listView = null;
									}
									if(m_itemView != null){
										m_rootFrame.removeView(m_itemView);
										m_itemView.removeAllViews();
										m_itemView = null;
									}
									if(mGrid != null){
										mGrid = null;
									}
									for(WPItemInfo item4 : m_itemlist){
										if(item4.m_view != null){
											item4.m_view.removeAllViews();
											item4.m_view = null;
										}
									}
									synchronized(_Inst){
										m_viewsDestroyed = true;
										_Inst.notify();
									}
									break;
	
							} // switch(msg.what)
						}
					};// new Handler()
				}

				// CreateBaseView is posted first, and one handler processes messages in order, so
				// the base views exist before CreateListView or any cell update runs.
				m_listDLThread = new Thread(new Runnable() {
					@Override
					public void run() {
						ui_handler.sendEmptyMessage(WPUIMSG_CreateBaseView);
						try {
							DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
							// keep external entities out of the downloaded list; parsers without these features go on as before
							try {
								dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
								dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							} catch (ParserConfigurationException e) {
							}
							DocumentBuilder db = dbf.newDocumentBuilder();
							URL url = new URL(PORTAL_APP_SERVER + getLocaleDirName() 
									+ "/" + PORTAL_APP_XML);
							HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
							InputStream in = ucon.getInputStream();			
							Document doc;
							try {
								doc = db.parse(in);
							} finally {
								in.close();
							}
													
							// Only the direct children of each <wallpaper> are read. Entries
							// without <image> are dropped, and kept entries are numbered by their
							// position in m_itemlist.
							NodeList nodelist = doc.getElementsByTagName("wallpaper");
							final int nodesLen = nodelist.getLength();
							for (int i = 0; i < nodesLen; ++i) {
								Element elemwallpaper = (Element)nodelist.item(i);
								WPItemInfo wpiInfo = new WPItemInfo();
								Node subnode = elemwallpaper.getFirstChild();
								while (subnode != null) {
									String subnodeName = subnode.getNodeName();
									if (subnodeName.equals("period")){
										wpiInfo.inPeriod = CheakPeriod(subnode.getTextContent());
									}else if(subnodeName.equals("image")){
										wpiInfo.name =  subnode.getTextContent();
									}else if(subnodeName.equals("icon")){
										wpiInfo.iconName = subnode.getTextContent();
									}else if(subnodeName.equals("comment")){
										wpiInfo.commet = subnode.getTextContent();									
									}
									subnode = subnode.getNextSibling();		
								}
								if(wpiInfo.name != null){
									wpiInfo.id = m_itemlist.size();
									m_itemlist.add(wpiInfo);
								}
							}
						} catch (Exception e) {
							// Any failure, including a bad period, empties the whole list, so
							// CreateListView shows an empty grid.
							Log.e(TAG, "fail to download xml file" + e.getMessage());
							m_itemlist.clear();
						}
						
						if (Thread.interrupted()) return;
							
						// Queued before the icons download, so cells show spinners until each icon
						// arrives. A cell whose icon fails keeps its spinner, because no update is
						// sent for it.
						ui_handler.sendEmptyMessage(WPUIMSG_CreateListView);
						for (WPItemInfo item : m_itemlist) {
							try{
								URL url = new URL(PORTAL_APP_SERVER + getLocaleDirName() 
										+ "/" + item.iconName);
								HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
								InputStream in = ucon.getInputStream();
								item.iconBmp = BitmapFactory.decodeStream(in);
								in.close();
							} catch (Exception e) {
								Log.w(TAG, "failed downloading icon" + item.iconName);
							}
							if (Thread.interrupted()) return;
							// isNew is decided here, before the first UpdateListView for the item,
							// so the badge appears with the icon.
							if(GetNewFlag(item.id)){
								item.isNew = true;
							}
							if (item.iconBmp != null) {
								Message msg = Message.obtain();
								msg.what = WallPaper.WPUIMSG_UpdateListView;
								msg.arg1 = item.id;
								ui_handler.sendMessage(msg);
							}
						}
						// Reached only when the thread was not interrupted.
						m_state = WPSTATE_LIST;
					}
				}, "WPListDown");
				m_listDLThread.start();
			}
		});
	}
	public int GetState() {
		return m_state;
	}
	
	///////////////////////////
	private Bitmap RotateBitMap(Bitmap src){
		// Rotates by -90 degrees about the centre. createBitmap with a matrix sizes the result to
		// the rotated bounds, so width and height swap.
		Matrix matrix = new Matrix();
		matrix.setRotate(-90,src.getWidth()/2,src.getHeight()/2); 

		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);

	}
	
	// Returns whether the image was written; only then is it scanned into the gallery.
	private boolean saveImage(Bitmap finalBitmap, String fname) {
		// A missing bitmap or name returns false, so no file is written. Only the last path
		// segment is kept: "a/b/c.png" becomes "c.png".
		if( finalBitmap == null || fname == null)
        	return false;
		
		if(fname.contains("/")){
			String[] s = fname.split("/");
			fname = s[s.length-1];
		}
		// The file goes under DCIM/Camera on external storage, and any existing file with that
		// name is deleted first. The data is always PNG, whatever the extension.
		String path = Environment.getExternalStorageDirectory().toString();
		path += "/DCIM/Camera";
		
		File dir = new File(path);
		dir.mkdirs();
		
		File file = new File(dir, fname);
		if (file.exists ()) 
			file.delete (); 
		try {
		    FileOutputStream out = new FileOutputStream(file);
		    try {
		        if(!finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
		            return false;
		        out.flush();
		    } finally {
		        out.close();
		    }
	     } catch (Exception e) {
	         e.printStackTrace();
	         return false;
	     }        
	     // Asks the media scanner to index the new file so it appears in the gallery.
	     Uri localUri = Uri.fromFile(file);
	     Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri);
	     context.sendBroadcast(localIntent);
	     return true;
	}
	
}
