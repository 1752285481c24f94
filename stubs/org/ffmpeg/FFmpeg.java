// Stand-in for the native FFmpeg library the module calls on a device: runs Debian's ffmpeg with
// the same command line.
package org.ffmpeg;

import java.util.Scanner;

public class FFmpeg {

    public static String execute(String[] command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new Scanner(process.getInputStream()).useDelimiter("\\A").next();
            int code = process.waitFor();
            return code == 0 ? null : "exit " + code + ": " + output.substring(Math.max(0, output.length() - 300));
        } catch (Exception e) {
            return e.toString();
        }
    }
}
