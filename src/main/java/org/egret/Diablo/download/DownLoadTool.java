/*
 * Binding starts a worker thread that streams the update zip into the cache folder and reports
 * progress to the listener. It then unpacks the zip into the hot-update folder, deletes it, and
 * calls seveVersion on the launcher screen's UI thread. onBind returns its Binder at once, while
 * the download is still running. The listener, set through that Binder's service, only receives
 * events that occur after setUpdateProgressListner is called; events before that are skipped.
 */
package org.egret.Diablo.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.egret.Diablo.LogdingView;

/**
 * 绑定后在子线程下载 zipurl 指向的更新包，解压到 Constants.BLACKTECH_HOT_UPDATE_FILE_PATH，
 * 然后在主线程调用 LogdingView.instance.seveVersion()。
 */
public class DownLoadTool extends Service {
    private static final String TAG = "DownLoadTool";
    /**
     * Set by setUpdateProgressListner and checked for null before each callback, so events fired
     * while it is unset are dropped.
     */
    private CallBackListener listener;

    /**
     * Hands a bound client this service instance so it can register the listener.
     */
    public class Binder extends android.os.Binder {
        public DownLoadTool getService() {
            return DownLoadTool.this;
        }
    }

    public void setUpdateProgressListner(CallBackListener listener) {
        this.listener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The address of the update package comes from the zipurl extra of the binding intent.
        final String url = intent.getStringExtra("zipurl");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File zip = download(url);
                    if (listener != null) {
                        // Fired after the whole zip is on disk and before extraction starts.
                        listener.CallBack(0, zip);
                    }
                    unzip(zip, new File(Constants.BLACKTECH_HOT_UPDATE_FILE_PATH));
                    // The zip is removed only after unpacking succeeds; an IOException skips this
                    // and seveVersion as well.
                    zip.delete();
                    final LogdingView view = LogdingView.instance;
                    // The hop to the UI thread is needed because this code runs on the worker
                    // thread, not the main thread.
                    view.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            view.seveVersion();
                        }
                    });
                } catch (IOException e) {
                    // Any IOException ends the update with this log line alone; the listener gets
                    // no failure callback.
                    Log.e(TAG, "update failed: " + url, e);
                }
            }
        }).start();
        // Returns without waiting for the worker thread.
        return new Binder();
    }

    private File download(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        // The cache file name is fixed, so each download overwrites the previous one.
        File zip = new File(getCacheDir(), "update.zip");
        try (Response response = new OkHttpClient().newCall(request).execute();
             OutputStream out = new FileOutputStream(zip)) {
            // A non-2xx status aborts before the body is read, but the FileOutputStream has
            // already created an empty file.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            // contentLength is -1 when the server sends no length, and the percentage below then
            // stays at 0.
            long max = response.body().contentLength();
            InputStream in = response.body().byteStream();
            byte[] buffer = new byte[8192];
            long bar = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                bar += n;
                if (listener != null) {
                    // Multiplying in long before dividing keeps the result precise and free of
                    // overflow; for example, 2,500,000 of 10,000,000 bytes gives 250,000,000 /
                    // 10,000,000 = 25.
                    listener.UpdateProgress(bar, max, max > 0 ? (int) (bar * 100 / max) : 0);
                }
            }
        }
        return zip;
    }

    private static void unzip(File zip, File folder) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // Each entry name is resolved as a relative path under folder, including its
                // subfolders.
                File file = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are created here because a file entry may come before its
                // directory entry, or have no directory entry at all.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int n;
                    // read returns -1 at the end of the current entry, not of the whole archive,
                    // so this loop copies exactly one entry.
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
    }
}
