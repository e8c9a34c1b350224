/*
 * Starts the game and passes the Android lifecycle and input on to foxJniLib. onCreate first
 * stores the package name and display size in static fields. It then shows a root FrameLayout
 * around a GLSurfaceView whose renderer forwards EGL creation and every frame to the engine. Last,
 * it sets the expansion-file root path, calls SafeInit and initialises ADHelper. Pause, resume and
 * destroy reach the engine, while start and stop open and close an analytics session.
 */
package com.fenrovio.fox;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The launcher: opens the game window (a root FrameLayout holding the GL view) and starts the
 * engine through foxJniLib, which then drives the frames from its own game thread.
 */
public class FoxActivity_Core extends Activity
{
    /**
     * Set once in onCreate from the default display; both pairs start equal, and nothing here
     * updates them when the surface changes.
     */
    public static int DrawWidth;
    public static int DrawHeight;
    public static int ScreenWidth;
    public static int ScreenHeight;
    public static String PackageName;

    /**
     * Assigned only in onCreate, so GetInstance returns null before the first create and still
     * returns the activity after onDestroy.
     */
    private static FoxActivity_Core m_inst = null;
    public Display display;
    private FrameLayout m_rootFrame;
    private GLSurfaceView m_glView;

    public static FoxActivity_Core GetInstance() {return m_inst;}
    public FrameLayout GetRootFrameLayout() {return m_rootFrame;}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_inst = this;
        PackageName = getPackageName();

        display = getWindowManager().getDefaultDisplay();
        ScreenWidth = DrawWidth = display.getWidth();
        ScreenHeight = DrawHeight = display.getHeight();

        m_glView = new GLSurfaceView(this);
        m_glView.setRenderer(new GLSurfaceView.Renderer()
        {
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {foxJniLib.DrawEGLCreated();}
            public void onSurfaceChanged(GL10 gl, int width, int height) {}
            public void onDrawFrame(GL10 gl) {foxJniLib.DrawFrame();}
        });
        m_rootFrame = new FrameLayout(this);
        m_rootFrame.addView(m_glView);
        setContentView(m_rootFrame);

        // The game pack is the main expansion file, "main.<versionCode>.<package>.obb".
        int versionCode = 0;
        try
        {
            // If the lookup fails, versionCode stays 0; with code 1 the path ends in
            // main.1.com.fenrovio.fox.obb.
            versionCode = getPackageManager().getPackageInfo(PackageName, 0).versionCode;
        }
        catch(PackageManager.NameNotFoundException e){}
        foxJniLib.ResLoc = getPackageResourcePath();
        foxJniLib.SetRootPath(this, 0xff, getObbDir() + "/main." + versionCode + "." + PackageName + ".obb");
        foxJniLib.SafeInit(this);
        ADHelper.Inst().Init();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        m_glView.onPause();
        foxJniLib.SafePause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The engine resumes before the GL view restarts its render thread, so the next DrawFrame
        // comes after SafeResume; onPause stops rendering before SafePause.
        foxJniLib.SafeResume();
        m_glView.onResume();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        foxJniLib.SafeExit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        return foxJniLib.onTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev)
    {
        // Keys that onKeyEvnet does not consume get the Activity's default handling.
        return foxJniLib.onKeyEvnet(keyCode, ev) || super.onKeyDown(keyCode, ev);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent ev)
    {
        return foxJniLib.onKeyEvnet(keyCode, ev) || super.onKeyUp(keyCode, ev);
    }
}
