package org.bralarel.recordmodule.record.utils;

import android.content.Context;

import java.io.File;
import java.util.UUID;

public class ConstValues {
    /**
     * The address the music tracks are served from; the host points it at its music server.
     */
    public static String musicBaseUrl = "http://localhost:8080/music/";

    public static String getAudioCachePath(Context context, String name) {
        return new File(cacheDir(context, "audio"), name).getAbsolutePath();
    }

    /**
     * A new file path at every call.
     */
    public static String getVideoCachePath(Context context) {
        return new File(cacheDir(context, "video"), UUID.randomUUID() + ".mp4").getAbsolutePath();
    }

    private static File cacheDir(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        dir.mkdirs();
        return dir;
    }
}
