package org.bralarel.recordmodule.camera;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ffmpeg.FFmpeg;

/**
 * Builds FFmpeg command lines and runs them one at a time off the main thread.
 */
public class CainCommandEditor {
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Puts the audio track beside the video track, both copied as they are.
     */
    public static String mergeAudioVideo(String videoPath, String audioPath, String outputPath) {
        return "ffmpeg -y -i " + videoPath + " -i " + audioPath + " -map 0:v -map 1:a -c copy -shortest " + outputPath;
    }

    /**
     * Joins the videos one after another; their list is written into the cache.
     */
    public static String concatVideo(Context context, List<String> videoPaths, String outputPath) {
        File list = new File(context.getCacheDir(), "concat.txt");
        try (Writer writer = new FileWriter(list)) {
            for (String path : videoPaths) {
                writer.write("file '" + path + "'\n");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return "ffmpeg -y -f concat -safe 0 -i " + list.getAbsolutePath() + " -c copy " + outputPath;
    }

    /**
     * The callback is called on the main thread, unless the editor was released in between.
     */
    public void execCommand(String cmd, SimpleCommandCallback callback) {
        mExecutor.execute(() -> {
            String error = FFmpeg.execute(cmd.split(" "));
            if (!mExecutor.isShutdown()) {
                mMainHandler.post(() -> {
                    if (error == null) {
                        callback.onFinish();
                    } else {
                        callback.onError(error);
                    }
                });
            }
        });
    }

    public void release() {
        mExecutor.shutdownNow();
        mMainHandler.removeCallbacksAndMessages(null);
    }

    public static class SimpleCommandCallback {

        public void onFinish() {
        }

        public void onError(String message) {
        }
    }
}
