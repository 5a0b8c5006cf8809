/*
 * Small file helpers: they copy a stream or file into a file, read a whole file into memory,
 * delete a directory tree, and compute or check a file's MD5 hex digest. Failures are logged
 * through DebugLog and reported as false or null, except where IOException is declared. Streams
 * are closed through the shared close(), which swallows errors from closing.
 */
package com.valdelia.android.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public class FileUtil {

    private static final String TAG = "FileUtil";

    /**
     * Copies the stream into dst, replacing its content, and closes the stream. Returns false
     * when the copy failed.
     */
    public static boolean copyFile(InputStream in, File dst) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[8192];
            int length;
            // read() returns -1 at the end of the stream, and that ends the loop.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            DebugLog.e(TAG, "copyFile error: " + e.toString());
            return false;
        } finally {
            // Both streams are closed on success and on failure, including the caller's input
            // stream.
            close(in);
            close(out);
        }
    }

    public static boolean copyFile(File src, File dst) throws IOException {
        // A missing src throws FileNotFoundException here, before copyFile's catch can turn it
        // into false.
        return copyFile(new FileInputStream(src), dst);
    }

    /**
     * Deletes a file, or a directory with everything in it. Returns true when it is gone.
     */
    public static boolean deleteFileOrDirectoryRecursive(File file) {
        if (file == null) {
            return false;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                // The children's results are ignored; the check on this file's own delete reports
                // the outcome.
                for (File child : children) {
                    deleteFileOrDirectoryRecursive(child);
                }
            }
        }
        // A failed delete still counts as success when the file no longer exists, such as one
        // already removed.
        return file.delete() || !file.exists();
    }

    /**
     * The whole content of a file.
     */
    public static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            // The buffer starts at the file's length so it rarely has to grow.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(file.length(), 0));
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            return out.toByteArray();
        } finally {
            close(in);
        }
    }

    /**
     * The file's MD5 digest as 32 lower-case hex digits, or null when it cannot be read.
     */
    public static String calculateMD5(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                digest.update(buffer, 0, length);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // The mask turns the byte into an int from 0 to 255, so byte -1 prints as "ff" and
                // 16 as "10".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            DebugLog.e(TAG, "calculateMD5 error: " + e.toString());
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * True when the file's MD5 digest equals md5 (hex, either case).
     */
    public static boolean checkMD5(String md5, File file) {
        // An empty md5 fails at once without reading the file.
        if (md5 == null || md5.length() == 0) {
            return false;
        }
        String calculated = calculateMD5(file);
        return calculated != null && calculated.equalsIgnoreCase(md5);
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
