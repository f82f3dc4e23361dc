/*
 * Stand-in for the native game engine library that CacheReader loads. It is not the engine: it
 * keeps the state that the Java layer hands it and answers each native call from that state.
 * Robolectric registers it through robolectric.properties; tests call reset() before each run.
 */
package com.solrovik.grimfandangoremastered;

import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.util.TreeSet;

/**
 * Static fields hold one shared state: the natives store what the Java layer passes in, qaState
 * and selfCheck read it back, and helpers such as openMenu, offerRoom, requestLanguage and
 * chooseFpsLimit act as the engine's screens. qaCommand does nothing and returns 0 until
 * initialize has found a .obb file, or when its expected value differs from epoch, which pauseQa
 * and an accepted room change raise; otherwise it takes the next ticket. languageSaved adopts
 * requestedDigit only for the latest request generation. framePacingState packs fpsMode with
 * failedFpsSaves shifted left by two, so mode 2 with one failed save gives 6.
 */
@Implements(CacheReader.class)
public class ShadowCacheReader {
    public static boolean initialized, russianText, russianAudio, fpsShown, performanceShown;
    public static boolean rendering, lastLanguageWritten;
    public static int language = -1, width, height, fpsMode = 2, failedFpsSaves, requestedDigit;
    public static int written, requested, head, underruns, activeMode;
    public static long epoch, finishedTicket, nextTicket, launchTicket, launchEpoch;
    public static float refreshHz;
    public static Surface surface, publishedSurface;
    public static String result = "0", message = "", roomKey = "", roomName = "", room = "";
    public static final TreeSet<Integer> pointersDown = new TreeSet<>();
    /** Language request ids are generations: unique for the life of the process, so never reset. */
    public static long languageRequest;

    public static void reset() {
        initialized = russianText = russianAudio = fpsShown = performanceShown = false;
        rendering = lastLanguageWritten = false;
        language = -1;
        width = height = failedFpsSaves = requestedDigit = 0;
        written = requested = head = underruns = activeMode = 0;
        fpsMode = 2;
        epoch = finishedTicket = nextTicket = launchTicket = launchEpoch = 0;
        refreshHz = 0;
        surface = publishedSurface = null;
        result = "0";
        message = roomKey = roomName = room = "";
        pointersDown.clear();
    }

    // What the engine's own screens would start.

    public static void openMenu() {
        launchTicket++;
        launchEpoch = epoch;
    }

    public static void offerRoom(String key, String name) {
        roomKey = key;
        roomName = name;
    }

    public static void requestLanguage(int digit) {
        requestedDigit = digit;
        languageRequest++;
    }

    public static void chooseFpsLimit(int mode, boolean saved) {
        if (saved) fpsMode = mode;
        else failedFpsSaves++;
    }

    // The natives.

    @Implementation
    protected static boolean audioProofEnabled() {
        return true;
    }

    @Implementation
    protected static String initialize(AssetManager assets, String[] obbPaths, String[] sources) {
        for (String path : obbPaths) {
            File[] files = new File(path).listFiles((folder, name) -> name.endsWith(".obb"));
            if (files != null && files.length > 0) {
                initialized = true;
                return null;
            }
        }
        return "The game data (.obb) was not found. Reinstall the game.";
    }

    @Implementation
    protected static void configureRussian(boolean text, boolean audio) {
        russianText = text;
        russianAudio = audio;
    }

    @Implementation
    protected static void configureLanguage(int value) {
        language = value;
    }

    @Implementation
    protected static int configureSurfaceGeometry(Surface value, int w, int h) {
        surface = value;
        width = w;
        height = h;
        return w > 0 && h > 0 ? 0 : 1;
    }

    @Implementation
    protected static void publishFrameDisplay(Surface value, float hz, int mode, boolean render) {
        publishedSurface = value;
        refreshHz = hz;
        activeMode = mode;
        rendering = render;
    }

    @Implementation
    protected static void audioAccepted(int w, int r, int h, int u) {
        written = w;
        requested = r;
        head = h;
        underruns = u;
    }

    @Implementation
    protected static void onTouch(int button, int action, int id, float x, float y, float pressure) {
        if (action == 1 || action == 3 || action == 6) pointersDown.remove(id);
        else pointersDown.add(id);
    }

    @Implementation
    protected static void resetInput() {
        pointersDown.clear();
    }

    @Implementation
    protected static String[] qaState() {
        String overlay = (fpsShown ? "FPS " + refreshHz : "")
                + (fpsShown && performanceShown ? "\n" : "")
                + (performanceShown ? width + "x" + height + (rendering ? " render" : " idle") : "");
        return new String[] {Long.toString(epoch), Long.toString(finishedTicket), result, message,
                roomKey, roomName, fpsShown ? "1" : "0", performanceShown ? "1" : "0", overlay,
                Long.toString(launchTicket), Long.toString(launchEpoch),
                Long.toString(languageRequest), Integer.toString(requestedDigit)};
    }

    @Implementation
    protected static long qaCommand(int action, long expected, String argument) {
        if (!initialized || expected != epoch) return 0;
        finishedTicket = ++nextTicket;
        result = "0";
        message = "";
        switch (action) {
            case 0: message = "No rooms listed"; break;
            case 1: roomKey = roomName = ""; break;
            case 2:
                if (!roomKey.isEmpty() && roomKey.equals(argument)) {
                    room = argument;
                    roomKey = roomName = "";
                    epoch++;
                } else {
                    result = "1";
                }
                break;
            case 3: case 4: fpsShown = action == 3; break;
            case 5: case 6: performanceShown = action == 5; break;
            case 7: fpsShown = performanceShown = false; break;
            default: result = "1";
        }
        return finishedTicket;
    }

    @Implementation
    protected static int framePacingState() {
        return fpsMode | failedFpsSaves << 2;
    }

    @Implementation
    protected static void pauseQa() {
        epoch++;
        roomKey = roomName = "";
    }

    @Implementation
    protected static void languageSaved(long generation, boolean saved) {
        lastLanguageWritten = saved;
        if (saved && generation == languageRequest) language = requestedDigit;
    }

    @Implementation
    protected static String selfCheck() {
        return "initialized=" + initialized + " language=" + language + " russian=" + russianText
                + " surface=" + width + "x" + height + " pointers=" + pointersDown;
    }

    @Implementation
    protected static void setVideoSource(MediaPlayer player, String path) throws IOException {
        player.setDataSource(path);
    }
}
