/*
 * Stand-in for the game engine's runtime player, which RuntimeLoader loads by name and
 * NativePlayerBridge calls by reflection. It renders nothing and runs no game: it keeps what it is
 * given so that a run can call a registered interface as the game's JS would (callNative) and read
 * what the app sent back (sentToJs).
 */
package org.egret.runtime.player;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.egret.runtime.launcherInterface.INativePlayer;

public class AndroidNativePlayer {
    public static AndroidNativePlayer current = null;
    public HashMap<String, String> launchOptions;
    public final HashMap<String, INativePlayer.INativeInterface> interfaces = new HashMap<>();
    public final List<String> sentToJs = new ArrayList<>();
    public boolean cacheCleaned = false;
    public boolean paused = false;
    public boolean exiting = false;
    private FrameLayout frameLayout;

    public void initAndSetCurrent(Activity activity, HashMap<String, String> options) {
        launchOptions = options;
        frameLayout = new FrameLayout(activity);
        current = this;
    }

    public void cleanGameCache() {
        cacheCleaned = true;
    }

    public void setRuntimeInterface(String name, INativePlayer.INativeInterface handler) {
        interfaces.put(name, handler);
    }

    /** What the game's JS does to call a native interface. */
    public void callNative(String name, String message) {
        interfaces.get(name).callback(message);
    }

    public void callEgretInterface(String name, String value) {
        sentToJs.add(name + ":" + value);
    }

    public void setGameExiting(boolean exiting) {
        this.exiting = exiting;
    }

    public FrameLayout getFrameLayout() {
        return frameLayout;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public String[] getRuntimeVersions() {
        return new String[]{"1", "2", "3"};
    }
}
