/*
 * Builds ffmpeg command lines and runs them one after another on a single background thread,
 * reporting each outcome on the main thread. The two static builders only produce text, though
 * concatVideo first writes the concat list file into the cache directory. execCommand splits the
 * text on spaces, passes it to FFmpeg.execute and posts onFinish or onError; after release stops
 * the worker, results still arriving are dropped.
 */
package org.bralarel.recordmodule.camera;

import android.content.Context;
import android.os.*;

import java.io.*;
import java.util.List;
import java.util.concurrent.*;

import org.ffmpeg.FFmpeg;

public class CainCommandEditor {
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static String mergeAudioVideo(String videoPath, String audioPath, String outputPath) {
        return "ffmpeg -y -i " + videoPath + " -i " + audioPath + " -c copy -shortest " + outputPath;
    }

    public static String concatVideo(Context context, List<String> videoPaths, String outputPath) {
        // The list file has a fixed name, so each call overwrites the previous list.
        File list = new File(context.getCacheDir(), "concat.txt");
        try (PrintWriter writer = new PrintWriter(list)) {
            for (String path : videoPaths) writer.println("file '" + path + "'");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return "ffmpeg -y -f concat -safe 0 -i " + list + " -c copy " + outputPath;
    }

    public void execCommand(String cmd, SimpleCommandCallback callback) {
        mExecutor.execute(() -> {
            // A null return means success; anything else is the error text handed to onError.
            String error = FFmpeg.execute(cmd.split(" "));
            mHandler.post(() -> {
                if (mExecutor.isShutdown()) return;
                if (error == null) {
                    callback.onFinish();
                } else {
                    callback.onError(error);
                }
            });
        });
    }

    public void release() { mExecutor.shutdownNow(); }

    public static class SimpleCommandCallback {

        public void onFinish() { }

        public void onError(String message) { }
    }
}
