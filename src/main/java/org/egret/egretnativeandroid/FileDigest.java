/*
 * Computes a file's MD5 by streaming the file through MessageDigest in 8 KB chunks, then writes
 * each digest byte as two lower-case hex digits. RuntimeTest uses it to pin the content of the
 * runtime jar.
 */
package org.egret.egretnativeandroid;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class FileDigest {

    /**
     * Returns the file's MD5 as lower-case hex, or null when the file can't be read.
     */
    public static String digest(File file) {
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                md5.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                // %02x pads each byte to two digits (0x0a becomes 0a), so the result is always 32
                // characters long; negative bytes print as unsigned values, so -1 gives ff.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
