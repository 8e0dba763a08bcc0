/*
 * Robolectric tests for app start and for the launcher screen's version check and hot update. They
 * run against a local UpdateServer whose URLs replace Constants.VERSION_URL and UPDATE_URL. The
 * tests expect a matching server version to be saved before MainActivity starts. They expect a
 * newer version to need storage permission and to bind DownLoadTool with the zip URL, after which
 * the download thread unpacks the zip, saves the version and starts the game. Because this work
 * runs on other threads, the tests spin the main looper with idleUntil until its effect appears.
 */
package org.egret.Diablo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.adjust.sdk.Adjust;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.egret.Diablo.download.Constants;
import org.egret.Diablo.download.DownLoadTool;
import org.egret.runtime.player.AndroidNativePlayer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import updateserver.UpdateServer;

/** The app starts, and the launcher screen checks the version and hot-updates. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created by serve and stopped after each test.
     */
    private UpdateServer server;

    private void serve(String version, byte[] zip) throws Exception {
        server = new UpdateServer(version, zip);
        // These URLs are static, so they keep the value set by the most recent serve call until
        // the next one replaces it.
        Constants.VERSION_URL = server.versionUrl();
        Constants.UPDATE_URL = server.updateUrl();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Maps bindService to a DownLoadTool that Robolectric created, as Android would. */
    private DownLoadTool downLoadTool() {
        DownLoadTool tool = Robolectric.setupService(DownLoadTool.class);
        // Binding DownLoadTool now connects to this tool's Binder, but the download starts only
        // when the test calls onBind itself.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownLoadTool.class), tool.new Binder());
        return tool;
    }

    /** Runs the main looper until done holds (the background work has been acted on) or 10 s pass. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The 10 s cap keeps a broken flow from hanging the run; the assertions that follow then
        // fail instead.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Runs posted main-thread work, such as the runOnUiThread callback from the download
            // thread, and the sleep gives the workers time between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static void setGlEs2(Context context) {
        ConfigurationInfo info = new ConfigurationInfo();
        // 0x20000 stands for GL ES 2.0, the lowest value that checkGlEsVersion accepts.
        info.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
    }

    private void assertGameStarted(LogdingView view) {
        Intent started = shadowOf(view).getNextStartedActivity();
        assertEquals(new ComponentName(app, MainActivity.class), started.getComponent());
        // The launcher passes a name extra to the game screen.
        assertEquals("demo_user", started.getStringExtra("name"));
        assertTrue(view.isFinishing());
    }

    @Test
    public void appStartConfiguresAdjust() {
        // The application's onCreate has already run when a test starts, so instance is set and
        // Adjust already has its config.
        assertSame(GlobalApplication.instance, app);
        assertSame(app, Adjust.config.context);
        assertEquals("YOUR_ADJUST_APP_TOKEN", Adjust.config.appToken);
        // LogdingView must be the launcher entry, so the version check runs before the game.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LogdingView.class.getName(), launcher.getComponent().getClassName());
    }

    /** Also the app's start here: launcher, then the game screen on the engine stand-in. */
    @Test
    public void upToDateVersionStartsTheGame() throws Exception {
        // The server reports the bundled version, so no update is needed and the zip is never
        // requested.
        serve(Constants.Version, new byte[0]);
        // versionHold keeps the server from answering until it is counted down.
        server.versionHold = new CountDownLatch(1);
        LogdingView view = Robolectric.buildActivity(LogdingView.class).setup().get();
        // The screen is up while the server has not answered yet: the check does not block it.
        assertFalse(view.isFinishing());
        // An up-to-date check never asks for permission.
        assertNull(shadowOf(view).getLastRequestedPermission());
        server.versionHold.countDown();
        idleUntil(() -> shadowOf(view).peekNextStartedActivity() != null);
        // The version is stored under the key name in the data preferences.
        assertEquals(Constants.Version, app.getSharedPreferences("data", 0).getString("name", ""));
        // peek keeps the intent, because assertGameStarted consumes it with
        // getNextStartedActivity.
        Intent started = shadowOf(view).peekNextStartedActivity();
        assertGameStarted(view);
        // No download service was requested.
        assertNull(shadowOf(app).getNextStartedService());

        setGlEs2(app);
        // Starting MainActivity with the launcher's own intent checks that the hot-update folder
        // reaches the engine as preloadPath.
        Robolectric.buildActivity(MainActivity.class, started).setup();
        assertEquals(Constants.BLACKTECH_HOT_UPDATE_FILE_PATH, AndroidNativePlayer.current.launchOptions.get("preloadPath"));
    }

    @Test
    public void newVersionDownloadsAndUnpacksTheUpdate() throws Exception {
        // A zip with a single entry, game/main.js, whose unpacked content proves that extraction
        // ran.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("game/main.js"));
            out.write("new game".getBytes());
        }
        serve("9.9", zip.toByteArray());
        // Granting storage permission up front lets the launcher go straight to the download
        // service, without asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        DownLoadTool tool = downLoadTool();
        LogdingView view = Robolectric.buildActivity(LogdingView.class).setup().get();
        // Waits until the launcher has requested the download service.
        idleUntil(() -> shadowOf(app).peekNextStartedService() != null);

        Intent bound = shadowOf(app).getNextStartedService();
        // The zip URL is UPDATE_URL followed by the version and /update.zip, so 9.9 gives
        // updateUrl() + 9.9/update.zip.
        assertEquals(server.updateUrl() + "9.9/update.zip", bound.getStringExtra("zipurl"));
        // Calling onBind directly starts the download thread with the launcher's own intent.
        tool.onBind(bound);
        idleUntil(() -> shadowOf(view).peekNextStartedActivity() != null);

        File unpacked = new File(Constants.BLACKTECH_HOT_UPDATE_FILE_PATH, "game/main.js");
        assertEquals("new game", new String(Files.readAllBytes(unpacked.toPath())));
        // Progress reaches 100 once every byte of a zip with a known length has been read.
        assertEquals(100, ((ProgressBar) view.findViewById(R.id.progressBar2)).getProgress());
        // The label text is built from the byte count of the zip just served.
        assertEquals("Downloading updates:" + zip.size() + "bet/0M", ((TextView) view.findViewById(R.id.textView)).getText().toString());
        // CallBack(0, zip) switches the screen to its extracting message before unpacking starts.
        assertEquals("Extracting files. Please wait!!!", ((TextView) view.findViewById(R.id.textView2)).getText().toString());
        assertEquals("9.9", app.getSharedPreferences("data", 0).getString("name", ""));
        assertGameStarted(view);
    }

    @Test
    public void permissionAnswerStartsOrRefusesTheDownload() throws Exception {
        serve("9.9", new byte[0]);
        downLoadTool();
        LogdingView view = Robolectric.buildActivity(LogdingView.class).setup().get();
        // Without granted storage permission, a newer version leads to a permission request with
        // request code 0.
        idleUntil(() -> shadowOf(view).getLastRequestedPermission() != null);
        assertEquals(0, shadowOf(view).getLastRequestedPermission().requestCode);
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // A denial shows a toast and requests no service.
        view.onRequestPermissionsResult(0, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Please authorize and restart", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // A grant requests the download service with the same zip URL.
        view.onRequestPermissionsResult(0, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("success", ShadowToast.getTextOfLatestToast());
        assertEquals(server.updateUrl() + "9.9/update.zip", shadowOf(app).getNextStartedService().getStringExtra("zipurl"));
    }
}
