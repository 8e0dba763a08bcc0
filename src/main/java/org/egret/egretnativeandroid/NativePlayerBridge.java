/*
 * Wraps a player class and a bridge class, both obtained from RuntimeLoader, and drives them
 * entirely through reflection. Construction, normally through create, instantiates the player and
 * initializes it with the activity and launch options. It then sends a token and version string
 * through the bridge and registers a callback that forwards runtime calls to the bridge. Each
 * later public method looks up a player method by name and invokes it on the stored instance,
 * printing and swallowing failures. If the player class failed to load, those methods return at
 * once or return a default value.
 */
package org.egret.egretnativeandroid;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.FrameLayout;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONArray;
import org.json.JSONException;

public class NativePlayerBridge {
    /**
     * Null when loading failed; every public method checks it first, so such a bridge does
     * nothing.
     */
    private final Class<?> playerClass;
    private final String tag = "NativePlayer";
    /**
     * Its static methods are invoked with a null receiver; when it is null, all bridge calls are
     * skipped.
     */
    private Class<?> bridgeClass = null;
    /**
     * Reset to null if any initialization step throws, after which reflective player calls throw
     * and land in their catch blocks.
     */
    private Object playerInstance = null;

    public NativePlayerBridge(Activity activity, HashMap<String, String> launchOptions, String requestID) {

        playerClass = RuntimeLoader.loadPlayerClass(activity);
        bridgeClass = RuntimeLoader.loadBridgeClass(activity);

        if (playerClass == null) {
            Log.e(tag, "load AndroidNativePlayer failed.");
            return;
        }

        try {
            playerInstance = playerClass.newInstance();
            Method method = playerClass.getMethod("initAndSetCurrent", Activity.class, HashMap.class);
            method.invoke(playerInstance, activity, launchOptions);

            disableLoadLibs();

            // Builds the version from elements 0 and 2, skipping 1: for {"5","1","3"} it gives
            // "5.3"; the fallback {"0","1"} gives "0".
            final String[] versions = getRuntimeVersions();
            String versionStr = "";
            if (versions.length > 0){
                versionStr = versions[0];
            }
            if (versions.length > 2) {
                versionStr += "." + versions[2];
            }

            // The second argument is a JSON fragment that begins with a comma, for example
            // ,"token":"abc","runtimeVersion":"5.3", with requestID and the version inserted as
            // they are.
            sendData("Native", ",\"token\":\"" + requestID + "\",\"runtimeVersion\":\"" + versionStr + "\"", activity);

            // Registration goes through setRuntimeInterface, which also reports the chosen
            // interface name to the bridge.
            registerExternalInterface();

        } catch(Exception e) {
            playerInstance = null;
            Log.e(tag, "init AndroidNativePlayer failed.");
            e.printStackTrace();
        }

    }

    /**
     * Runs only on Android P (API 28) and later. It first makes a private PackageParser$Package
     * constructor accessible, then sets the current ActivityThread's mHiddenApiWarningShown flag
     * to true, so the platform treats the hidden-API warning as already shown. Each failure is
     * ignored, so nothing happens where these members are absent.
     */
    private static void disableHiddenApiWarning(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                Class<?> packageClass = Class.forName("android.content.pm.PackageParser$Package");
                Constructor declaredConstructor = packageClass.getDeclaredConstructor(String.class);
                declaredConstructor.setAccessible(true);
            } catch (Exception e) {
            }

            try {
                Class<?> aClass = Class.forName("android.app.ActivityThread");
                Method declaredMethod = aClass.getDeclaredMethod("currentActivityThread");
                // 取消访问检查
                declaredMethod.setAccessible(true);
                // 获得 aClass 类的实例化对象
                Object activityThread = declaredMethod.invoke(null);
                // 获得 aClass 中的 mHiddenApiWarningShown 属性
                final Field mHiddenApiWarningShown = aClass.getDeclaredField("mHiddenApiWarningShown");
                // 取消访问检查
                mHiddenApiWarningShown.setAccessible(true);
                // 更改声明为 mHiddenApiWarningShown 属性值
                mHiddenApiWarningShown.setBoolean(activityThread, true);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns null for an empty requestID without loading anything, while a null requestID throws
     * at the length check. Warning suppression runs before construction, which is where the
     * reflective access happens.
     */
    public static NativePlayerBridge create(Activity activity, HashMap<String, String> launchOptions, String requestID){
        if (requestID.length() == 0) {
            return null;
        }
        disableHiddenApiWarning();
        return new NativePlayerBridge(activity,launchOptions,requestID);
    }

    public void clearGameCache(){
        if(playerClass == null)
            return;
        try{
            Method method=playerClass.getMethod("cleanGameCache");
            method.invoke(playerInstance);
        }catch(Exception e){
            Log.e(tag, "clean game cache failed.");
            e.printStackTrace();
            return;
        }
    }

    /**
     * The name is reported to the bridge only if the player call succeeded, because the catch
     * returns early.
     */
    public void setRuntimeInterface(String name, INativePlayer.INativeInterface handler) {
        if(playerClass == null)
            return;
        try{
            Method method=playerClass.getMethod("setRuntimeInterface", String.class, INativePlayer.INativeInterface.class);
            method.invoke(playerInstance, name, handler);
        }catch(Exception e){
            e.printStackTrace();
            return;
        }
        setExternalInterfaceNames(name);
    }

    /**
     * Any result of the player call is discarded.
     */
    public void callEgretInterface(String functionName, String param) {
        if(playerClass == null)
            return;
        try{
            Method method=playerClass.getMethod("callEgretInterface", String.class, String.class);
            method.invoke(playerInstance, functionName, param);
            return;
        }catch(Exception e){
            e.printStackTrace();
            return;
        }
    }

    /**
     * Always passes true, so this class cannot clear the exiting flag.
     */
    public void setGameExiting(){
        if(playerClass == null)
            return;
        try{
            Method method=playerClass.getMethod("setGameExiting", boolean.class);
            method.invoke(playerInstance, true);
        }catch(Exception e){
            e.printStackTrace();
            return;

        }
    }

    /**
     * Returns null when the player class is missing or the lookup or invocation fails, since r is
     * still null in those cases.
     */
    public FrameLayout getFrameLayout() {
        if(playerClass == null)
            return null;
        Object r=null;
        try{
            Method method=playerClass.getMethod("getFrameLayout");
            r=method.invoke(playerInstance);
            return (FrameLayout) r;
        }catch(Exception e){
            e.printStackTrace();
            return (FrameLayout) r;
        }
    }

    /**
     * Forwards to the player's pause method; failures are printed and ignored, as in resume.
     */
    public void pause(){
        if(playerClass == null)
            return;
        try{
            Method method=playerClass.getMethod("pause");
            method.invoke(playerInstance);
        }catch(Exception e){
            e.printStackTrace();
            return;
        }
    }

    public void resume(){
        if(playerClass == null)
            return;
        try{
            Method method=playerClass.getMethod("resume");
            method.invoke(playerInstance);
        }catch(Exception e){
            e.printStackTrace();
            return;
        }
    }

    /**
     * Falls back to {"0","1"} when the player is unavailable or the call fails; the constructor
     * reads indices 0 and 2 of the result.
     */
    public String[] getRuntimeVersions() {
        if(playerClass == null)
            return new String[]{"0", "1"};
        try{
            Method method=playerClass.getMethod("getRuntimeVersions");
            return (String[]) method.invoke(playerInstance);
        }catch(Exception e){
            e.printStackTrace();
            return new String[]{"0", "1"};
        }
    }

    /**
     * Unlike the player calls, failures in these bridge helpers are dropped silently, without a
     * log or a stack trace.
     */
    private void disableLoadLibs() {
        if(bridgeClass == null)
            return;
        try{
            Method method=bridgeClass.getMethod("disableLoadLibs");
            method.invoke(null);
        }catch(Exception e){
            return;
        }
    }

    /**
     * The constructor passes "Native" as pname and the JSON fragment as ver.
     */
    private void sendData(String pname, String ver, android.content.Context context) {
        if(bridgeClass == null)
            return;
        try{
            Method method=bridgeClass.getMethod("sendData", String.class, String.class, android.content.Context.class);
            method.invoke(null, pname, ver, context);
        }catch(Exception e){
            return;
        }
    }

    private void setExternalInterfaceNames(String names) {
        if(bridgeClass == null)
            return;
        try{
            final Method method=bridgeClass.getMethod("setExternalInterfaceNames", String.class);
            method.invoke(null, names);
        }catch(Exception e){
            return;
        }
    }

    /**
     * Tries the two-argument bridge callback first, under one interface name. Only a
     * NoSuchMethodException for it leads to the one-argument variant, under a different name. If
     * neither method exists, nothing is registered.
     */
    private void registerExternalInterface() {
        if(bridgeClass == null)
            return;
        try{
            final Method method=bridgeClass.getMethod("onExternalInterfaceCalled", String.class, String.class);
            setRuntimeInterface("@interfaceCounter2",new INativePlayer.INativeInterface(){
                @Override
                public void callback(String message) {
                    try {
                        // The message is read as a JSON array [data, requestId]; missing elements
                        // become empty strings through optString, and a message that is not a JSON
                        // array is dropped.
                        final JSONArray array = new JSONArray(message);
                        String data = array.optString(0);
                        String requestId = array.optString(1);

                        // Data containing "@" is not forwarded to the bridge.
                        if(data.contains("@")){
                            return;
                        }

                        try {
                            method.invoke(null, data, requestId);
                        } catch (Exception e) {
                        }

                    } catch ( JSONException e) {
                    }
                }
            });
            // Returning here keeps the one-argument fallback from also registering.
            return;
        } catch(NoSuchMethodException e){
        }
        // fall back to the single-argument variant
        try{
            final Method method=bridgeClass.getMethod("onExternalInterfaceCalled", String.class);
            setRuntimeInterface("@interfaceCounter",new INativePlayer.INativeInterface(){
                @Override
                public void callback(String message) {
                    // Applies the same "@" filter to the raw message, since this path does no JSON
                    // parsing.
                    if(message.contains("@")){
                        return;
                    }
                    try {
                        method.invoke(null, message);
                    }catch (Exception e){

                    }
                }
            });
        }catch (NoSuchMethodException e) {
        }
    }
}
