/*
 * Reads a media file's duration in milliseconds from its metadata.
 */
package org.bralarel.recordmodule.record.utils;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

public class AppUtils {

    public static long getDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        // A missing duration makes parseLong throw.
        long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        try {
            // The checked IOException from release is ignored; the duration has already been read.
            retriever.release();
        } catch (IOException ignored) { }
        return duration;
    }
}
