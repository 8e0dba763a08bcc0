/*
 * Decides on launch whether to download an update before entering MainActivity. The version saved
 * in the "data" preferences is compared on the UI thread with a server version fetched on a
 * background thread into Constants.ServerVersion. Equal versions go straight to MainActivity.
 * Otherwise the activity checks storage permission and binds DownLoadTool with a zip URL built
 * from the server version. The service's CallBackListener updates are forwarded to the progress
 * bar and labels. seveVersion stores the new version and starts the game, and onDestroy unbinds
 * the service.
 */
package org.egret.Diablo;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.egret.Diablo.download.CallBackListener;
import org.egret.Diablo.download.Constants;
import org.egret.Diablo.download.DownLoadTool;

public class LogdingView extends Activity {
    private static final String TAG = "ContentValues";
    /**
     * Set to the newest created activity in onCreate and not cleared in this class.
     */
    public static LogdingView instance = null;
    ProgressBar bar2;
    TextView textView;
    TextView textView2;
    private String serverVersion = "";
    /**
     * Stays null until startDownload runs; onDestroy unbinds only when it is set.
     */
    private ServiceConnection sc;
    private SharedPreferences sharedPreferences;//存储本地版本

    private Thread newThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // The layout must provide progressBar2, textView and textView2, or the later view calls
        // fail.
        setContentView(R.layout.loadingview);
        //下载相关定义
        bar2 = findViewById(R.id.progressBar2);
        textView = findViewById(R.id.textView);
        textView2 = findViewById(R.id.textView2);
        sharedPreferences = this.getSharedPreferences("data", MODE_PRIVATE);
        // The comparison result is posted to the UI thread and so runs after onCreate returns,
        // which means the bar's max and first progress are set before any navigation or download.
        checkVersion();
        bar2.setMax(100);
        setPropress(1);
    }





    /**
     * 判断是否有新的版本
     */
    private void checkVersion() {
        Log.e(TAG, "checkVersion: " + sharedPreferences.getString("name", ""));
        // On first launch nothing is stored, so Constants.Version becomes the baseline; after that
        // the stored value is whatever seveVersion last wrote.
        if (sharedPreferences.getString("name", "").length() == 0) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("name", Constants.Version);
            editor.commit();
        }
        final String version = sharedPreferences.getString("name", "");
        //加入开始子线程获取服务器版本号，拿到后回到主线程比较

        newThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // This blocking network call is why the work runs off the UI thread; on
                // IOException Constants.ServerVersion is left unchanged and the comparison uses
                // that value.
                getVersion();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any difference triggers a download, not only a newer server version, and
                        // the server text is compared exactly as received.
                        if (!Constants.ServerVersion.equals(version)) {
                            downloadZIP();
                        } else {
                            //如果一样跳转到主界面
                            Intent intent = new Intent();
                            intent.setClass(LogdingView.this, MainActivity.class);
                            intent.putExtra("name", "demo_user");
                            startActivity(intent);
                            // Finishing removes the loading screen, so Back from MainActivity does
                            // not return here.
                            finish();
                        }
                    }
                });
            }
        });
        newThread.start();
    }



    /*
     *****版本更新******
     */
    private void getVersion() {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(Constants.VERSION_URL)
                .build();
        try {
            Response re = client.newCall(request).execute();
            String v = re.body().string();
            Log.i(TAG, v);
            Constants.ServerVersion = v;

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void setPropressText(long bar, long max) {
        // The byte count is shown raw while max is divided by 1,000,000 with truncation: bar 5 and
        // max 25,000,000 give "Downloading updates:5bet/25M", and any max under 1,000,000 shows
        // 0M.
        String text = "Downloading updates:" + bar + "bet/" + ((int) (max / 1000000)) + "M";
        textView.setText(text);
    }

    public void setPropress(int progress) {
        // Progress is read as a percentage, matching the bar's max of 100.
        bar2.setProgress(progress);
        textView2.setText("Download progress:" + progress + "%");
    }

    public void setTextView2() {
        textView2.setText("Extracting files. Please wait!!!");
    }

    /**
     * 绑定服务开始下载
     */
    private void downloadZIP() {
        final String[] mPermissionList = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Permission is requested only when both permissions are denied; if either is granted,
            // the download starts at once.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, mPermissionList, 0);
            } else {
                startDownload();
            }
        } else {
            startDownload();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) {
            // Only the first result, the write permission, decides whether the download starts.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {//如果有权限
                startDownload();
                Toast.makeText(this, "success", Toast.LENGTH_SHORT).show();
            } else {
                // Nothing is retried after a denial, so the activity stays on this screen.
                Toast.makeText(this, "Please authorize and restart", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void startDownload() {
        sc = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast only works if the binder is the DownLoadTool.Binder returned by that
                // service.
                DownLoadTool.Binder binder = (DownLoadTool.Binder) service;
                DownLoadTool downLoadTool = binder.getService();
                //接口回调
                downLoadTool.setUpdateProgressListner(new CallBackListener() {
                    @Override
                    public void UpdateProgress(final long bar, final long max, final int progress) {
                        // The listener calls are posted to the UI thread because views may only be
                        // changed there.
                        LogdingView.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setPropressText(bar, max);
                                setPropress(progress);
                            }
                        });
                    }

                    @Override
                    public void CallBack(int i, Object object) {
                        LogdingView.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setTextView2();
                            }
                        });
                    }
                });
            }

            //与服务断开

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        Intent intent = new Intent(this, DownLoadTool.class);
        Log.e(TAG, "startDownload: "+Constants.ServerVersion );
        // For example, a server version of 1.12 gives UPDATE_URL + "1.12/update.zip".
        intent.putExtra("zipurl", Constants.UPDATE_URL + Constants.ServerVersion + "/update.zip");
        if (sc != null)
            bindService(intent, sc, BIND_AUTO_CREATE);
    }

    /**
     * Once the server version is written, the next launch finds the versions equal and goes
     * straight to MainActivity.
     */
    public void seveVersion() {
        //存储在线版本，以备下次比较
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("name", Constants.ServerVersion);
        editor.commit();
        //跳入游戏
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        intent.putExtra("name", "demo_user");
        startActivity(intent);
        finish();
    }

    /**
     * 程序终止要停止服务
     */

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sc != null) {
            // Binding used BIND_AUTO_CREATE, so unbinding the last client lets the system stop the
            // service unless it was also started.
            unbindService(sc);
        }
    }
}
