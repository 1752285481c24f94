/*
 * Settings for one audio take; HWMediaRecorder reads the path and speed fields directly, and speed
 * defaults to NORMAL.
 */
package org.bralarel.recordmodule.camera.recorder;

public class AudioParams {
    String audioPath;
    SpeedMode speedMode = SpeedMode.NORMAL;
    long maxDuration;

    public void setAudioPath(String audioPath) { this.audioPath = audioPath; }

    public void setSpeedMode(SpeedMode speedMode) { this.speedMode = speedMode; }

    public void setMaxDuration(long maxDuration) { this.maxDuration = maxDuration; }
}
