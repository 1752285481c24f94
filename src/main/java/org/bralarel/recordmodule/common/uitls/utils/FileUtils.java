package org.bralarel.recordmodule.common.uitls.utils;

import java.io.*;

public class FileUtils {

    public static boolean moveFile(String src, String dst) {
        return new File(src).renameTo(new File(dst)) || copyFile(src, dst) && deleteFile(src);
    }

    public static boolean copyFile(String src, String dst) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean deleteFile(String path) { return new File(path).delete(); }
}
