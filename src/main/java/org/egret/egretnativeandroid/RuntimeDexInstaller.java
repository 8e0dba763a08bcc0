/*
 * Copies the bundled runtime-dex.jar asset into the app's files directory through a temporary
 * file. The existing copy is kept when its digest matches and replaced otherwise. It returns false
 * only when the asset copy fails; digest and rename outcomes do not change the result.
 */
package org.egret.egretnativeandroid;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class RuntimeDexInstaller {

    static boolean extractRuntimeDex(Context context){
        RuntimeLoader.prepare();
        String folder = context.getFilesDir().getAbsolutePath();
        File tempFile = new File(folder, "runtime-dex.jar_temp");

        // Deletes a temp file left from an earlier run, so the copy starts from a fresh file.
        if (tempFile.exists()) {
            tempFile.delete();
        }

        try (InputStream input = context.getAssets().open("runtime-dex.jar");
             FileOutputStream output = new FileOutputStream(tempFile)) {
            byte[] buffer = new byte[1024];
            // Copies in chunks of up to 1024 bytes; read returns -1 at end of stream, which ends
            // the loop.
            int n = input.read(buffer);
            while (n > 0) {
                output.write(buffer, 0, n);
                n = input.read(buffer);
            }
            output.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        String md5 = FileDigest.digest(tempFile);
        // Starts true, so a missing dexFile is always installed; only equal digests set it to
        // false, and then the temp copy is discarded.
        boolean replaceRuntimeDex = true;
        File dexFile = new File(folder, "runtime-dex.jar");
        if(dexFile.exists()) {
            String md5Old = FileDigest.digest(dexFile);
            if (md5.equals(md5Old)) {
                replaceRuntimeDex = false;
            }
            else {
                dexFile.delete();
            }
        }

        if(replaceRuntimeDex){
            // The rename result is not checked. setExecutable acts on the renamed jar.
            tempFile.renameTo(dexFile);
            dexFile.setExecutable(true, false);
        }else{
            tempFile.delete();
        }
        return true;
    }
}
