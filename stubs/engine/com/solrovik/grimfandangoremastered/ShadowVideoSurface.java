/*
 * Stand-in for the native game engine's side of VideoSurface: it records the video size that
 * the player reports. Registered through robolectric.properties; tests call reset().
 */
package com.solrovik.grimfandangoremastered;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VideoSurface.class)
public class ShadowVideoSurface {
    public static int videoWidth = -1, videoHeight = -1;

    public static void reset() {
        videoWidth = videoHeight = -1;
    }

    @Implementation
    protected static void nativeSetVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }
}
