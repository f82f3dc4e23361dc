/*
 * Exercises the static calls the native side makes into Java, with the Robolectric shadow of
 * CacheReader standing in for it: cutscene timing in VideoSurface, the audio write report, and the
 * language, surface, touch and video source answers after a launch. Time is advanced by hand on
 * the paused main looper, so every duration asserted comes from advance().
 */
package com.solrovik.grimfandangoremastered;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** What the native engine calls into the Java layer, with the engine stand-in doing its part. */
@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {
    static final String VIDEO = "/cutscenes/intro.ogv";
    @Rule public TemporaryFolder storage = new TemporaryFolder();
    ActivityController<MainActivity> controller;

    @Before
    public void resetEngine() {
        ShadowCacheReader.reset();
        ShadowVideoSurface.reset();
        ShadowEnvironment.addExternalDir(storage.getRoot().getPath());
        // The shadow media player treats VIDEO as a 1000 ms clip that prepares with no delay,
        // which is what lets play() succeed and update() report -1 once the clip has run past its
        // end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void destroy() {
        // VideoSurface is driven through static calls, so playback is stopped here to keep one
        // test's clip from leaking into the next.
        VideoSurface.stop();
        // Only the last test launches the activity, so controller stays null in the others.
        if (controller != null) controller.pause().stop().destroy();
    }

    static void advance(int ms) {
        // idleFor moves the looper's clock forward by ms and runs whatever falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void cutscenePlaysPausesAndResumes() {
        VideoSurface decoder = new VideoSurface();
        assertEquals(1, VideoSurface.play(VIDEO, "eng", 1));
        assertEquals(0, ShadowVideoSurface.videoWidth);
        // The position stays 0 until a frame is reported; after 200 ms and a frame it reads 200.
        assertEquals(0, VideoSurface.update(0), 0);
        advance(200);
        decoder.onFrameAvailable(null);
        assertEquals(200, VideoSurface.update(0), 0);

        // The 300 ms spent paused are not counted: once 100 ms more pass after resuming, the
        // position reads 300, not 600.
        VideoSurface.pause();
        advance(300);
        VideoSurface.resume();
        advance(10);
        decoder.onFrameAvailable(null);
        assertEquals(200, VideoSurface.update(0), 0);
        advance(100);
        assertEquals(300, VideoSurface.update(0), 0);
        // A further 800 ms takes the clip past its 1000 ms length, so update gives -1, and pausing
        // and resuming afterwards does not bring it back.
        advance(800);
        assertEquals(-1, VideoSurface.update(0), 0);

        VideoSurface.pause();
        VideoSurface.resume();
        assertEquals(-1, VideoSurface.update(0), 0);
        assertEquals(0, VideoSurface.play("/cutscenes/missing.ogv", "eng", 1));
        assertEquals(-1, VideoSurface.update(0), 0);
    }

    @Test
    public void audioReportReachesEngine() {
        AudioTrack track = new AudioTrack.Builder().setAudioFormat(new AudioFormat.Builder()
                .setSampleRate(44100).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build()).build();
        track.play();
        track.write(new short[4410], 0, 4410);
        CacheReader.reportAudioWrite(4410, 8820, track);
        assertEquals(4410, ShadowCacheReader.written);
        assertEquals(8820, ShadowCacheReader.requested);
        assertEquals(track.getPlaybackHeadPosition(), ShadowCacheReader.head);
        assertEquals(track.getUnderrunCount(), ShadowCacheReader.underruns);
        // A report without a track is dropped, so the written count from the first report, 4410,
        // stays.
        CacheReader.reportAudioWrite(1, 2, null);
        assertEquals(4410, ShadowCacheReader.written);
    }

    @Test
    public void engineCallsAnswerFromWhatTheAppGave() throws IOException {
        RuntimeEnvironment.setQualifiers("fr");
        controller = MainActivityTest.launch();
        assertEquals("fra", CacheReader.language());
        shadowOf(MainActivityTest.gameView(controller.get())).getFakeSurfaceHolder()
                .emitSurfaceChanged(0, 640, 480);
        CacheReader.onTouch(0, 0, 2, 10, 10, 1);
        // The language is -1 because no saved file exists, the surface size comes from the emitted
        // 640x480 change, and pointer 2 is held by the touch with action 0, a down.
        assertEquals("initialized=true language=-1 russian=false surface=640x480 pointers=[2]",
                CacheReader.selfCheck());
        MediaPlayer player = new MediaPlayer();
        CacheReader.setVideoSource(player, VIDEO);
        assertEquals(DataSource.toDataSource(VIDEO), shadowOf(player).getDataSource());
        controller.pause().stop().destroy();

        RuntimeEnvironment.setQualifiers("ru");
        // A saved digit overrides the locale: 4 gives "ita" even under the Russian locale, and
        // once the file is deleted the same locale gives "eng".
        MainActivityTest.write(MainActivityTest.languageFile(), "4");
        controller = MainActivityTest.launch();
        assertEquals("ita", CacheReader.language());
        MainActivityTest.languageFile().delete();
        controller.pause().stop().destroy();
        controller = MainActivityTest.launch();
        assertEquals("eng", CacheReader.language());
    }
}
