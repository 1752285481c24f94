package org.bralarel.recordmodule.camera.recorder;

/**
 * A recorded segment: its file and its duration in microseconds.
 */
public class MediaInfo {
    private final String fileName;
    private final long duration;

    public MediaInfo(String fileName, long duration) {
        this.fileName = fileName;
        this.duration = duration;
    }

    public String getFileName() {
        return fileName;
    }

    public long getDuration() {
        return duration;
    }
}
