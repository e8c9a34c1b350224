/*
 * Bridges an Android activity to a native game engine from the "fox" library: it hands over the
 * resource path and language, runs a dedicated game thread, and collects touch and key input that
 * this thread passes to native code before each GameProcess call. SafeInit must run first, since
 * it fills the four touch slots, starts the thread and blocks until native init has finished.
 * SafePause, RequestPause, SafeResume and SafeExit set request flags under the sFoxJniLib monitor;
 * the game thread applies them at the top of each loop pass, calls the native pause, resume or
 * Release hook and wakes the waiters. The input state (tpArray, gmPadValue, m_isPadMode) is
 * written by the event handlers and read by the game thread without that lock.
 */
package com.fenrovio.fox;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

public class foxJniLib
{
    public static native void init(int width, int height);

    public static native void DrawFrame();

    public static native void DrawEGLCreated();

    /**
     * An inner, non-static class, so each instance needs an outer object; GetLPKFileInfo supplies
     * sFoxJniLib for that.
     */
    public class LPK_FileInfo
    {
        public int offset;
        public int length;
    };
    
    private static native void SetGamePath(int searchMode, String rootPath);
    public static native long coreGetLPKFileInfo(String lpkName);
    
    public static native void FileProcess();
    public static native void pauseEvent();
    public static native void resumeEvent();
    public static native void Release();
    /**
     * One touch slot. GetData packs the state at bit 30, x from bit 15 and y in the low bits, so x
     * and y only stay apart while each is within 0..32767; e.g. sta 1, x 100, y 50 gives
     * 1073741824 + 3276800 + 50 = 1077018674.
     */
    private final class _TPPointInfo
    {
        int posX;
        int posY;
        int sta=0;
        public int GetData(){return sta<<30 | posX<<15 | posY;}
    };

    /**
     * Passed with mode 0 to SetGamePath in SafeInit, so it has to be set before that call.
     */
    public static String ResLoc;
    /**
     * Filled only by SetRootPath in mode 0xff and handed to native code with mode 0xFF by the game
     * thread before init; stays null when nothing was found.
     */
    public static String RootFName = null;
    /**
     * True after a mapped key, false after any touch; each frame the game thread turns it into a
     * pad value of -2 or -3.
     */
    public static boolean m_isPadMode = false;

    /**
     * Runs when the class is first used, so the library is loaded before any native method can be
     * called.
     */
    static
    {
        System.loadLibrary("fox");
    }
    private boolean m_GameInited = false;

    /**
     * Set to 1 when a pointer goes down while three are on screen; the game thread clears it after
     * the next GameProcess.
     */
    private static int _dbgTest = 0;
    /**
     * Indexed by pointer id, not by pointer index. The slots are only created in SafeInit, so
     * touch events before that would reach null entries.
     */
    private static _TPPointInfo[] tpArray = new _TPPointInfo[4];

    /**
     * Bitmask of held pad buttons, built by onKeyEvnet and sent each frame.
     */
    private static int gmPadValue = 0;

    public static native int GameProcess();

    public static native void SetTPData(int tp0,int tp1,int tp2,int tp3);
    public static native void SetPadData(int pad);
    public static native void SetSensorData(int type,float x,float y,float z);
    public static native int IsExitBlock();
    public static native void SetLanguageId(int lang);
    public static native boolean IsLiteVersion();
	public static native boolean IsTegra3Version();	
    public static native int GetBuildTarget();
    public static native int GetTweetClearRings();


    /**
     * True only for the two exact model and device pairs tested below.
     */
    public static boolean IsFujisModel()
    {
        String model = Build.MODEL;
        String device= Build.DEVICE;
        return (model!=null && device!=null && ((model.equals("F-10D") && device.equals("F-10D")) || (model.equals("ISW13F") && device.equals("FJI13"))) );
    }

    public static boolean IsJpBuild()
    {
        String packName = FoxActivity_Core.PackageName;
        return (packName!=null && packName.startsWith("jp."));
    }

    /**
     * Any mode other than 0xff is passed straight to native code. For 0xff the path is taken as an
     * existing file, or else as an asset that counts only when longer than 1 MiB; both exceptions
     * are swallowed, so a missing or unopenable asset leaves RootFName as it was.
     */
    public static void SetRootPath(Context cont,int mode,String path)
    {
        if(mode != 0xff)
        {
            foxJniLib.SetGamePath(mode,path);
            return;
        }

        try
        {
            File rootPath = new File(path);
            if( rootPath.exists())
            {
                RootFName = rootPath.getAbsolutePath();
            }
            else
            {
                AssetFileDescriptor assetFd = cont.getAssets().openFd(path);
                // 1024*1024 = 1048576 bytes, so a smaller asset is ignored.
                if(assetFd.getLength()>1024*1024L)
                {
                    RootFName = path;
                }
                assetFd.close();
            }
        }
        catch(FileNotFoundException e){}
        catch (IOException e){}

        if(RootFName!=null)
        {
            Log.i("FOXJNI", "RootFD:" + RootFName);
        }
    }

    /**
     * The native call packs two ints into a long: the high 32 bits are the offset and the low 32
     * the length. For example 0x0000001000000200 gives offset 16 and length 512.
     */
    public static LPK_FileInfo GetLPKFileInfo(String fName)
    {
        LPK_FileInfo lpkInfo = sFoxJniLib.new LPK_FileInfo();
        long packedInfo = coreGetLPKFileInfo(fName);

        lpkInfo.offset = (int)(packedInfo>>32);
        lpkInfo.length = (int)packedInfo;
        return lpkInfo;
    }

    /**
     * Maps each pointer from screen to draw coordinates and marks its slot as pressed. For
     * example, with DrawWidth 800, ScreenWidth 1600 and x 400, posX becomes 200. At most four
     * pointers are read, pointer ids of 4 or more are skipped, and the event is always reported as
     * handled.
     */
    public static boolean onTouchEvent(MotionEvent ev)
    {
        int tpcount = ev.getPointerCount();

        for(int i=0;i< tpcount && i<tpArray.length;i++)
        {
            int tpidx = ev.getPointerId(i);
            if(tpidx<_TPArray_Cnt)
            {
                // The short cast keeps only 16 bits of the scaled value.
                tpArray[tpidx].posX = (short)( FoxActivity_Core.DrawWidth * ev.getX(i) / FoxActivity_Core.ScreenWidth );
                tpArray[tpidx].posY = (short)( FoxActivity_Core.DrawHeight * ev.getY(i) / FoxActivity_Core.ScreenHeight );
                tpArray[tpidx].sta = 1;
            }
        }
        
        int action = ev.getAction();
        int actionCode = ev.getActionMasked();
        // A pointer id, not an index, so it matches the slot numbers used above.
        int actionPointerId = ev.getPointerId(ev.getActionIndex());
        if(actionCode == MotionEvent.ACTION_POINTER_DOWN)
        {
            if(tpcount==3){_dbgTest = 1;}
        }
        else if(actionCode == MotionEvent.ACTION_POINTER_UP)
        {
            if(actionPointerId<_TPArray_Cnt)
            {
                tpArray[actionPointerId].sta=0;
            }
        }
        else if(action == MotionEvent.ACTION_DOWN)
        {
            // Marks slot 0 whatever the id of the first pointer.
            tpArray[0].sta=1;
        }
        else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
        {
            // The last finger is up, or the gesture is cancelled, so all four slots are released.
            tpArray[0].sta=tpArray[1].sta=tpArray[2].sta=tpArray[3].sta=0;
        }

        // Any touch leaves pad mode, so the next frame sends -3.
        m_isPadMode = false;

        return true;
    }

    /**
     * Looks up keyCode in the pair table and stops at the first match; the letter keys share bits
     * with the gamepad buttons (A and BUTTON_A both give 32). A down action sets the bit and any
     * other action clears it. For example, DPAD_UP down and then BUTTON_A down give 33, and
     * BUTTON_A up leaves 1.
     */
    public static boolean onKeyEvnet(int keyCode,KeyEvent keyEvent)
    {
        // pairs of key code and pad bit
        int[] fkv={
                        KeyEvent.KEYCODE_DPAD_UP,       1,
                        KeyEvent.KEYCODE_DPAD_DOWN,     2,
                        KeyEvent.KEYCODE_DPAD_LEFT,     4,
                        KeyEvent.KEYCODE_DPAD_RIGHT,    8,
                        KeyEvent.KEYCODE_A,             32,
                        KeyEvent.KEYCODE_B,             128,
                        KeyEvent.KEYCODE_X,             64,
                        KeyEvent.KEYCODE_Y,             16,
                        KeyEvent.KEYCODE_ENTER,         32768,
                        KeyEvent.KEYCODE_BACK,          16384,
                        KeyEvent.KEYCODE_BUTTON_A,      32,
                        KeyEvent.KEYCODE_BUTTON_B,      128,
                        KeyEvent.KEYCODE_BUTTON_X,      64,
                        KeyEvent.KEYCODE_BUTTON_Y,      16,
                        KeyEvent.KEYCODE_BUTTON_START,  32768,
                        KeyEvent.KEYCODE_BUTTON_SELECT, 16384,
                        KeyEvent.KEYCODE_BUTTON_L1,     256,
                        KeyEvent.KEYCODE_BUTTON_L2,     512,
                        KeyEvent.KEYCODE_BUTTON_THUMBL, 1024,
                        KeyEvent.KEYCODE_BUTTON_R1,     2048,
                        KeyEvent.KEYCODE_BUTTON_R2,     4096,
                        KeyEvent.KEYCODE_BUTTON_THUMBR, 8192
                };
        boolean handled=false;
        int fVal=0;
        for(int i=0;i<fkv.length/2;i++)
        {
            if(fkv[i*2]==keyCode)
            {
                handled = true;
                fVal |= fkv[i*2+1];
                // Every mapped code except BACK (4) is at least DPAD_UP (19), so BACK is the only
                // mapped key that clears pad mode.
                m_isPadMode = keyCode>=KeyEvent.KEYCODE_DPAD_UP;
                break;
            }
        }

        if(fVal!=0)
        {
            if(keyEvent.getAction()==KeyEvent.ACTION_DOWN)
            {
                gmPadValue|=fVal;
            }
            else
            {
                gmPadValue &= ~fVal;
            }
        }
        else
        {
            // An unmapped key is reported as handled only when its code is above 90.
            handled = keyCode > 90;
        }

        return  handled;
    }

    private Activity foxact;
    /**
     * The single instance: its monitor guards the state flags, and it serves as the outer object
     * for the inner classes.
     */
    public static final foxJniLib sFoxJniLib = new foxJniLib();
    private static final int _TPArray_Cnt = 4;

    public foxJniLib(){}

    /**
     * May run only once, because starting m_GameThread a second time throws. The slots are created
     * before the thread starts, since its loop reads them. It blocks until SetGameInited; an
     * interrupt restores the flag and the loop keeps waiting until init is done.
     */
    public static void SafeInit(Activity act)
    {
        tpArray[0] = sFoxJniLib.new _TPPointInfo();
        tpArray[1] = sFoxJniLib.new _TPPointInfo();
        tpArray[2] = sFoxJniLib.new _TPPointInfo();
        tpArray[3] = sFoxJniLib.new _TPPointInfo();

        SetGamePath(0,ResLoc);
        SetLanguage();

        // foxact is set after the thread starts; the thread only reads it once GameProcess returns
        // a negative value.
        m_GameThread.start();
        sFoxJniLib.foxact = act;

        synchronized (sFoxJniLib)
        {
            while(!sFoxJniLib.m_GameInited)
            {
                try
                {
                    sFoxJniLib.wait();
                }
                catch(InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Called on the game thread right after native init; it wakes the caller blocked in SafeInit.
     */
    private static void SetGameInited()
    {
        synchronized (sFoxJniLib)
        {
            sFoxJniLib.m_GameInited = true;
            sFoxJniLib.notify();
        }
    }

    /**
     * Requests a pause and blocks until the game thread reports that it is paused or has exited.
     * It must not be called on the game thread itself, because only that thread sets mPaused.
     */
    public static void SafePause()
    {
        synchronized(sFoxJniLib)
        {
            sFoxJniLib.mRequestPaused = true;
            sFoxJniLib.notifyAll();
            while(!sFoxJniLib.mExited && !sFoxJniLib.mPaused )
            {
                try
                {
                    sFoxJniLib.wait();
                }
                catch(InterruptedException ex)
                {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Same request as SafePause, without waiting for the game thread.
     */
    public static void RequestPause()
    {
        synchronized(sFoxJniLib)
        {
            sFoxJniLib.mRequestPaused = true;
            sFoxJniLib.notifyAll();
        }
    }

    /**
     * Clears the pause request and blocks until the game thread has left the paused state or has
     * exited.
     */
    public static void SafeResume()
    {
        synchronized(sFoxJniLib)
        {
            sFoxJniLib.mRequestPaused = false;
            sFoxJniLib.notifyAll();
            while(!sFoxJniLib.mExited && sFoxJniLib.mPaused )
            {
                try
                {
                    sFoxJniLib.wait();
                }
                catch(InterruptedException ex)
                {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Blocks until the game thread has run Release or has ended on a negative GameProcess.
     */
    public static void SafeExit()
    {
        synchronized(sFoxJniLib)
        {
            sFoxJniLib.mShouldExit = true;
            sFoxJniLib.notifyAll();
            while(!sFoxJniLib.mExited)
            {
                try
                {
                    sFoxJniLib.wait();
                }
                catch(InterruptedException ex)
                {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Tests the default locale string for each code in turn, so the order decides ties; an unknown
     * locale gets 1. For example "de_DE" gives 4, "zh_CN" gives 7 and "zh_TW" gives 8.
     */
    private static void SetLanguage()
    {
        String cur = Locale.getDefault().toString();
        int langid = 1;
        if(cur.contains("ja")){langid=0;}
        else if(cur.contains("en")){langid=1;}
        else if(cur.contains("fr")){langid=2;}
        else if(cur.contains("it")){langid=3;}
        else if(cur.contains("de")){langid=4;}
        else if(cur.contains("es")){langid=5;}
        else if(cur.contains("ko")){langid=6;}
        else if(cur.contains("zh"))
        {
            langid = cur.contains("zh_CN")?7:8;
        }

        foxJniLib.SetLanguageId(langid);
    }

    /**
     * Guarded by the sFoxJniLib monitor: callers set mShouldExit and mRequestPaused, while the
     * game thread alone moves mPaused toward mRequestPaused; mExited is also set by it.
     */
    private boolean mShouldExit        = false;
    private boolean mExited            = false;
    private boolean mRequestPaused     = false;
    private boolean mPaused            = false;
    
    /**
     * Sets up the native path, initialises the engine at the draw size, releases SafeInit,
     * initialises audio and starts a separate "foxFile" thread for FileProcess, then loops over
     * one frame per pass.
     */
    static private Thread m_GameThread = new Thread(new Runnable()
    {
        public void run()
        {
            foxJniLib.SetGamePath(0xFF,RootFName);
            foxJniLib.init(FoxActivity_Core.DrawWidth,FoxActivity_Core.DrawHeight);
            foxJniLib.SetGameInited();

            AudioHelper.getInstance().Initialise();

            new Thread( new Runnable(){public void run(){FileProcess();}},"foxFile").start();
            
            int ret = 0;
            while(true)
            {
                try
                {
                    synchronized (sFoxJniLib)
                    {
                        // Acts only on a change, so each pause or resume calls its native hook
                        // exactly once and wakes the Safe* waiters.
                        if(sFoxJniLib.mPaused != sFoxJniLib.mRequestPaused)
                        {
                            sFoxJniLib.mPaused = sFoxJniLib.mRequestPaused;
                            if(sFoxJniLib.mPaused)
                                pauseEvent();
                            else
                                resumeEvent();
                            sFoxJniLib.notifyAll();
                        }

                        // Release runs under the lock before mExited is set, so SafeExit returns
                        // only after it.
                        if(sFoxJniLib.mExited != sFoxJniLib.mShouldExit)
                        {
                            Release();
                            sFoxJniLib.notifyAll();
                            sFoxJniLib.mExited = sFoxJniLib.mShouldExit;
                        }
                        
                        if(sFoxJniLib.mExited)
                            return;
                        
                        // Sleeps while paused; the notifyAll in SafeResume or SafeExit wakes it,
                        // and continue checks the flags again before any frame runs.
                        if (sFoxJniLib.mPaused)
                        {
                            sFoxJniLib.wait();
                            continue;
                        }
                    }
                
                    if( ret >= 0 )
                    {
                        // Touch slots, pad bits and the pad-mode marker (-2 or -3, sent through
                        // the same SetPadData call) are passed in before each frame, and they are
                        // read outside the lock.
                        foxJniLib.SetTPData(tpArray[0].GetData(),tpArray[1].GetData(),tpArray[2].GetData(),tpArray[3].GetData());
                        foxJniLib.SetPadData(gmPadValue);
                        foxJniLib.SetPadData(m_isPadMode?-2:-3);
                        AudioHelper.getInstance().SndInnerUpdate();
                        ret = foxJniLib.GameProcess();
                        if(_dbgTest>0)
                        {
                            _dbgTest = 0;
                        }

                        // A negative result finishes the activity and ends the thread without
                        // Release, marked as exited so that the Safe* calls stop waiting.
                        if(ret<0)
                        {
                            // finish is called from the game thread, not the UI thread.
                            sFoxJniLib.foxact.finish();
                            synchronized (sFoxJniLib)
                            {
                                sFoxJniLib.mExited = true;
                                sFoxJniLib.notifyAll();
                            }
                            return ;
                        }
                    }
                }
                catch(InterruptedException ex)
                {
                    Log.e("FOXJNILIB","game thread error"+ex.getMessage());
                    return ;
                }
            }
        }
    },"foxGame");
}
