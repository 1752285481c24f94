package org.bralarel.recordmodule.camera.recorder;

import android.opengl.EGLContext;

public class VideoParams {
    private String videoPath;
    private int videoWidth;
    private int videoHeight;
    private SpeedMode speedMode = SpeedMode.NORMAL;
    private long maxDuration;
    private EGLContext eglContext;

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    public SpeedMode getSpeedMode() {
        return speedMode;
    }

    public void setSpeedMode(SpeedMode speedMode) {
        this.speedMode = speedMode;
    }

    /** In microseconds. */
    public long getMaxDuration() {
        return maxDuration;
    }

    public void setMaxDuration(long maxDuration) {
        this.maxDuration = maxDuration;
    }

    /** The renderer's context, which the encoder's context shares the camera texture with. */
    public EGLContext getEglContext() {
        return eglContext;
    }

    public void setEglContext(EGLContext eglContext) {
        this.eglContext = eglContext;
    }
}
