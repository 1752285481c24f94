/*
 * Holds the replaceable music base URL and builds paths under the app cache's audio and video
 * folders, creating them as needed.
 */
package org.bralarel.recordmodule.record.utils;

import android.content.Context;

import java.io.File;
import java.util.UUID;

public class ConstValues {
    public static String musicBaseUrl = "http://localhost:8080/music/";

    public static String getAudioCachePath(Context context, String name) {
        return new File(cacheDir(context, "audio"), name).getPath();
    }

    public static String getVideoCachePath(Context context) {
        // Random UUID names make every video path new, while audio paths reuse the given name.
        return new File(cacheDir(context, "video"), UUID.randomUUID() + ".mp4").getPath();
    }

    private static File cacheDir(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        dir.mkdirs();
        return dir;
    }
}
