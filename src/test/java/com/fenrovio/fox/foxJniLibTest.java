/*
 * Checks foxJniLib's lookup of files in the game pack, SetRootPath's choice of root file, and the
 * device and build checks, all on top of the launcher's shared start. The pack is a tar archive
 * written as the main expansion file before the first start, so the start finds it.
 */
package com.fenrovio.fox;

import static org.junit.Assert.*;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class foxJniLibTest {
    private static File pack;

    /**
     * Builds one tar entry: a 512-byte header with the name at offset 0 and the length as 11 octal
     * digits at offset 124, then data zero-filled to whole 512-byte blocks. For 600 bytes that is
     * 512 + 1024 bytes.
     */
    private static byte[] tarEntry(String name, int length) {
        byte[] entry = new byte[512 + (length + 511) / 512 * 512];
        System.arraycopy(name.getBytes(), 0, entry, 0, name.length());
        System.arraycopy(String.format("%011o", length).getBytes(), 0, entry, 124, 11);
        return entry;
    }

    /** The start, with a game pack where Android keeps the main expansion file. */
    private static FoxActivity_Core startWithPack() throws IOException {
        if (pack == null) {
            // The obb folder needs mounted external storage, so that is set up before the path is
            // taken.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            ShadowEnvironment.addExternalDir(System.getProperty("java.io.tmpdir") + "/external");
            pack = new File(RuntimeEnvironment.getApplication().getObbDir(), "main.1.com.fenrovio.fox.obb");
            try (FileOutputStream out = new FileOutputStream(pack)) {
                out.write(tarEntry("a.dat", 100));
                out.write(tarEntry("b.dat", 600));
                // Two zero blocks mark the end of the tar archive.
                out.write(new byte[1024]);
            }
        }
        return Started.activity();
    }

    @Test
    public void gamePackEntriesAreFoundByName() throws IOException {
        startWithPack();
        assertEquals(pack.getAbsolutePath(), foxJniLib.RootFName);
        foxJniLib.LPK_FileInfo b = foxJniLib.GetLPKFileInfo("b.dat");
        // The data of b.dat starts after a.dat's header, a.dat's one data block and b.dat's own
        // header: 512 + 512 + 512 = 1536.
        assertEquals(1536, b.offset);
        assertEquals(600, b.length);
        foxJniLib.LPK_FileInfo missing = foxJniLib.GetLPKFileInfo("c.dat");
        // An unknown name gives offset and length 0 rather than null.
        assertEquals(0, missing.offset);
        assertEquals(0, missing.length);
    }

    @Test
    public void rootPathTakesFilesAndLargeAssetsOnly() throws IOException {
        FoxActivity_Core activity = startWithPack();
        // In mode 0xff, small.lpk and missing.lpk are rejected and RootFName keeps the pack, while
        // big.lpk is taken as given.
        foxJniLib.SetRootPath(activity, 0xff, "small.lpk");
        foxJniLib.SetRootPath(activity, 0xff, "missing.lpk");
        assertEquals(pack.getAbsolutePath(), foxJniLib.RootFName);
        foxJniLib.SetRootPath(activity, 0xff, "big.lpk");
        assertEquals("big.lpk", foxJniLib.RootFName);
        // other modes go to the engine and leave RootFName alone
        foxJniLib.SetRootPath(activity, 0, pack.getPath());
        assertEquals("big.lpk", foxJniLib.RootFName);
        foxJniLib.SetRootPath(activity, 0xff, "pom.xml");
        // A plain file is taken with its absolute path, here pom.xml in the working folder.
        assertEquals(new File("pom.xml").getAbsolutePath(), foxJniLib.RootFName);
    }

    @Test
    public void deviceAndBuildChecks() throws IOException {
        startWithPack();
        assertFalse(foxJniLib.IsJpBuild());
        // IsJpBuild reads the static PackageName when it is called, so the test sets the name and
        // then puts it back.
        FoxActivity_Core.PackageName = "jp.example.fox";
        assertTrue(foxJniLib.IsJpBuild());
        FoxActivity_Core.PackageName = "com.fenrovio.fox";

        assertFalse(foxJniLib.IsFujisModel());
        // IsFujisModel depends on both Build.MODEL and Build.DEVICE: changing the model alone
        // makes it fail, and setting a matching device makes it pass again.
        ShadowBuild.setModel("ISW13F");
        ShadowBuild.setDevice("FJI13");
        assertTrue(foxJniLib.IsFujisModel());
        ShadowBuild.setModel("F-10D");
        assertFalse(foxJniLib.IsFujisModel());
        ShadowBuild.setDevice("F-10D");
        assertTrue(foxJniLib.IsFujisModel());
    }
}
