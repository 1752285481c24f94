/*
 * Immutable path and duration of a media file; the duration unit is whatever the creator used.
 */
package org.bralarel.recordmodule.camera.recorder;

public class MediaInfo {
    private final String fileName;
    private final long duration;

    public MediaInfo(String fileName, long duration) {
        this.fileName = fileName;
        this.duration = duration;
    }

    public String getFileName() { return fileName; }

    public long getDuration() { return duration; }
}
