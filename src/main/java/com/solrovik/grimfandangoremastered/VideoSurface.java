/*
 * Plays a video file through MediaPlayer into an OpenGL texture by way of a SurfaceTexture. All
 * state is kept in static fields that the static entry points and the listener callbacks share.
 * play opens the file, picks an audio track by language, and either starts playback or seeks to a
 * saved position. update is polled to latch new frames into the texture and report the playback
 * position. pause tears the player down, and resume calls play again with the remembered file,
 * language and texture.
 */
package com.solrovik.grimfandangoremastered;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;

public class VideoSurface implements SurfaceTexture.OnFrameAvailableListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener {
    /**
     * This single instance is the listener for every callback and the lock that guards the shared
     * flags.
     */
    private static VideoSurface mVideoSurface = new VideoSurface();
    private static MediaPlayer mMediaPlayer = null;
    private static SurfaceTexture mSurfaceTexture = null;
    private static boolean updateSurface = false;
    private static boolean hasImage = false;
    private static boolean playing = false;
    private static boolean seekDone = false;
    private static boolean isPaused = false;
    private static int lastPosition;
    private static int mVideoTexture;
    private static String lastFile;
    private static String lastLanguage;

    public VideoSurface() {
        mVideoSurface = this;
    }

    public static int play(String file, String language, int texture) {
        try {
            mVideoTexture = texture;
            lastFile = file;
            lastLanguage = language;
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(file);
            mMediaPlayer.setOnCompletionListener(mVideoSurface);
            mMediaPlayer.setOnSeekCompleteListener(mVideoSurface);
            mSurfaceTexture = new SurfaceTexture(texture);
            mSurfaceTexture.setOnFrameAvailableListener(mVideoSurface);
            final Surface surface = new Surface(mSurfaceTexture);
            mMediaPlayer.setSurface(surface);
            // Only the Surface wrapper is released here; the SurfaceTexture it wraps stays
            // referenced in mSurfaceTexture.
            surface.release();
            mMediaPlayer.prepare();
            // Index 1 is used when no audio track matches the language; with several matches, the
            // last matching track wins.
            int audioTrackIndex = 1;
            MediaPlayer.TrackInfo[] tracks = mMediaPlayer.getTrackInfo();
            for (int i = 0; i < tracks.length; i++) {
                if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO && tracks[i].getLanguage().equals(language)) {
                    audioTrackIndex = i;
                }
            }
            // On resume, playback is not started here: after the seek, onSeekComplete sets
            // seekDone and the next update call starts the player.
            if (isPaused) {
                mMediaPlayer.seekTo(Math.max(lastPosition, 0));
            }
            else {
                mMediaPlayer.start();
            }
            mMediaPlayer.selectTrack(audioTrackIndex);
            nativeSetVideoSize(mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
            // Clearing hasImage makes update return 0 until a frame from the new player has been
            // latched.
            synchronized (mVideoSurface) {
                playing = true;
                updateSurface = false;
                hasImage = false;
            }

        } catch (Exception t) {
            Log.e("VideoPlayer", " Play failed: " + t);
            stop();
            return 0;
        }
        return 1;
    }

    public static void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        synchronized (mVideoSurface) {
            playing = false;
        }
    }

    public static void pause() {
        if (!isPaused) {
            // Records whether a video was actually playing, so resume does nothing if pause was
            // called while idle.
            isPaused = playing;
            stop();
        }
    }

    public static void resume() {
        if (isPaused) {
            play(lastFile, lastLanguage, mVideoTexture);
            isPaused = false;
        }
    }


    /**
     * Returns -1 once playback has finished or stopped, 0 while paused or before the first frame,
     * and otherwise the position in milliseconds. It calls updateTexImage, so it must run on the
     * thread whose GL context owns the texture.
     */
    public static float update(float texture) {
        float retval = 0;
        synchronized (mVideoSurface) {
            if (seekDone) {
                try {
                    mMediaPlayer.start();
                } catch (Exception t) {
                    Log.e("VideoPlayer", " Play failed: " + t);
                }
                seekDone = false;
            }
            if (!isPaused) {
                if (!playing) {
                    retval = -1;
                }
                else {
                    if (updateSurface) {
                        mSurfaceTexture.updateTexImage();
                        updateSurface = false;
                        hasImage = true;
                    }
                    if (hasImage) {
                        try {
                            lastPosition = mMediaPlayer.getCurrentPosition();
                        } catch (Exception t) {
                            // If the position can't be read, the current value of retval, 0, is
                            // returned.
                            return retval;
                        }
                        retval = lastPosition;
                    }
                }
            }
        }
        return retval;
    }


    public static native void nativeSetVideoSize(int width, int height);

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (mVideoSurface) {
            updateSurface = true;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        synchronized (mVideoSurface) {
            playing = false;
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        synchronized (mVideoSurface) {
            seekDone = true;
        }
    }

}
