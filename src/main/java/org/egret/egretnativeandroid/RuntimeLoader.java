package org.egret.egretnativeandroid;

import android.content.Context;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.File;

/**
 * Loads the engine runtime's player and bridge classes by name from files/runtime-dex.jar, which
 * RuntimeDexInstaller extracts from the app's assets.
 */
public class RuntimeLoader {
    private static final String TAG = "RuntimeLoader";
    static final String PLAYER_CLASS = "org.egret.runtime.player.AndroidNativePlayer";
    static final String BRIDGE_CLASS = "org.egret.runtime.player.NativeBridge";
    /**
     * One loader is shared by both classes and created lazily on the first load.
     */
    private static ClassLoader classLoader = null;

    /** Forgets the loaded runtime, so the next load reads the jar that is about to be written. */
    static void prepare() {
        classLoader = null;
    }

    static Class<?> loadPlayerClass(Context context) {
        return loadClass(context, PLAYER_CLASS);
    }

    static Class<?> loadBridgeClass(Context context) {
        return loadClass(context, BRIDGE_CLASS);
    }

    private static Class<?> loadClass(Context context, String name) {
        try {
            if (classLoader == null) {
                File dex = new File(context.getFilesDir(), "runtime-dex.jar");
                // The jar must exist before the first load. Optimized code goes to the private
                // "dex" dir. The app's own loader is the parent, so classes the app already has
                // resolve there first.
                classLoader = new DexClassLoader(dex.getAbsolutePath(),
                        context.getDir("dex", Context.MODE_PRIVATE).getAbsolutePath(), null,
                        context.getClassLoader());
            }
            return classLoader.loadClass(name);
        } catch (Exception e) {
            Log.e(TAG, "load " + name + " failed.", e);
            return null;
        }
    }
}
