/*
 * Walks WallPaper through its list, image, save and back screens against a local portal server.
 * The server is reached through the JVM's HTTP proxy settings and serves a made-up list and blank
 * PNGs. The tests share the started activity and the server and run in name order. They find
 * WallPaper's views by position in the root frame: child 2 is the list and child 3 the item
 * screen. Engine calls run on short-lived threads while the test thread keeps idling the UI
 * looper, since those calls post work to the UI thread.
 */
package com.fenrovio.fox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Locale;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
// The seen flags live on in WallPaper.sav: the journey runs before any test opens item 0.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WallPaperTest {
    /**
     * The portal server's port, 0 until the first startWithPortal starts the server; the server
     * and its files are made once per JVM.
     */
    private static int portalPort;

    /**
     * Writes a blank ARGB PNG of the given size; only the size matters to the tests.
     */
    private static void png(File folder, String name, int width, int height) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The started game, with the portal replacement serving a list of two wallpapers, the second
     * one portrait, where the app's URL points; the proxy settings send its requests there.
     */
    private static WallPaper startWithPortal() throws IOException {
        Started.activity();
        if (portalPort == 0) {
            File root = new File(System.getProperty("java.io.tmpdir"), "portal");
            String server = ReflectionHelpers.getStaticField(WallPaper.class, "PORTAL_APP_SERVER");
            // The files go under the server root, at the path of PORTAL_APP_SERVER plus eng.lproj.
            // Only this English folder exists, which is why the test that switches the default
            // locale to French gets no list.
            File folder = new File(root, new URL(server).getPath() + "eng.lproj");
            folder.mkdirs();
            // Sky has a period that covers today; Tower has no period element, and both are still
            // listed.
            String list = "<list><wallpaper><period>2000/01/01,2999/12/31</period><image>sky.png</image>"
                    + "<icon>sky_icon.png</icon><comment>Sky</comment></wallpaper>"
                    + "<wallpaper><image>tower.png</image><icon>tower_icon.png</icon><comment>Tower</comment></wallpaper></list>";
            Files.write(new File(folder, ReflectionHelpers.<String>getStaticField(WallPaper.class, "PORTAL_APP_XML")).toPath(),
                    list.getBytes());
            png(folder, "sky_icon.png", 85, 85);
            png(folder, "tower_icon.png", 85, 85);
            // The full images differ in shape: Sky is landscape and Tower portrait, while both
            // icons are 85 pixels square.
            png(folder, "sky.png", 60, 40);
            png(folder, "tower.png", 40, 60);
            // Port 0 lets the system pick a free port, which is read back from the bound address.
            portalPort = PortalServer.start(root, 0).getAddress().getPort();
        }
        // The proxy properties send the app's HTTP requests, whatever host they name, to the local
        // server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + portalPort);
        return WallPaper.Inst();
    }

    /** A call that the engine makes from its own thread, run while the UI thread works. */
    private static void asEngine(Runnable call) throws InterruptedException {
        Thread engine = new Thread(call);
        engine.start();
        // Waiting with idleUntil instead of join keeps the UI looper running while the engine
        // thread's call posts work to it.
        Started.idleUntil(() -> !engine.isAlive());
    }

    private static void init(WallPaper wp) throws InterruptedException {
        // Init starts m_listDLThread for the list download; the second wait lasts until that
        // thread exists and has ended, and then the UI work it posted has run.
        asEngine(wp::Init);
        Started.idleUntil(() -> {
            Thread list = ReflectionHelpers.getField(wp, "m_listDLThread");
            return list != null && !list.isAlive();
        });
    }

    private static ViewGroup root() {
        return Started.activity().GetRootFrameLayout();
    }

    private static FrameLayout item(int position) {
        // The list frame's first child holds the GridView, and passing null to getView makes its
        // adapter build a fresh view for the position.
        ViewGroup list = (ViewGroup) root().getChildAt(2);
        GridView grid = (GridView) ((ViewGroup) list.getChildAt(0)).getChildAt(0);
        return (FrameLayout) grid.getAdapter().getView(position, null, grid);
    }

    private static ViewGroup itemScreen() {
        return (ViewGroup) root().getChildAt(3);
    }

    /** Taps an item and waits for its image, shown with Save and Back. */
    private static void open(int position) throws InterruptedException {
        item(position).performClick();
        // The item screen is ready when it holds the image, Save and Back as children 0 to 2.
        Started.idleUntil(() -> itemScreen().getChildCount() == 3);
    }

    private static boolean isNew(int position) {
        // An item counts as new when its view has three children; child 0 is the icon and child 2
        // the comment.
        return item(position).getChildCount() == 3;
    }

    @Test
    public void listThenImageThenSaveAndBack() throws Exception {
        WallPaper wp = startWithPortal();
        init(wp);
        assertEquals(WallPaper.WPSTATE_LIST, wp.GetState());
        FrameLayout sky = item(0);
        // The icon keeps its served size, 85 pixels wide.
        assertEquals(85, ((BitmapDrawable) ((ImageView) sky.getChildAt(0)).getDrawable()).getBitmap().getWidth());
        assertTrue(isNew(0));
        assertEquals("Sky", ((TextView) sky.getChildAt(2)).getText().toString());
        assertEquals("Tower", ((TextView) item(1).getChildAt(2)).getText().toString());

        open(1);
        assertEquals(WallPaper.WPSTATE_IMG, wp.GetState());
        // While the image is shown the list is GONE; Save and Back make it VISIBLE again.
        assertEquals(View.GONE, root().getChildAt(2).getVisibility());
        Bitmap shown = ((BitmapDrawable) ((ImageView) itemScreen().getChildAt(0)).getDrawable()).getBitmap();
        // Tower was served 40 wide and 60 high, so a shown bitmap of 60 by 40 means the portrait
        // image is turned to landscape; the saved file is 60 wide as well.
        assertEquals(60, shown.getWidth());
        assertEquals(40, shown.getHeight());

        itemScreen().getChildAt(1).performClick();
        // The wait needs both the dialog and IsSaving false before the file and the broadcast are
        // checked.
        Started.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !wp.IsSaving());
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The wallpaper has been saved.", shadowOf(done).getMessage().toString());
        // The file goes to DCIM/Camera on external storage under the image's served name, followed
        // by a media scan broadcast for that path.
        File saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/tower.png");
        assertEquals(60, BitmapFactory.decodeFile(saved.getPath()).getWidth());
        Intent scan = shadowOf(Started.activity()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(saved.getPath(), scan.getData().getPath());
        assertEquals(WallPaper.WPSTATE_LIST, wp.GetState());
        assertEquals(View.VISIBLE, root().getChildAt(2).getVisibility());

        open(1);
        // The Back button returns to the list through the UI queue, so the test waits for
        // WPSTATE_LIST.
        itemScreen().getChildAt(2).performClick();
        Started.idleUntil(() -> wp.GetState() == WallPaper.WPSTATE_LIST);
        open(1);
        // ClickBack from the engine's thread has taken effect by the time asEngine returns.
        asEngine(wp::ClickBack);
        assertEquals(WallPaper.WPSTATE_LIST, wp.GetState());
        asEngine(wp::Release);
    }

    @Test
    public void seenItemsAreNoLongerNewAfterReleaseAndInit() throws Exception {
        WallPaper wp = startWithPortal();
        init(wp);
        open(1);
        asEngine(wp::Release);
        // Release removes WallPaper's views, leaving only the GL view and the banner, and writes
        // the seen flags to WallPaper.sav in the app's files folder.
        assertEquals(2, root().getChildCount());
        assertTrue(new File(Started.activity().getFilesDir(), "WallPaper.sav").exists());
        assertFalse(wp.GetNewFlag(1));
        assertTrue(wp.GetNewFlag(0));
        // 127 stays new while any item is unseen
        assertTrue(wp.GetNewFlag(127));

        // A second Init reads the saved flags back: only Tower, opened before Release, is no
        // longer new.
        init(wp);
        assertTrue(isNew(0));
        assertFalse(isNew(1));
        open(0);
        asEngine(wp::Release);
        // Once every item has been opened, flag 127 reports not new.
        assertFalse(wp.GetNewFlag(127));
    }

    @Test
    public void aListThatFailsToDownloadGivesAnEmptyList() throws Exception {
        WallPaper wp = startWithPortal();
        // With a French default locale the list request misses the served folder; the default is
        // set back right after Init so that later tests get English.
        Locale.setDefault(Locale.FRANCE);
        init(wp);
        Locale.setDefault(Locale.US);
        // A failed list download still ends the list thread and leaves an empty list frame instead
        // of an error.
        assertEquals(0, ((ViewGroup) root().getChildAt(2)).getChildCount());
        asEngine(wp::Release);
    }

    /** The test thread is the UI thread, so here Release runs on the UI thread. */
    @Test
    public void releaseOnTheUiThreadDoesNotWaitForItself() throws Exception {
        WallPaper wp = startWithPortal();
        init(wp);
        // Release is called here with no idling, and its removal of the views is already done when
        // it returns.
        wp.Release();
        assertEquals(2, root().getChildCount());
    }

    @Test
    public void periodsAreCheckedAgainstToday() throws Exception {
        WallPaper wp = startWithPortal();
        // A period is a start and an end separated by a comma; it holds when today lies between
        // them.
        assertTrue(wp.CheakPeriod("2000/01/01,2999/12/31"));
        assertFalse(wp.CheakPeriod("2000/01/01,2001/01/01"));
        assertFalse(wp.CheakPeriod("2999/01/01,2999/12/31"));
        // An empty period always counts as valid.
        assertTrue(wp.CheakPeriod(""));
    }
}
