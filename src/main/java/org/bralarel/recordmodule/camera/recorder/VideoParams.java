/*
 * Settings for one video take, read field by field by HWMediaRecorder: output path, frame size,
 * speed (NORMAL by default), a maximum duration and the EGL context to share.
 */
package org.bralarel.recordmodule.camera.recorder;

import android.opengl.EGLContext;

public class VideoParams {
    String videoPath;
    int width;
    int height;
    SpeedMode speedMode = SpeedMode.NORMAL;
    long maxDuration;
    EGLContext eglContext;

    public void setVideoPath(String videoPath) { this.videoPath = videoPath; }

    /**
     * The size also sets the recorder's bitrate, at width times height times four.
     */
    public void setVideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setSpeedMode(SpeedMode speedMode) { this.speedMode = speedMode; }

    public long getMaxDuration() { return maxDuration; }

    public void setMaxDuration(long maxDuration) { this.maxDuration = maxDuration; }

    public void setEglContext(EGLContext eglContext) { this.eglContext = eglContext; }
}
