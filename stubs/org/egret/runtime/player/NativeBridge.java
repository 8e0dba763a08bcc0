/*
 * Stand-in for the game engine's runtime bridge, whose static methods NativePlayerBridge calls by
 * reflection. It keeps what it is sent, for a run to read.
 */
package org.egret.runtime.player;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class NativeBridge {
    public static final List<String> sent = new ArrayList<>();
    public static final List<String> interfaceNames = new ArrayList<>();
    public static final List<String> calls = new ArrayList<>();

    public static void disableLoadLibs() {
        // no native libraries in the stand-in
    }

    public static void sendData(String name, String data, Context context) {
        sent.add(name + data);
    }

    public static void setExternalInterfaceNames(String names) {
        interfaceNames.add(names);
    }

    public static void onExternalInterfaceCalled(String data, String requestId) {
        calls.add(data + ":" + requestId);
    }
}
