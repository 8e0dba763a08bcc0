/*
 * Holds the bundled version name, the server version, the external-storage folder where hot
 * updates are unpacked, and the version and update URLs. The two URLs are static and non-final, so
 * code such as LauncherTest can point them at another server at run time.
 */
package org.egret.Diablo.download;

import android.os.Environment;

import org.egret.Diablo.BuildConfig;

public class Constants {
    //随包版本号
    public static final String Version = BuildConfig.VERSION_NAME;
    //服务器版本号
    public static String ServerVersion = "";
    //热更新解压目录，也是引擎的预加载目录
    public static final String BLACKTECH_HOT_UPDATE_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/egretGame/preload/";
    //版本号地址与更新包地址前缀（可改为本机地址）
    public static String VERSION_URL = "https://api.game-update.example/serverlist/versionGet.php";
    public static String UPDATE_URL = "https://front.game-update.example/anheiupdatev";
}
