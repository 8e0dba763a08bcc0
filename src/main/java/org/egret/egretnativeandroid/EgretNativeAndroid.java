/*
 * Drives the engine player for one activity. The caller fills in config, registers named handlers,
 * checks the GL ES version, and then calls initialize. initialize extracts the runtime jar,
 * creates the player with options taken from config, clears the cache if asked, registers the
 * handlers, sets the window flags, and wraps the player's layout in rootLayout. A handler reaches
 * the player whether it is registered before or after initialize, because it is stored in the map
 * and also forwarded once a player exists. Until initialize succeeds, pause, resume, exitGame and
 * callExternalInterface do nothing.
 */
package org.egret.egretnativeandroid;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.egret.runtime.launcherInterface.INativePlayer;

/**
 * The launcher that an activity configures and initializes: it extracts the runtime, creates the
 * player through NativePlayerBridge and keeps the interfaces the activity registers.
 */
public class EgretNativeAndroid {
    public final Config config = new Config();
    private final Activity activity;
    /**
     * Every handler ever set, kept so that initialize can replay them onto a newly created player.
     */
    private final HashMap<String, INativePlayer.INativeInterface> interfaces = new HashMap<>();
    /**
     * Null until initialize succeeds; every forwarding method checks this.
     */
    private NativePlayerBridge player = null;
    /**
     * Built by initialize around the player's layout; it stays null before that call and when
     * initialize fails.
     */
    private FrameLayout rootLayout = null;

    public static class Config {
        public String preloadPath = "";
        public boolean showFPS = false;
        public int fpsLogTime = 0;
        public boolean disableNativeRender = false;
        public boolean clearCache = false;
        public long loadingTimeout = 0;
        public boolean immersiveMode = false;
        public boolean useCutout = false;
    }

    public EgretNativeAndroid(Activity activity) {
        this.activity = activity;
    }

    public boolean checkGlEsVersion() {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor version in the
        // lower 16, so 0x20000 means 2.0 and any newer version passes.
        return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    /** Handlers set before initialize are kept and registered once the player exists. */
    public void setExternalInterface(String name, INativePlayer.INativeInterface handler) {
        interfaces.put(name, handler);
        if (player != null) {
            player.setRuntimeInterface(name, handler);
        }
    }

    public boolean initialize(String url) {
        // Initialization stops here when the runtime jar could not be extracted.
        if (!RuntimeDexInstaller.extractRuntimeDex(activity)) {
            return false;
        }
        // Every option is passed as a string, so booleans become true or false and numbers become
        // their decimal text (a loadingTimeout of 0 gives "0"). clearCache, immersiveMode and
        // useCutout are not passed on; they are handled in this class.
        HashMap<String, String> options = new HashMap<>();
        options.put("url", url);
        options.put("preloadPath", config.preloadPath);
        options.put("showFPS", String.valueOf(config.showFPS));
        options.put("fpsLogTime", String.valueOf(config.fpsLogTime));
        options.put("disableNativeRender", String.valueOf(config.disableNativeRender));
        options.put("loadingTimeout", String.valueOf(config.loadingTimeout));

        // Each initialize call sends a fresh random token.
        player = NativePlayerBridge.create(activity, options, UUID.randomUUID().toString());
        FrameLayout playerLayout = player.getFrameLayout();
        // A player without a layout counts as a failed start, and resetting player keeps later
        // lifecycle and message calls as no-ops.
        if (playerLayout == null) {
            player = null;
            return false;
        }
        if (config.clearCache) {
            // The cache is cleared before any handler is registered and before the layout is
            // attached.
            player.clearGameCache();
        }
        // Replays the handlers that were registered before the player existed.
        for (Map.Entry<String, INativePlayer.INativeInterface> entry : interfaces.entrySet()) {
            player.setRuntimeInterface(entry.getKey(), entry.getValue());
        }
        setWindowMode();
        rootLayout = new FrameLayout(activity);
        rootLayout.addView(playerLayout);
        return true;
    }

    private void setWindowMode() {
        Window window = activity.getWindow();
        if (config.immersiveMode) {
            // Sticky immersive mode hides the status and navigation bars and shows them only
            // briefly after a swipe; the layout flags let content draw underneath them.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        // The display cutout mode exists only from API 28 (P), so older devices skip this block
        // even when useCutout is set.
        if (config.useCutout && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        }
    }

    /**
     * Null until initialize returns true; the caller places the returned layout in its own view
     * hierarchy.
     */
    public FrameLayout getRootFrameLayout() {
        return rootLayout;
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    public void resume() {
        if (player != null) {
            player.resume();
        }
    }

    /**
     * Only marks the game as exiting in the player; the activity is not finished here.
     */
    public void exitGame() {
        if (player != null) {
            player.setGameExiting();
        }
    }

    /**
     * Sends a named message to the game side; it is dropped silently before initialize succeeds.
     */
    public void callExternalInterface(String name, String value) {
        if (player != null) {
            player.callEgretInterface(name, value);
        }
    }
}
