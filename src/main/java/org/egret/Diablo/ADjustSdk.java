/*
 * Reports app milestones such as opening, sign-up, character creation, login and loading stages to
 * the Adjust SDK through static helpers. initSdk builds a production config and hands it to
 * Adjust.onCreate. Each tracking method logs a line and sends one AdjustEvent under a fixed token.
 * ChannelName tags later activity with a channel value.
 */
package org.egret.Diablo;

import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;

public class ADjustSdk {
    private static final String TAG = "ContentValues";

    public static void initSdk()
    {
        String appToken = "YOUR_ADJUST_APP_TOKEN";
        String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
        // The config takes its context from GlobalApplication.instance, so that field must already
        // be set when initSdk runs.
        AdjustConfig config = new AdjustConfig(GlobalApplication.instance, appToken, environment);
        Adjust.onCreate(config);
    }

    //打开app事件
    public static void openAppEvent()
    {
        Log.e(TAG, "openAppEvent: "+"openAppEvent" );
        // Each token string is matched to an event defined on the Adjust side; changing it reports
        // the call as a different event.
        AdjustEvent adjustEvent = new AdjustEvent("nmn222");
        Adjust.trackEvent(adjustEvent);
    }

    //注册账号
    public static void zhuCeZhangHao()
    {
        Log.e(TAG, "openAppEvent: "+"zhuCeZhangHao" );
        AdjustEvent adjustEvent = new AdjustEvent("is3awf");
        Adjust.trackEvent(adjustEvent);
    }

    //创建角色
    public static void createUser()
    {
        Log.e(TAG, "openAppEvent: "+" createUser" );
        AdjustEvent adjustEvent = new AdjustEvent("iqbdtv");
        Adjust.trackEvent(adjustEvent);
    }

    //登录成功
    public static void LoginSuccess()
    {
        Log.e(TAG, "openAppEvent: "+" LoginSuccess" );
        AdjustEvent adjustEvent = new AdjustEvent("td6yz8");
        Adjust.trackEvent(adjustEvent);
    }

    public static void LoadingStart()
    {
        Log.e(TAG, "openAppEvent: "+" LoadingStart" );
        AdjustEvent adjustEvent = new AdjustEvent("kpfvyf");
        Adjust.trackEvent(adjustEvent);
    }

    public static void LoadingEnd()
    {
        Log.e(TAG, "openAppEvent: "+" LoadingEnd" );
        AdjustEvent adjustEvent = new AdjustEvent("gt142w");
        Adjust.trackEvent(adjustEvent);
    }

    public static void Loading30()
    {
        Log.e(TAG, "openAppEvent: "+" LoadingEnd" );
        AdjustEvent adjustEvent = new AdjustEvent("9hwppg");
        Adjust.trackEvent(adjustEvent);
    }

    public static void Loading60()
    {
        Log.e(TAG, "openAppEvent: "+" LoadingEnd" );
        AdjustEvent adjustEvent = new AdjustEvent("625iv1");
        Adjust.trackEvent(adjustEvent);
    }

    public static void Loading80()
    {
        Log.e(TAG, "openAppEvent: "+" LoadingEnd" );
        AdjustEvent adjustEvent = new AdjustEvent("xr9krt");
        Adjust.trackEvent(adjustEvent);
    }



    public static void ChannelName(String channel)
    {
        // Session callback parameters are added by the SDK to the sessions and events tracked
        // after this call, so the channel should be set before the events it should label.
        Adjust.addSessionCallbackParameter("channel", channel);
    }
}
