/*
 * Hosts an Egret native game runtime inside this activity and bridges it to Android services.
 * onCreate configures the engine, registers the Facebook login callback and all JS-to-native
 * interfaces, then loads the game page. Through those named interfaces, game script can request
 * clipboard access, open a browser, log analytics events, and use Facebook login and sharing.
 * Results go back to script through callExternalInterface, either wrapped by backToJs under
 * "formToNative" or sent directly as "fbLogin". Lifecycle callbacks forward pause, resume and
 * back-key events to the engine, and onActivityResult passes results to the CallbackManager that
 * the login and share callbacks are registered on.
 */
package org.egret.Diablo;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;

import org.egret.Diablo.download.Constants;
import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private final String TAG = "MainActivity";
    /**
     * Fetched lazily by getClipboardData and reassigned by copyContentToClipboard, so both paths
     * share one clipboard reference.
     */
    private ClipboardManager cm;
    private EgretNativeAndroid nativeAndroid;
    /**
     * Created in fbLoginCallbake and used by onActivityResult and doShare, so fbLoginCallbake must
     * run before either of them.
     */
    private CallbackManager callbackManager;
    CallbackManager _fbCallback;
    ShareDialog _fbShareDialog;
    /**
     * Assigned only when engine initialization succeeds in onCreate.
     */
    ShareDialog shareDialog;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Mask view laid over the game frame; the "gameSuccess" message detaches it once the game
     * reports it has finished loading.
     */
    private ImageView imageView;
    /**
     * Appended to the page URL query and added as "channel" to every analytics bundle, so the
     * server and the event stream see the same channel.
     */
    private String channelName = "test";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        nativeAndroid = new EgretNativeAndroid(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Must be set before initialize, because the engine reads its config when it loads the
        // page.
        nativeAndroid.config.preloadPath = Constants.BLACKTECH_HOT_UPDATE_FILE_PATH;
        Log.d(TAG, "onCreate: " + Constants.BLACKTECH_HOT_UPDATE_FILE_PATH);

        // When this check fails, onCreate returns at once: no content view is set, no callbacks or
        // interfaces are registered, and the page is never loaded.
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }

        nativeAndroid.config.showFPS = false;
        nativeAndroid.config.fpsLogTime = 30;
        nativeAndroid.config.disableNativeRender = true;
        nativeAndroid.config.clearCache = true;
        nativeAndroid.config.loadingTimeout = 0;

        nativeAndroid.config.immersiveMode = true;
        nativeAndroid.config.useCutout = true;

        // Runs before the interfaces are registered and the page is loaded, so callbackManager
        // already exists when script first sends "FBLogin" or "Share".
        fbLoginCallbake();
        //所有的自定义接口
        setExternalInterfaces();

        // With channelName "test", the query string ends in channel=test.
        String pageUrl = "https://api.gameserver.example/serverlist/redirectUrl.php?channel=" + channelName;
        Log.e(TAG, "Http====: " + pageUrl);


        // On failure, only a toast is shown; the layout is never inflated and shareDialog stays
        // unassigned.
        if (!nativeAndroid.initialize(pageUrl)) {
            // Engine loading Failure.

            Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
        } else {
            //初始化分享
            shareDialog = new ShareDialog(this);
            //打开app
            Bundle bundle = new Bundle();
            // Each event bundle carries a fixed marker value plus the channel, a pattern the
            // interface callbacks below repeat.
            bundle.putString("openApp", "openApp");
            bundle.putString("channel", channelName);
            mFirebaseAnalytics.logEvent("OpenApp", bundle);

            // adjust
            ADjustSdk.ChannelName(channelName);
            ADjustSdk.openAppEvent();

            // The engine's root layout is placed inside gameLayout, and maskImage from the same
            // layout covers it until "gameSuccess" arrives.
            setContentView(R.layout.shanping);

            FrameLayout gameFrameLayout = findViewById(R.id.gameLayout);
            gameFrameLayout.addView(nativeAndroid.getRootFrameLayout());

            imageView = findViewById(R.id.maskImage);
        }

        initFBShare();

    }

    private void initFBShare() {
    }

    @Override
    protected void onPause() {
        super.onPause();

        nativeAndroid.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        nativeAndroid.resume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            nativeAndroid.exitGame();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each registration binds a name that game script calls; the callback receives the string that
     * script passed in.
     */
    private void setExternalInterfaces() {
        // 添加自定义接口
        this.nativeAndroid.setExternalInterface("sendToNative", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Log.w(TAG, "mess came from JS:  " + message);
                try {
                    // Expects a message such as {"type":"openBrowser","message":{"url":"..."}}. A
                    // missing key or malformed JSON throws JSONException, which the outer catch
                    // only prints, so no reply reaches script.
                    JSONObject jsonObj = new JSONObject(message);
                    String type = jsonObj.getString("type");
                    JSONObject messageObj = jsonObj.getJSONObject("message");
                    // Types are matched exactly, and any type not listed here is ignored without a
                    // reply.
                    if (type.equals("setClipboardData")) {
                        String content = messageObj.getString("content");
                        copyContentToClipboard(content, MainActivity.this);

                        try {
                            JSONObject resultObj = new JSONObject();
                            // res 1 tells script that the copy request was handled.
                            resultObj.put("res", 1);
                            backToJs("setClipboardData", resultObj);
                        } catch (JSONException e) {
                            Log.w(TAG, "exception reading diskstats cache file", e);
                        }

                    } else if (type.equals("toast")) {
                        // nothing to do for toast

                    } else if (type.equals("openBrowser")) {
                        // Reads message.url and starts a VIEW intent in the BROWSABLE category;
                        // clearing the component and selector means the system chooses the
                        // handling app from the URI alone.
                        String url = messageObj.getString("url");
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);

                    } else if (type.equals("getClipboardData")) {
                        // Created only on first use, or left as set by an earlier
                        // copyContentToClipboard.
                        if (cm == null) {
                            cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        }
                        ClipData clip = cm.getPrimaryClip();
                        String clipText = "";
                        // clipText stays empty when there is no clip, the clip has no items, or
                        // the first item has no text. The reply still carries "content" with res
                        // 1, so script cannot tell an empty clipboard from a non-text one.
                        if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null) {
                            clipText = clip.getItemAt(0).getText().toString();
                        }
                        try {
                            JSONObject resultObj = new JSONObject();
                            resultObj.put("content", clipText);
                            resultObj.put("res", 1);
                            backToJs("getClipboardData", resultObj);
                        } catch (JSONException e) {
                            Log.w(TAG, "exception reading diskstats cache file", e);
                        }
                    } else if (type.equals("gameSuccess")) {
                        //加载完成
                        ((ViewGroup) imageView.getParent()).removeView(imageView);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        // 注册账号
        this.nativeAndroid.setExternalInterface("sendToEventZC", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // These event callbacks ignore the message argument; each one logs a Firebase
                // event and then makes the matching ADjustSdk call.
                Bundle bundle = new Bundle();
                bundle.putString("register", "register");
                bundle.putString("channel", channelName);
                mFirebaseAnalytics.logEvent("register", bundle);

                ADjustSdk.zhuCeZhangHao();
            }
        });
        // 创角
        this.nativeAndroid.setExternalInterface("sendToEventCreateRole", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Bundle bundle = new Bundle();
                bundle.putString("CreateRole", "sendToEventCreateRole");
                bundle.putString("channel", channelName);
                mFirebaseAnalytics.logEvent("CreateRole", bundle);
                ADjustSdk.createUser();
            }
        });
        // 1.LoadingStart
        this.nativeAndroid.setExternalInterface("sendToEventLoadingStart", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Bundle bundle = new Bundle();
                bundle.putString("LoadingStart", "LoadingStart");
                bundle.putString("channel", channelName);
                mFirebaseAnalytics.logEvent("LoadingStart", bundle);
                ADjustSdk.LoadingStart();
            }
        });
        // 3.LoadingEnd
        this.nativeAndroid.setExternalInterface("sendToEventLoadingEnd", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Bundle bundle = new Bundle();
                bundle.putString("LoadingEnd", "LoadingEnd");
                bundle.putString("channel", channelName);
                mFirebaseAnalytics.logEvent("LoadingEnd", bundle);
                ADjustSdk.LoadingEnd();
            }
        });
        // 2.LoginSuccess
        this.nativeAndroid.setExternalInterface("sendToEventLoginSuccess", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Bundle bundle = new Bundle();
                bundle.putString("LoginSuccess", "LoginSuccess");
                bundle.putString("channel", channelName);
                mFirebaseAnalytics.logEvent("LoginSuccess", bundle);
                ADjustSdk.LoginSuccess();
            }
        });
        // 进度30%
        this.nativeAndroid.setExternalInterface("Loading30%", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // The interface names include "%", but the logged event names leave it out, e.g.
                // "Loading30%" logs "Loading30".
                Bundle bundle = new Bundle();
                bundle.putString("Loading30", "Loading30");
                bundle.putString("channel", channelName);
                mFirebaseAnalytics.logEvent("Loading30", bundle);
                ADjustSdk.Loading30();
            }
        });
        // 进度60%
        this.nativeAndroid.setExternalInterface("Loading60%", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Bundle bundle = new Bundle();
                bundle.putString("Loading60", "Loading60");
                bundle.putString("channel", channelName);
                mFirebaseAnalytics.logEvent("Loading60", bundle);
                ADjustSdk.Loading60();
            }
        });
        // 进度80%
        this.nativeAndroid.setExternalInterface("Loading80%", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                Bundle bundle = new Bundle();
                bundle.putString("Loading80", "Loading80");
                bundle.putString("channel", channelName);
                mFirebaseAnalytics.logEvent("Loading80", bundle);
                ADjustSdk.Loading80();
            }
        });
        //fb分享
        this.nativeAndroid.setExternalInterface("Share", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                doShare();
            }
        });
        //fb登录
        this.nativeAndroid.setExternalInterface("FBLogin", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {

                // A current, unexpired token skips the login dialog and replies at once. Otherwise
                // login starts, and its result reaches onSuccess in fbLoginCallbake, which sends
                // the same "fbLogin" reply.
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
                Log.e(TAG, "callback: " + isLoggedIn);

                if (!isLoggedIn) {
                    LoginManager.getInstance().logInWithReadPermissions(MainActivity.this, Arrays.asList("public_profile", "publish_actions"));

                } else {
                    // The reply is "fb" followed by the user id, so id 123 is sent as "fb123".
                    nativeAndroid.callExternalInterface("fbLogin", "fb" + accessToken.getUserId());

                    Log.e(TAG, "callback: " + accessToken.getUserId());

                }
            }
        });
    }

    /**
     * Wraps the reply as an object with "message" and "type" and sends it to "formToNative". For
     * example, reading "abc" from the clipboard sends message {"content":"abc","res":1} with type
     * "getClipboardData".
     */
    private void backToJs(String type, JSONObject message) {
        Log.w(TAG, "mess came to JS: " + type + message.toString());
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("message", message);
            jsonObj.put("type", type);
            nativeAndroid.callExternalInterface("formToNative", jsonObj.toString());
        } catch (JSONException e) {
            Log.w(TAG, "exception reading diskstats cache file", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Uses the clipboard service of the given context and replaces the primary clip with plain
     * text labelled "Label".
     */
    public void copyContentToClipboard(String contentStr, Context context) {
        // 获得系统剪贴板
        cm = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
        // 将文本内容放到系统剪贴板里。
        ClipData clipData = ClipData.newPlainText("Label", contentStr);
        cm.setPrimaryClip(clipData);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // CallbackManager routes the activity result to the registered Facebook login or share
        // callback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);


    }

    /**
     * Registers on the LoginManager singleton; onCancel and onError only log, so script receives
     * nothing in those cases.
     */
    public void fbLoginCallbake() {
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {

                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.e(TAG, "成功" + loginResult);

                        // The login result's token supplies the user id, and the reply uses the
                        // same "fb" + id format as an already logged-in FBLogin call.
                        nativeAndroid.callExternalInterface("fbLogin", "fb" + loginResult.getAccessToken().getUserId());

                    }

                    @Override
                    public void onCancel() {
                        Log.e(TAG, "登录取消");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Log.e(TAG, "登录错误" + e);

                    }
                });
    }

    public void doShare() {

        // A share callback is registered on each doShare call, before the dialog opens, so the
        // share result is routed through callbackManager in onActivityResult.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, "onError111: " + error);
                // This toast is the only user-facing response to a share error; a successful or
                // cancelled share does nothing.
                Toast.makeText(MainActivity.this, "Facebook is not installed!", Toast.LENGTH_LONG).show();
            }
        });
        // The shared content is just a link to the app's store page, with no other fields set.
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=org.egret.Diablo"))
                .build();
        shareDialog.show(content);
    }
}
