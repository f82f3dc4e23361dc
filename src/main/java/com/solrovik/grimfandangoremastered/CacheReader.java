/*
 * Connects an Android activity to the native game library. prepare runs the registry preflight,
 * reads a one-digit saved language file, passes the language flags to native code, and then hands
 * the OBB directories and APK paths to the native initializer. configureWindow creates one QaMenu
 * per activity. The menu polls native qaState every 200 ms, shows room-transition and options
 * dialogs, and sends commands through qaCommand, tagged with an epoch and answered by a ticket.
 * Display, focus and surface changes all go through updateDisplay. It picks a display mode suited
 * to the native FPS mode and publishes the surface, refresh rate and visibility back to native
 * code. detachQa with the same activity removes the menu's listeners and clears the stored
 * surface.
 */
package com.solrovik.grimfandangoremastered;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

public final class CacheReader {
    /**
     * Holds the language file format: exactly one ASCII digit from '0' to '6', with nothing after
     * it. ISO3 turns that index into a three-letter code; index 6, which prepare treats as
     * Russian, also maps to "eng".
     */
    static final class LanguageSetting {
        static final String[] ISO3 = {"eng", "deu", "spa", "fra", "ita", "por", "eng"};

        static int read(InputStream input) throws IOException {
            int value = input.read();
            // The file "3" yields 3. "3\n" fails because the second read is not -1. An empty file
            // returns -1 first, which is below '0', so it throws.
            if (value < '0' || value > '6' || input.read() != -1) {
                throw new IOException("Invalid language selection");
            }
            return value - '0';
        }
    }

    /**
     * Per-activity helper that polls native state on its own Handler and listens for display and
     * window-focus changes. All of its callbacks run through that handler or UI listeners, and
     * they share the ticket, epoch and dialog fields below.
     */
    private static final class QaMenu implements Runnable, DisplayManager.DisplayListener,
            ViewTreeObserver.OnWindowFocusChangeListener {
        final Activity activity;
        final DisplayManager displays;
        final TextView overlay;
        final Handler handler = new Handler();
        final boolean ru;
        AlertDialog confirmation, options;
        /**
         * A nonzero ticket means a command is waiting for its result. requestedEpoch and
         * optionsEpoch hold state[0] from the moment of the request or menu. lastLaunch is the
         * last state[9] already handled.
         */
        long ticket, requestedEpoch, optionsEpoch, lastLaunch, requestedAt;
        float targetHz;
        int targetMode;
        String shownKey = "";
        /**
         * -1 means pacing has not been read yet. After that it holds the whole framePacingState:
         * the low two bits are the FPS mode, and the higher bits are compared to spot a failed
         * save.
         */
        int lastFpsState = -1;
        boolean closed, focused;

        /**
         * Mode 0 caps at 30, mode 1 at 45, and any other mode at 60. Callers treat mode 3 as
         * uncapped.
         */
        static float capHz(int mode) { return mode == 0 ? 30 : mode == 1 ? 45 : 60; }

        static boolean usableHz(float hz) {
            return hz > 0 && !Float.isInfinite(hz) && !Float.isNaN(hz);
        }

        /**
         * Looks only at modes with the current physical size and a usable rate. It tracks the
         * fastest one and the slowest one whose rate is a whole multiple of the cap. For example,
         * cap 45 with 60, 90 and 120 Hz picks 90: 60/45 is 1.33 and 120/45 is 2.67, so both are
         * rejected. Cap 30 with 60 and 120 picks 60. Mode 3, or a cap with no multiple, gets the
         * fastest mode.
         */
        static Display.Mode compatibleMode(Display.Mode current, Display.Mode[] modes,
                int fpsMode) {
            float cap = capHz(fpsMode);
            Display.Mode highest = current;
            Display.Mode bestCap = null;
            for (Display.Mode mode : modes) {
                float hz = mode.getRefreshRate();
                if (mode.getPhysicalWidth() != current.getPhysicalWidth()
                        || mode.getPhysicalHeight() != current.getPhysicalHeight()
                        || !usableHz(hz)) {
                    continue;
                }
                // highest starts as the current mode, whose rate may be unusable. In that case the
                // first usable mode of the same size replaces it.
                if (!usableHz(highest.getRefreshRate())
                        || hz > highest.getRefreshRate()) {
                    highest = mode;
                }
                double ratio = (double) hz / cap;
                // The 0.995 floor rules out rates below the cap, and the 0.005 tolerance accepts
                // near-multiples. For example, 59.94/60 gives 0.999, which counts as one.
                if (ratio >= 0.995 && Math.abs(ratio - Math.rint(ratio)) <= 0.005
                        && (bestCap == null
                            || hz < bestCap.getRefreshRate())) {
                    bestCap = mode;
                }
            }
            return fpsMode == 3 || bestCap == null ? highest : bestCap;
        }

        QaMenu(Activity value) {
            activity = value;
            displays = (DisplayManager)activity.getSystemService(Context.DISPLAY_SERVICE);
            ru = usingRussian;
            // Starts from the launch ticket already present, so a launch request made before this
            // menu existed does not open the options dialog.
            lastLaunch = Long.parseLong(qaState()[9]);
            overlay = new TextView(activity);
            overlay.setTextSize(12);
            overlay.setTypeface(Typeface.MONOSPACE);
            overlay.setTextColor(Color.WHITE);
            overlay.setBackgroundColor(0xa0000000);
            overlay.setPadding(dp(4), dp(2), dp(4), dp(2));
            overlay.setVisibility(View.GONE);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
            params.leftMargin = params.topMargin = dp(8);
            activity.addContentView(overlay, params);
            // Moves the overlay past any display-cutout safe inset so it is not hidden. Before API
            // P only the fixed 8 dp margin applies.
            overlay.setOnApplyWindowInsetsListener((view, insets) -> {
                int left = 0, top = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        && insets.getDisplayCutout() != null) {
                    left = insets.getDisplayCutout().getSafeInsetLeft();
                    top = insets.getDisplayCutout().getSafeInsetTop();
                }
                FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) overlay.getLayoutParams();
                layout.leftMargin = dp(8) + left;
                layout.topMargin = dp(8) + top;
                overlay.setLayoutParams(layout);
                return insets;
            });
            overlay.requestApplyInsets();
            focused = activity.hasWindowFocus();
            overlay.getViewTreeObserver().addOnWindowFocusChangeListener(this);
            // Display events are delivered on this menu's handler, the same thread that runs the
            // polling loop.
            displays.registerDisplayListener(this, handler);
            updateDisplay();
            handler.post(this);
        }

        /**
         * Re-reads native pacing, asks the window for a matching display mode, and hints the
         * surface's frame rate. It then tells native code which surface, actual rate and mode are
         * live, and whether it should render.
         */
        void updateDisplay() {
            if (closed) return;
            int pacing = framePacingState();
            int fpsMode = pacing & 3;
            // If the bits above the FPS mode change between reads, native code has reported that
            // the FPS limit could not be saved, so the user is warned.
            if (lastFpsState >= 0 && (pacing >>> 2) != (lastFpsState >>> 2)) {
                notifyUser(label("Не удалось сохранить ограничение FPS. Предыдущее значение оставлено.",
                        "Could not save the FPS limit. The previous limit was kept."));
            }
            boolean fpsChanged = lastFpsState < 0 || fpsMode != (lastFpsState & 3);
            lastFpsState = pacing;
            Display display = activity.getWindowManager().getDefaultDisplay();
            Display.Mode requested = compatibleMode(display.getMode(), display.getSupportedModes(),
                    fpsMode);
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            // Window attributes are written only when the requested mode differs, so repeated
            // calls do not keep re-applying the window layout.
            if (params.preferredDisplayModeId != requested.getModeId()
                    || params.preferredRefreshRate != requested.getRefreshRate()) {
                params.preferredDisplayModeId = requested.getModeId();
                params.preferredRefreshRate = requested.getRefreshRate();
                activity.getWindow().setAttributes(params);
            }
            float actualHz = display.getRefreshRate();
            int activeMode = display.getMode().getModeId();
            // If the current refresh rate is unusable, native code gets no surface and is told not
            // to render.
            if (!usableHz(actualHz)) {
                publishFrameDisplay(null, 0, activeMode, false);
                return;
            }
            // For example, mode 1 on a 120 Hz panel gives 45, and mode 0 on a 24 Hz panel gives
            // 24.
            float effectiveHz = fpsMode == 3
                    ? actualHz : Math.min(capHz(fpsMode), actualHz);
            // Logs only when the rate, the active mode or the FPS mode changes, not on every poll.
            if (actualHz != targetHz || activeMode != targetMode || fpsChanged) {
                targetHz = actualHz;
                targetMode = activeMode;
                Log.i("CacheReader", "fpsMode=" + fpsMode + " activeMode=" + activeMode
                        + " actualHz=" + actualHz + " effectiveHz=" + effectiveHz
                        + " requestedHz=" + requested.getRefreshRate());
            }
            boolean validSurface = gameSurface != null && gameSurface.isValid();
            // Surface.setFrameRate exists only from API R. A failure is logged and does not stop
            // the publish below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && validSurface) {
                try {
                    gameSurface.setFrameRate(effectiveHz,
                            Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
                } catch (IllegalArgumentException | IllegalStateException error) {
                    Log.w("CacheReader", "Surface frame-rate hint unavailable", error);
                }
            }
            // Rendering is allowed only when a valid surface exists, the window has focus, and the
            // activity is neither finishing nor destroyed.
            boolean appVisible = validSurface && focused && !activity.isFinishing()
                    && !activity.isDestroyed();
            publishFrameDisplay(validSurface ? gameSurface : null, actualHz, activeMode,
                    appVisible);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            focused = hasFocus;
            updateDisplay();
        }

        @Override
        public void onDisplayChanged(int displayId) {
            // Changes to displays other than the activity's default display are ignored.
            if (displayId == activity.getWindowManager().getDefaultDisplay().getDisplayId()) {
                updateDisplay();
            }
        }

        @Override
        public void onDisplayAdded(int displayId) {}

        @Override
        public void onDisplayRemoved(int displayId) {
            // Losing the default display withdraws the surface from native code.
            if (displayId == activity.getWindowManager().getDefaultDisplay().getDisplayId()) {
                publishFrameDisplay(null, 0, 0, false);
            }
        }

        int dp(int value) {
            return Math.round(value * activity.getResources().getDisplayMetrics().density);
        }

        String label(String russian, String english) {
            return ru ? russian : english;
        }

        void notifyUser(String text) {
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        }

        /**
         * Does nothing while a command is pending or either dialog is open. The menu captures the
         * epoch, so its commands are tied to the state it showed. Item 0 sends command 0. Item 1
         * sends 4 or 3 and item 2 sends 6 or 5, depending on whether the FPS or performance
         * overlay is currently on. Item 3 sends 7.
         */
        void showOptions() {
            if (closed || activity.isFinishing() || activity.isDestroyed() || ticket != 0
                    || confirmation != null || options != null) {
                return;
            }
            String[] state = qaState();
            long epoch = optionsEpoch = Long.parseLong(state[0]);
            String[] items = {label("Выбрать комнату…", "Choose a room…"),
                    label("1".equals(state[6]) ? "Скрыть FPS" : "Показывать FPS",
                            "1".equals(state[6]) ? "Hide FPS" : "Show FPS"),
                    label("1".equals(state[7]) ? "Скрыть нагрузку" : "Показывать нагрузку",
                            "1".equals(state[7]) ? "Hide performance data"
                                    : "Show performance data"),
                    label("Сбросить дополнительные функции", "Reset additional features")};
            options = new AlertDialog.Builder(activity,
                    android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle(label("Дополнительные возможности", "Additional features"))
                    .setItems(items, (dialog, index) -> request(
                            index == 0 ? 0 : index == 1
                                    ? ("1".equals(state[6]) ? 4 : 3)
                                    : index == 2
                                    ? ("1".equals(state[7]) ? 6 : 5) : 7, "", epoch))
                    .setNegativeButton(label("Закрыть", "Close"), null)
                    .create();
            // Clearing the field on dismiss is what lets showOptions open the menu again.
            options.setOnDismissListener(dialog -> options = null);
            options.show();
        }

        /**
         * Sends the command against the current epoch.
         */
        void request(int command, String room) {
            request(command, room, Long.parseLong(qaState()[0]));
        }

        /**
         * qaCommand returns a ticket; zero or less means native code refused the command. Any new
         * request is dropped while a ticket is pending.
         */
        void request(int command, String room, long expected) {
            if (ticket != 0) return;
            long result = qaCommand(command, expected, room);
            if (result <= 0) {
                notifyUser(label("Функция сейчас недоступна. Дождитесь игры и повторите.",
                        "Feature unavailable. Wait for gameplay and try again."));
                return;
            }
            ticket = result;
            requestedEpoch = expected;
            requestedAt = SystemClock.uptimeMillis();
        }

        /**
         * state[11] is the language request id and state[12] is the chosen index. Each id is saved
         * only once, and the result goes back through languageSaved. The restart message appears
         * when Russian (6) is chosen or when Russian is already in use; otherwise a plain
         * confirmation is shown.
         */
        void savePendingLanguage(String[] state) {
            long requestId = Long.parseLong(state[11]);
            if (requestId == lastLanguageRequest) return;
            lastLanguageRequest = requestId;
            int selected = Integer.parseInt(state[12]);
            boolean saved = saveLanguage(selected);
            languageSaved(requestId, saved);
            notifyUser(saved ? selected != 6 && !usingRussian
                        ? label("Язык сохранён.", "Language saved.")
                        : label("Язык сохранён. Перезапустите игру, чтобы применить текст и озвучку.",
                                "Language saved. Restart the game to apply text and voices.")
                    : label("Не удалось сохранить язык. Предыдущее значение оставлено.",
                            "Could not save the language. The previous selection was kept."));
        }

        /**
         * Polling step, reposted every 200 ms. Once the menu is closed or the activity is
         * finishing, the early return also stops the reposting.
         */
        @Override
        public void run() {
            if (closed || activity.isFinishing() || activity.isDestroyed()) return;
            String[] state = qaState();
            savePendingLanguage(state);
            // FPS-mode changes from native code are applied here without waiting for a display
            // event.
            if (framePacingState() != lastFpsState) updateDisplay();
            // An open options menu is closed when the epoch moves on, so its stale choices cannot
            // be sent.
            if (options != null && Long.parseLong(state[0]) != optionsEpoch) options.dismiss();
            long launchTicket = Long.parseLong(state[9]);
            if (launchTicket != lastLaunch) {
                lastLaunch = launchTicket;
                // The options menu opens for a new launch ticket only when state[0] equals
                // state[10] and the window has focus.
                if (state[0].equals(state[10]) && activity.hasWindowFocus()) showOptions();
            }
            if (!state[8].contentEquals(overlay.getText())) overlay.setText(state[8]);
            overlay.setVisibility(state[8].isEmpty() ? View.GONE : View.VISIBLE);
            // A pending ticket is settled when state[1] echoes it, when the epoch changes, or
            // after 6 seconds. It counts as success only when the echo matches and state[2] is
            // "0"; then the message in state[3] is logged. Any other outcome shows a toast.
            if (ticket != 0 && (Long.parseLong(state[1]) == ticket
                    || Long.parseLong(state[0]) != requestedEpoch
                    || SystemClock.uptimeMillis() - requestedAt > 6000L)) {
                if (Long.parseLong(state[1]) == ticket && "0".equals(state[2])) {
                    if (!state[3].isEmpty()) Log.i("GrimQA", state[3]);
                } else notifyUser(label("Действие недоступно в текущем состоянии игры.",
                        "Action unavailable in the current game state."));
                ticket = 0;
            }
            // A non-empty state[4] is a room key waiting for confirmation. shownKey stops the same
            // key from prompting again after the dialog is dismissed. Go sends command 2, while
            // Cancel or back sends command 1, each with the epoch captured when the dialog was
            // shown.
            if (!state[4].isEmpty() && !state[4].equals(shownKey) && confirmation == null) {
                shownKey = state[4];
                String targetRoom = state[4];
                long displayedEpoch = Long.parseLong(state[0]);
                confirmation = new AlertDialog.Builder(activity,
                        android.R.style.Theme_Material_Dialog_Alert)
                        .setTitle(label("Переход в комнату", "Room transition"))
                        .setMessage(label("Перейти в ", "Go to ") + state[5] + "?\n\n"
                                + label("Переход может изменить прохождение. Сохраните игру заранее.",
                                        "This may change your progress. Save your game beforehand."))
                        .setPositiveButton(label("Перейти", "Go"),
                                (dialog, which) -> request(2, targetRoom, displayedEpoch))
                        .setNegativeButton(label("Отмена", "Cancel"),
                                (dialog, which) -> request(1, targetRoom, displayedEpoch))
                        .setOnCancelListener(dialog -> request(1, targetRoom, displayedEpoch))
                        .create();
                confirmation.setOnDismissListener(dialog -> confirmation = null);
                confirmation.show();
            }
            // An empty key resets shownKey, so the same room can prompt again later, and closes
            // any confirmation still on screen.
            if (state[4].isEmpty()) {
                shownKey = "";
                if (confirmation != null) confirmation.dismiss();
            }
            handler.postDelayed(this, 200L);
        }

        void dispose() {
            // Any pending language choice is saved before closed is set; after that, run and
            // updateDisplay return early.
            savePendingLanguage(qaState());
            closed = true;
            // Native code is told there is no surface before the listeners and dialogs are
            // removed.
            publishFrameDisplay(null, 0, 0, false);
            ViewTreeObserver observer = overlay.getViewTreeObserver();
            if (observer.isAlive()) observer.removeOnWindowFocusChangeListener(this);
            displays.unregisterDisplayListener(this);
            handler.removeCallbacks(this);
            if (confirmation != null) confirmation.dismiss();
            if (options != null) options.dismiss();
            if (overlay.getParent() instanceof ViewGroup) {
                ((ViewGroup) overlay.getParent()).removeView(overlay);
            }
        }
    }

    static { System.loadLibrary("GrimFandango"); }
    /**
     * The last surface given to configureSurface. updateDisplay reads it and detachQa clears it.
     */
    private static Surface gameSurface;
    /**
     * At most one menu exists, bound to the activity passed to configureWindow.
     */
    private static QaMenu qaMenu;
    private static AtomicFile languageFile;
    private static Context context;
    /**
     * -1 means no saved choice; otherwise it is an index from 0 to 6 from the language file.
     */
    private static int selectedLanguage = -1;
    /**
     * Static, so a language request already saved is not saved again after the menu is recreated
     * for a new activity.
     */
    private static long lastLanguageRequest;
    private static boolean usingRussian;
    /**
     * Read once when the class is initialized. The static loadLibrary block comes earlier in the
     * text, so the native method is already available.
     */
    private static final boolean observeAudio = audioProofEnabled();

    static native boolean audioProofEnabled();

    private static native int configureSurfaceGeometry(Surface surface, int width, int height);

    private static native void audioAccepted(
            int written, int requested, int head, int underrun);

    private static native void configureLanguage(int language);

    public static native String initialize(AssetManager assets, String[] externalFiles, String[] sources);

    public static native void configureRussian(boolean text, boolean audio);

    private static native void publishFrameDisplay(Surface surface, float refreshHz, int activeMode,
                                                   boolean shouldRender);

    private static native int framePacingState();

    public static native long qaCommand(int action, long epoch, String argument);
    public static native String[] qaState();
    public static native void pauseQa();
    private static native void languageSaved(long generation, boolean written);
    public static native String selfCheck();
    public static native void onTouch(int button, int action, int id, float x, float y, float pressure);
    public static native void resetInput();
    public static native void setVideoSource(MediaPlayer player, String path) throws IOException;

    public static void reportAudioWrite(int written, int requested, AudioTrack track) {
        // Does nothing unless native code turned on audio reporting and a track is given.
        // Otherwise it forwards the track's head position and underrun count along with the write
        // sizes.
        if (!observeAudio || track == null) return;
        audioAccepted(written, requested, track.getPlaybackHeadPosition(),
                track.getUnderrunCount());
    }

    /* Returns user-facing error text from the preflight or the language file check,
       otherwise the result of the native initializer. */
    public static String prepare(Context value) {
        context = value.getApplicationContext();
        // The device locale picks the language of the preflight messages, and it is also the
        // fallback when no language has been saved.
        boolean ru = "ru".equals(
                context.getResources().getConfiguration().getLocales().get(0).getLanguage());
        String registryError = RegistryPreflight.check(context.getExternalFilesDir(null), ru);
        if (registryError != null) return registryError;
        languageFile = new AtomicFile(new File(context.getExternalFilesDir(null),
                "port_language.bin"));
        try (FileInputStream input = languageFile.openRead()) {
            selectedLanguage = LanguageSetting.read(input);
        } catch (FileNotFoundException error) {
            // A missing-file error while the base file or its .bak backup still exists means the
            // saved choice is unreadable, so preparation stops. Only when neither file exists is
            // there no selection.
            if (languageFile.getBaseFile().exists()
                    || new File(languageFile.getBaseFile().getPath() + ".bak").exists()) {
                return "Could not read the saved language selection. The original file was kept.";
            }
            selectedLanguage = -1;
        } catch (IOException | SecurityException error) {
            return "Could not read the saved language selection. The original file was kept.";
        }
        // A saved 6 means Russian and any other saved index means not Russian. With no saved
        // choice, the device locale decides.
        usingRussian = selectedLanguage >= 0 ? selectedLanguage == 6 : ru;
        try {
            Log.i("CacheReader", "splits="
                    + Arrays.toString(context.getApplicationInfo().splitSourceDirs)
                    + " assets/obb="
                    + Arrays.toString(context.getAssets().list("obb"))
                    + " locales=" + context.getResources().getConfiguration().getLocales()
                    + " languageSelection=" + selectedLanguage);
        } catch (IOException error) {
            Log.w("CacheReader", "Asset inventory failed", error);
        }
        configureRussian(usingRussian, usingRussian);
        configureLanguage(selectedLanguage);
        File[] obbDirectories = context.getObbDirs();
        String[] obbPaths = new String[obbDirectories.length];
        for (int i = 0; i < obbDirectories.length; i++) {
            // Null OBB directories become empty strings, so the array keeps its length and order.
            obbPaths[i] = obbDirectories[i] == null ? "" : obbDirectories[i].getAbsolutePath();
        }
        String[] splitDirs = context.getApplicationInfo().splitSourceDirs;
        // The base APK comes first, followed by any splits. For example, two splits give a length
        // of 3.
        String[] sourcePaths = new String[splitDirs == null ? 1 : 1 + splitDirs.length];
        sourcePaths[0] = context.getApplicationInfo().sourceDir;
        if (splitDirs != null) {
            System.arraycopy(splitDirs, 0, sourcePaths, 1, splitDirs.length);
        }
        return initialize(context.getAssets(), obbPaths, sourcePaths);
    }

    /**
     * Returns the saved choice when there is one. Otherwise it uses the device locale, or
     * Locale.getDefault before prepare has set the context. A Russian locale maps to "eng", and
     * German, for example, maps to "deu".
     */
    public static String language() {
        if (selectedLanguage >= 0) return LanguageSetting.ISO3[selectedLanguage];
        Locale fallback = context == null ? Locale.getDefault()
                : context.getResources().getConfiguration().getLocales().get(0);
        return "ru".equals(fallback.getLanguage()) ? "eng" : fallback.getISO3Language();
    }

    /**
     * Returns false for an out-of-range index or before prepare has created the file. It writes
     * one digit, syncs it to disk, commits it atomically, and then reads it back to confirm the
     * stored value.
     */
    private static boolean saveLanguage(int value) {
        if (value < 0 || value > 6 || languageFile == null) return false;
        FileOutputStream output = null;
        try {
            output = languageFile.startWrite();
            output.write('0' + value);
            output.getFD().sync();
            languageFile.finishWrite(output);
            // After a committed write, output is cleared so the catch block cannot call failWrite
            // on a file that is already finished.
            output = null;
            try (FileInputStream readback = languageFile.openRead()) {
                return LanguageSetting.read(readback) == value;
            }
        } catch (IOException | SecurityException error) {
            if (output != null) languageFile.failWrite(output);
            Log.w("CacheReader", "Language selection could not be saved", error);
            return false;
        }
    }

    /**
     * Sets immersive fullscreen flags. The same activity keeps its menu and only refreshes the
     * display. A different activity first disposes the old menu, releasing its listeners, and then
     * gets a new one.
     */
    public static void configureWindow(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        if (qaMenu == null || qaMenu.activity != activity) {
            if (qaMenu != null) qaMenu.dispose();
            qaMenu = new QaMenu(activity);
        } else {
            qaMenu.updateDisplay();
        }
    }

    public static void configureSurface(Surface surface, int width, int height) {
        int geometryResult = configureSurfaceGeometry(surface, width, height);
        // A nonzero geometry result is only logged; the surface is still stored and published.
        if (geometryResult != 0) {
            Log.w("CacheReaderSurface", Integer.toString(geometryResult));
        }
        configureSurface(surface);
    }

    /**
     * With no menu present, only a null surface is sent to native code. A non-null surface waits
     * until a menu is created and calls updateDisplay.
     */
    public static void configureSurface(Surface surface) {
        gameSurface = surface;
        if (qaMenu != null) {
            qaMenu.updateDisplay();
        } else if (surface == null) {
            publishFrameDisplay(null, 0, 0, false);
        }
    }

    public static void detachQa(Activity activity) {
        // Only the activity that owns the menu can remove it. This keeps a stale activity from
        // removing a newer one's menu.
        if (qaMenu != null && qaMenu.activity == activity) {
            qaMenu.dispose();
            qaMenu = null;
            gameSurface = null;
        }
    }
}
