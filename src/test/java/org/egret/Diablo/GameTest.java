/*
 * Robolectric tests that build MainActivity on AndroidNativePlayer and drive it through
 * player.callNative the way the game's script would. Each test then checks what reached the
 * clipboard, browser, analytics and Facebook login, and which replies came back through sentToJs.
 * Each test calls startGame first, which makes the device report GL ES 2 so the activity passes
 * its check, and then captures the player from AndroidNativePlayer.current. Assertions read the
 * last recorded entry, because lists such as Adjust.trackedTokens are static and still hold
 * entries from earlier tests.
 */
package org.egret.Diablo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.adjust.sdk.Adjust;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.List;

import org.egret.runtime.player.AndroidNativePlayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The game screen on the engine stand-in, called as the game's JS would. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The player that MainActivity created, read from AndroidNativePlayer.current once setup has
     * finished.
     */
    private AndroidNativePlayer player;

    private void startGame() {
        controller = Robolectric.buildActivity(MainActivity.class);
        // GL ES 2 has to be reported before setup, because the activity checks it during creation;
        // gameStopsWithoutGlEs2OrRuntime shows what happens when it is missing.
        LauncherTest.setGlEs2(controller.get());
        activity = controller.setup().get();
        player = AndroidNativePlayer.current;
    }

    /**
     * The latest message sent to the script side; it throws if nothing has been sent yet.
     */
    private String lastToJs() {
        return player.sentToJs.get(player.sentToJs.size() - 1);
    }

    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    @Test
    public void gameStartsOnTheEngine() {
        startGame();
        View mask = activity.findViewById(R.id.maskImage);
        assertNotNull(((android.widget.ImageView) mask).getDrawable());
        ViewGroup gameLayout = activity.findViewById(R.id.gameLayout);
        // The player's layout sits inside the launcher's root layout, which in turn sits inside
        // gameLayout, so the test walks up two parents.
        assertSame(gameLayout, player.getFrameLayout().getParent().getParent());
        assertTrue(player.interfaces.keySet().containsAll(List.of("sendToNative", "FBLogin", "Share", "Loading80%")));
        // cacheCleaned shows that MainActivity turned on config.clearCache.
        assertTrue(player.cacheCleaned);
        assertTrue(player.launchOptions.get("url").endsWith("channel=test"));
        String openApp = last(FirebaseAnalytics.getInstance(activity).events);
        assertTrue(openApp, openApp.startsWith("OpenApp ") && openApp.contains("channel=test"));
        // Opening the game also tracks an Adjust event and sets channel as a session callback
        // parameter.
        assertEquals("nmn222", last(Adjust.trackedTokens));
        assertEquals("test", Adjust.sessionCallbackParameters.get("channel"));
    }

    @Test
    public void gameStopsWithoutGlEs2OrRuntime() {
        // Cleared first, so the null checks below prove this test created no player, rather than
        // one left over from an earlier test.
        AndroidNativePlayer.current = null;
        // Without setGlEs2, the device configuration fails the GL ES 2.0 check.
        Activity noGl = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("This device does not support OpenGL ES 2.0.", ShadowToast.getTextOfLatestToast());
        // The activity stops before inflating its game layout.
        assertNull(noGl.findViewById(R.id.gameLayout));
        assertNull(AndroidNativePlayer.current);

        controller = Robolectric.buildActivity(MainActivity.class);
        LauncherTest.setGlEs2(controller.get());
        // A directory at the temporary jar path makes runtime extraction fail, which is how this
        // case reaches the initialize-failed toast.
        new File(controller.get().getFilesDir(), "runtime-dex.jar_temp/busy").mkdirs();
        controller.setup();
        assertEquals("Initialize native failed.", ShadowToast.getTextOfLatestToast());
        assertNull(AndroidNativePlayer.current);
    }

    @Test
    public void sendToNativeCallsReachTheDevice() {
        startGame();
        // setClipboardData stores the content on the clipboard and replies with res 1 under the
        // formToNative prefix.
        player.callNative("sendToNative", "{\"type\":\"setClipboardData\",\"message\":{\"content\":\"code-42\"}}");
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code-42", cm.getPrimaryClip().getItemAt(0).getText().toString());
        // The reply lists its keys as message and then type, and the expected string pins that
        // order.
        assertEquals("formToNative:{\"message\":{\"res\":1},\"type\":\"setClipboardData\"}", lastToJs());

        player.callNative("sendToNative", "{\"type\":\"getClipboardData\",\"message\":{}}");
        // getClipboardData returns what the previous call stored, along with res 1.
        assertEquals("formToNative:{\"message\":{\"content\":\"code-42\",\"res\":1},\"type\":\"getClipboardData\"}", lastToJs());

        player.callNative("sendToNative", "{\"type\":\"openBrowser\",\"message\":{\"url\":\"https://example.org/\"}}");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/", browser.getDataString());

        // Comparing counts before and after shows that neither bad JSON nor gameSuccess sends a
        // reply.
        int sent = player.sentToJs.size();
        player.callNative("sendToNative", "not json");
        player.callNative("sendToNative", "{\"type\":\"gameSuccess\",\"message\":{}}");
        assertEquals(sent, player.sentToJs.size());
        // gameSuccess removes the mask image from the view tree.
        assertNull(activity.findViewById(R.id.maskImage));
    }

    @Test
    public void analyticsEventReachesFirebaseAndAdjust() {
        startGame();
        // sendToEventCreateRole logs a CreateRole event to Firebase and tracks an Adjust event
        // token.
        player.callNative("sendToEventCreateRole", "");
        assertTrue(last(FirebaseAnalytics.getInstance(activity).events).startsWith("CreateRole "));
        assertEquals("iqbdtv", last(Adjust.trackedTokens));
    }

    @Test
    public void facebookLoginSendsTheUserIdToJs() {
        startGame();
        // A token that never expires (Long.MAX_VALUE) makes FBLogin reply at once with fb plus the
        // user id, without opening the login screen.
        AccessToken.setCurrentAccessToken(new AccessToken("42", Long.MAX_VALUE));
        player.callNative("FBLogin", "");
        assertEquals("fbLogin:fb42", lastToJs());

        // With no current token, FBLogin starts the login activity for a result instead.
        AccessToken.setCurrentAccessToken(null);
        player.callNative("FBLogin", "");
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginManager.LOGIN_ACTION, login.getAction());
        int sent = player.sentToJs.size();
        // A cancelled result sends nothing to the script side.
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertEquals(sent, player.sentToJs.size());

        // The user id from the OK result's data is the one reported to the script.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("user_id", "7"));
        assertEquals("fbLogin:fb7", lastToJs());
    }

    @Test
    public void shareWithoutFacebookShowsAToast() {
        startGame();
        // No Facebook app is installed under Robolectric, so sharing shows a toast instead.
        player.callNative("Share", "");
        assertEquals("Facebook is not installed!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lifecycleReachesTheEngine() {
        startGame();
        // Activity pause and resume reach the player's paused flag.
        controller.pause();
        assertTrue(player.paused);
        controller.resume();
        assertFalse(player.paused);
        // The back key marks the game as exiting in the player.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(player.exiting);
    }
}
