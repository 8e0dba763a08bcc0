/*
 * Robolectric tests of RuntimeDexInstaller, FileDigest and NativePlayerBridge, using the runtime
 * jar in the test assets. The first test checks that a stored jar with different content is
 * replaced by the asset copy. It also checks that an identical jar is left alone, as its unchanged
 * modification time shows, and that no temporary folder remains. The second test checks that
 * creating the bridge fails before extraction, and that after extraction it sends the token and
 * runtime version to the runtime. It also checks that counter-interface calls are forwarded,
 * except those whose target name starts with @.
 */
package org.egret.egretnativeandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;

import org.egret.runtime.player.AndroidNativePlayer;
import org.egret.runtime.player.NativeBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher's own calls into the runtime. */
@RunWith(RobolectricTestRunner.class)
public class RuntimeTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void storedRuntimeIsKeptOrReplacedByDigest() throws Exception {
        File dex = new File(activity.getFilesDir(), "runtime-dex.jar");
        try (FileOutputStream out = new FileOutputStream(dex)) {
            out.write("old runtime".getBytes());
        }
        // Pins FileDigest's output for this content, so the installer starts from a jar that
        // differs from the asset.
        assertEquals("bb70343b7649b35aa6861099d737de36", FileDigest.digest(dex));
        assertTrue(RuntimeDexInstaller.extractRuntimeDex(activity));
        byte[] asset = activity.getAssets().open("runtime-dex.jar").readAllBytes();
        assertArrayEquals(asset, Files.readAllBytes(dex.toPath()));
        String digest = FileDigest.digest(dex);

        // An old timestamp marks the file; rewriting it would change this time.
        assertTrue(dex.setLastModified(1000000L));
        assertTrue(RuntimeDexInstaller.extractRuntimeDex(activity));
        assertEquals(1000000L, dex.lastModified());
        assertEquals(digest, FileDigest.digest(dex));
        assertFalse(new File(activity.getFilesDir(), "runtime-dex.jar_temp").exists());
    }

    @Test
    public void bridgeReportsToTheRuntimeAndForwardsCounterCalls() {
        // Before extraction the runtime classes cannot be loaded, so create returns null.
        assertNull(NativePlayerBridge.create(activity, new HashMap<>(), ""));
        RuntimeDexInstaller.extractRuntimeDex(activity);
        NativePlayerBridge.create(activity, new HashMap<>(), "req-1");
        // The runtime's startup message carries the launcher's token and the runtime version.
        assertTrue(NativeBridge.sent.contains("Native,\"token\":\"req-1\",\"runtimeVersion\":\"1.3\""));
        assertTrue(NativeBridge.interfaceNames.contains("@interfaceCounter2"));

        // Cleared so that only the two calls below are counted.
        NativeBridge.calls.clear();
        AndroidNativePlayer.current.callNative("@interfaceCounter2", "[\"ping\",\"7\"]");
        // A target name starting with @ is not forwarded, so only ping:7 is recorded.
        AndroidNativePlayer.current.callNative("@interfaceCounter2", "[\"@inner\",\"8\"]");
        assertEquals("[ping:7]", NativeBridge.calls.toString());
    }
}
