/*
 * Drives the screens the native side asks for (the features menu, the room transition prompt, the
 * text overlay, language saving and frame-rate limits) by changing the CacheReader shadow's state
 * and then running the main looper. Each engine-side change shows up only after poll(), and each
 * test starts from a fresh launch with window focus. requestedModes traces which display mode the
 * window asks for under each of the four FPS limits.
 */
package com.solrovik.grimfandangoremastered;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

/** The engine-driven screens, with the engine's own screens played by the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QaMenuTest {
    @Rule public TemporaryFolder storage = new TemporaryFolder();
    ActivityController<MainActivity> controller;

    @Before
    public void resetEngine() throws IOException {
        ShadowCacheReader.reset();
        ShadowEnvironment.addExternalDir(storage.getRoot().getPath());
        relaunch();
    }

    @After
    public void destroy() {
        controller.pause().stop().destroy();
    }

    void relaunch() throws IOException {
        if (controller != null) destroy();
        controller = MainActivityTest.launch();
        // Gives the window focus, as a device would once the activity is shown.
        controller.windowFocusChanged(true);
    }

    static void poll() {
        // Runs the next 250 ms of main-looper work, which is where the Java layer picks up changes
        // made to the shadow's state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that has been dismissed counts as absent, which lets tests check that a prompt
        // closed.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static AlertDialog openMenu() {
        ShadowCacheReader.openMenu();
        poll();
        return dialog();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        poll();
    }

    @Test
    public void languageRequestIsSavedAndReadOnNextLaunch() throws IOException {
        // Digit 3 is written as "3" and, after relaunch, read back as "fra".
        ShadowCacheReader.requestLanguage(3);
        poll();
        assertEquals("3", new String(Files.readAllBytes(MainActivityTest.languageFile().toPath())));
        assertTrue(ShadowCacheReader.lastLanguageWritten);
        assertEquals("Language saved.", toast());
        relaunch();
        assertEquals("fra", CacheReader.language());

        ShadowCacheReader.requestLanguage(6);
        poll();
        // Digit 6 gives a different toast asking for a restart, and after relaunch the menu title
        // is in Russian.
        assertEquals("Language saved. Restart the game to apply text and voices.", toast());
        relaunch();
        assertEquals("Дополнительные возможности", shadowOf(openMenu()).getTitle());

        // 9 is out of range: the save fails, the file keeps "6", and the failure toast is in
        // Russian because the app now runs in that language.
        ShadowCacheReader.requestLanguage(9);
        poll();
        assertEquals("Не удалось сохранить язык. Предыдущее значение оставлено.", toast());
        assertFalse(ShadowCacheReader.lastLanguageWritten);
        assertEquals("6", new String(Files.readAllBytes(MainActivityTest.languageFile().toPath())));
    }

    @Test
    public void menuItemsSendTheirCommands() {
        ShadowAlertDialog menu = shadowOf(openMenu());
        assertEquals("Additional features", menu.getTitle());
        // Item 1 toggles FPS and item 2 toggles performance data, each label flipping between Show
        // and Hide; item 3 turns both off.
        assertEquals("Show FPS", menu.getItems()[1]);
        menu.clickOnItem(1);
        poll();
        assertTrue(ShadowCacheReader.fpsShown);
        menu = shadowOf(openMenu());
        assertEquals("Hide FPS", menu.getItems()[1]);
        assertEquals("Show performance data", menu.getItems()[2]);
        menu.clickOnItem(2);
        poll();
        assertTrue(ShadowCacheReader.performanceShown);
        menu = shadowOf(openMenu());
        assertEquals("Hide performance data", menu.getItems()[2]);
        menu.clickOnItem(3);
        poll();
        assertFalse(ShadowCacheReader.fpsShown || ShadowCacheReader.performanceShown);

        menu = shadowOf(openMenu());
        // pauseQa leaves the still-open menu stale, so its click is refused with a toast and FPS
        // stays hidden.
        CacheReader.pauseQa();
        menu.clickOnItem(1);
        assertEquals("Feature unavailable. Wait for gameplay and try again.", toast());
        assertFalse(ShadowCacheReader.fpsShown);
    }

    @Test
    public void roomTransitionGoesOrCancels() {
        ShadowCacheReader.offerRoom("key", "Name");
        poll();
        ShadowAlertDialog confirmation = shadowOf(dialog());
        assertEquals("Room transition", confirmation.getTitle());
        assertTrue(confirmation.getMessage().toString().startsWith("Go to Name?"));
        // Confirming sends the room command, which moves to the offered room, raises the epoch by
        // exactly one and shows no toast.
        long epoch = ShadowCacheReader.epoch;
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("key", ShadowCacheReader.room);
        assertEquals(epoch + 1, ShadowCacheReader.epoch);
        assertNull(toast());

        ShadowCacheReader.offerRoom("key", "Name");
        poll();
        // Both the negative button and a cancel withdraw the offer, leaving its key empty.
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("", ShadowCacheReader.roomKey);
        ShadowCacheReader.offerRoom("key", "Name");
        poll();
        dialog().cancel();
        poll();
        assertEquals("", ShadowCacheReader.roomKey);

        ShadowCacheReader.offerRoom("other", "Other");
        poll();
        // The offer is withdrawn while its prompt is still open, so confirming the stale prompt
        // gets the unavailable toast.
        ShadowCacheReader.offerRoom("", "");
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Action unavailable in the current game state.", toast());

        ShadowCacheReader.offerRoom("key", "Name");
        poll();
        assertNotNull(dialog());
        // pauseQa also closes any prompt that is showing.
        CacheReader.pauseQa();
        poll();
        assertNull(dialog());
    }

    @Test
    public void overlayShowsEngineText() {
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // Child 1 of the content frame is the overlay text view, placed after the SurfaceView at
        // child 0.
        TextView overlay = (TextView) content.getChildAt(1);
        // Command 3 shows FPS, so the overlay gets the FPS text at the 60 Hz rate; command 7 hides
        // everything and empties it.
        CacheReader.qaCommand(3, ShadowCacheReader.epoch, "");
        poll();
        assertEquals("FPS 60.0", overlay.getText().toString());
        assertTrue(overlay.isShown());
        CacheReader.qaCommand(7, ShadowCacheReader.epoch, "");
        poll();
        assertEquals("", overlay.getText().toString());
        assertFalse(overlay.isShown());
    }

    /** The display mode the window asks for under each FPS limit, 30, 45, 60 and uncapped. */
    int[] requestedModes(Display.Mode... modes) throws IOException {
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
        relaunch();
        int[] requested = new int[4];
        for (int fpsMode = 0; fpsMode < 4; fpsMode++) {
            ShadowCacheReader.refreshHz = 0;
            ShadowCacheReader.chooseFpsLimit(fpsMode, true);
            poll();
            assertEquals(60f, ShadowCacheReader.refreshHz, 0);
            requested[fpsMode] = controller.get().getWindow().getAttributes().preferredDisplayModeId;
        }
        return requested;
    }

    @Test
    public void fpsLimitPicksDisplayMode() throws IOException {
        // Each capped limit gets the slowest mode whose rate is a multiple of it, and uncapped
        // gets the fastest: 30 and 60 take the 60 Hz mode (id 0), 45 takes 90 Hz (id 1), and
        // uncapped takes 120 Hz (id 2).
        assertArrayEquals(new int[] {0, 1, 0, 2}, requestedModes(new Display.Mode(0, 320, 470, 60),
                new Display.Mode(1, 320, 470, 90), new Display.Mode(2, 320, 470, 120)));
        // A failed save is reported once: after two polls there is still only one toast.
        ShadowCacheReader.chooseFpsLimit(1, false);
        poll();
        poll();
        assertEquals("Could not save the FPS limit. The previous limit was kept.", toast());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void modeChoiceEdgeCases() throws IOException {
        // 59.94 Hz counts as a multiple of 30 and of 60; no multiple of 45 takes the fastest
        // mode; a mode of another size is never chosen.
        assertArrayEquals(new int[] {1, 2, 1, 2}, requestedModes(new Display.Mode(0, 320, 470, 60),
                new Display.Mode(1, 320, 470, 59.94f), new Display.Mode(2, 320, 470, 100),
                new Display.Mode(3, 640, 940, 240)));
    }
}
