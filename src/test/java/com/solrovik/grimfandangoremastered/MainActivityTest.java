/*
 * Launches MainActivity under Robolectric and checks what start-up hands to the CacheReader
 * shadow: the missing-data error, a rejected language file, the surface, every touch pointer, and
 * the reset of input on pause. It also covers the alarm that starts the expansion download only
 * while the data file is missing, and the one-digit format of the language file. launch(),
 * write(), expansionFile(), languageFile() and gameView() are static so that the other test
 * classes reuse them.
 */
package com.solrovik.grimfandangoremastered;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/** Starts the app as Robolectric's host runs it; the engine is the stand-in in stubs/engine. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder storage = new TemporaryFolder();
    ActivityController<MainActivity> controller;

    @Before
    public void resetEngine() {
        ShadowCacheReader.reset();
        ShadowVideoSurface.reset();
        // Points external storage at the temporary folder, so the language file and its checks
        // stay inside this test's own directory.
        ShadowEnvironment.addExternalDir(storage.getRoot().getPath());
    }

    @After
    public void destroy() {
        if (controller != null) controller.pause().stop().destroy();
    }

    static File write(File file, String text) throws IOException {
        // The folder may not exist yet on a fresh run, and FileOutputStream would fail without it.
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(text.getBytes());
        }
        return file;
    }

    /** The main expansion file, where the app and the downloader look for it. */
    static File expansionFile() {
        Application app = RuntimeEnvironment.getApplication();
        // The file name carries version 0, and the alarm test shows the downloader treats this
        // file as already present.
        return new File(app.getObbDir(), "main.0." + app.getPackageName() + ".obb");
    }

    static File languageFile() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                "port_language.bin");
    }

    /** Launches MainActivity with the game data in place, as a device with its OBB would. */
    static ActivityController<MainActivity> launch() throws IOException {
        write(expansionFile(), "data");
        // setup() takes the activity through create, start and resume, so onCreate has already run
        // the preparation when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static SurfaceView gameView(MainActivity activity) {
        // setContentView puts the SurfaceView as the only child of the content frame, so child 0
        // is the game view.
        return (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void launchShowsSurfaceOrEngineError() throws IOException {
        // Built without launch(), so no expansion file exists and the preparation returns the
        // missing-data text instead of showing the surface.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The game data (.obb) was not found. Reinstall the game.",
                shadowOf(dialog).getMessage().toString());
        assertFalse(ShadowCacheReader.initialized);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's effects run on the main looper, so it is idled before isFinishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        controller.destroy();

        controller = launch();
        assertNotNull(gameView(controller.get()));
        assertTrue(ShadowCacheReader.initialized);
    }

    @Test
    public void launchRejectsBadLanguageFile() throws IOException {
        // 9 lies outside 0 to 6, so the read fails, and the file is left unchanged as "9".
        write(languageFile(), "9");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Could not read the saved language selection. The original file was kept.",
                shadowOf(dialog).getMessage().toString());
        assertEquals("9", new String(Files.readAllBytes(languageFile().toPath())));
    }

    @Test
    public void surfaceReachesEngine() throws IOException {
        controller = launch();
        Surface surface = new Surface(new SurfaceTexture(1));
        // The fake holder's own surface is overridden so assertSame can follow one known Surface
        // object through to the shadow.
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override public Surface getSurface() { return surface; }
        };
        controller.get().surfaceChanged(holder, 0, 640, 480);
        assertEquals("640x480", ShadowCacheReader.width + "x" + ShadowCacheReader.height);
        assertSame(surface, ShadowCacheReader.publishedSurface);
        controller.get().surfaceDestroyed(holder);
        assertNull(ShadowCacheReader.publishedSurface);
    }

    @Test
    public void everyPointerReachesEngine() throws IOException {
        controller = launch();
        MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(),
                new MotionEvent.PointerProperties()};
        pointers[0].id = 0;
        pointers[1].id = 3;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(),
                new MotionEvent.PointerCoords()};
        // POINTER_DOWN with pointer index 1 in the bits from 8 up, for two pointers with ids 0 and
        // 3; both ids end up held because each pointer is forwarded separately.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | 1 << 8,
                2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        assertTrue(controller.get().dispatchTouchEvent(event));
        assertEquals("[0, 3]", ShadowCacheReader.pointersDown.toString());
        // Pausing calls resetInput, so held pointers are released even though no up event arrived.
        controller.pause();
        assertTrue(ShadowCacheReader.pointersDown.isEmpty());
        controller.resume();
    }

    @Test
    public void alarmStartsUnlicensedDownloadOnlyWithoutFile() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // With no expansion file the alarm starts ZGDownloaderService, and the downloader service
        // logs that the app is unlicensed instead of downloading.
        app.sendBroadcast(new Intent(app, ZGAlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ZGDownloaderService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ZGDownloaderService.class, started).create().startCommand(0, 1);
        assertTrue(ShadowLog.getLogsForTag("DownloaderService").get(0).msg.contains("unlicensed"));

        // Once the file exists the same broadcast starts no service.
        write(expansionFile(), "data");
        app.sendBroadcast(new Intent(app, ZGAlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void languageFileHoldsOneDigitFromZeroToSix() throws IOException {
        assertEquals(0, CacheReader.LanguageSetting.read(new ByteArrayInputStream("0".getBytes())));
        assertEquals(6, CacheReader.LanguageSetting.read(new ByteArrayInputStream("6".getBytes())));
        // The empty file, a digit above 6, and two digits are each rejected with IOException.
        for (String bad : new String[] {"", "7", "33"}) {
            try {
                CacheReader.LanguageSetting.read(new ByteArrayInputStream(bad.getBytes()));
                fail("accepted \"" + bad + "\"");
            } catch (IOException expected) {
            }
        }
    }
}
