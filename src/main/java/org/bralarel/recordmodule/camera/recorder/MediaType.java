/*
 * Marks whether a RecordInfo describes the audio or the video file.
 */
package org.bralarel.recordmodule.camera.recorder;

public enum MediaType {
    AUDIO, VIDEO
}
