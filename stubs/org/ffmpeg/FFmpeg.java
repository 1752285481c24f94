/*
 * Stand-in for the native FFmpeg library that CainCommandEditor calls on a device: runs Debian's
 * ffmpeg program with the same command line (its first word is the program's name).
 */
package org.ffmpeg;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class FFmpeg {

    /** Returns null when ffmpeg exits with 0, else its exit code and the end of what it printed. */
    public static String execute(String[] command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                output.write(buffer, 0, n);
            }
            int code = process.waitFor();
            if (code == 0) {
                return null;
            }
            String text = output.toString("UTF-8").trim();
            return "exit " + code + ": " + text.substring(Math.max(0, text.length() - 300));
        } catch (Exception e) {
            return e.toString();
        }
    }
}
