// Stand-in for the native FFmpeg library that the module calls on a device: runs Debian's ffmpeg
// program with the same command line, whose first word names the program.
package org.ffmpeg;

import java.util.Scanner;

public class FFmpeg {

    /** null when ffmpeg exits with 0, else its exit code and the end of what it printed. */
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
