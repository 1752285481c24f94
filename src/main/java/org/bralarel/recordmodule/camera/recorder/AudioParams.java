package org.bralarel.recordmodule.camera.recorder;

public class AudioParams {
    private String audioPath;
    private SpeedMode speedMode = SpeedMode.NORMAL;
    private long maxDuration;

    public String getAudioPath() {
        return audioPath;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public SpeedMode getSpeedMode() {
        return speedMode;
    }

    public void setSpeedMode(SpeedMode speedMode) {
        this.speedMode = speedMode;
    }

    /** In microseconds. */
    public void setMaxDuration(long maxDuration) {
        this.maxDuration = maxDuration;
    }
}
