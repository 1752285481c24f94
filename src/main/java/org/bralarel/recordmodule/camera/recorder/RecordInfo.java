/*
 * A recorded file's path and duration, tagged as the audio or the video output.
 */
package org.bralarel.recordmodule.camera.recorder;

public class RecordInfo extends MediaInfo {
    private final MediaType type;

    public RecordInfo(String fileName, long duration, MediaType type) {
        super(fileName, duration);
        this.type = type;
    }

    public MediaType getType() { return type; }
}
