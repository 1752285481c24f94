/*
 * File helpers that report failure as false instead of throwing.
 */
package org.bralarel.recordmodule.common.uitls.utils;

import java.io.*;
import java.nio.channels.FileChannel;

public class FileUtils {

    public static boolean moveFile(String src, String dst) {
        // Falls back to copy then delete when renaming fails, as across file systems; the source
        // is deleted only after a successful copy.
        return new File(src).renameTo(new File(dst)) || copyFile(src, dst) && deleteFile(src);
    }

    public static boolean copyFile(String src, String dst) {
        try (FileChannel in = new FileInputStream(src).getChannel(); FileChannel out = new FileOutputStream(dst).getChannel()) {
            in.transferTo(0, in.size(), out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean deleteFile(String path) { return new File(path).delete(); }
}
