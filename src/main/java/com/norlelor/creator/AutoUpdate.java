/*
 * Downloads an update APK into the app's files/apk folder and hands it to the system installer, or
 * first to the settings page for installing unknown apps when that permission is missing.
 * updateNow streams the file on a background thread and reports whole-percent progress through
 * UpdateCallback, then calls install. install keeps the package in the static waiting field when
 * permission is absent, and resume retries it once permission is granted. start runs at launch: it
 * deletes packages whose version is not above the installed one and installs the newest that
 * remains.
 */
package com.norlelor.creator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// 应用内下载更新：APK 下到 files/apk/update-<版本号>.apk，交给系统安装器
public class AutoUpdate {

    /**
     * All three methods are called on the download thread, not on the caller's thread.
     */
    public interface UpdateCallback {
        void onProgress(int percent, String msg);

        void onDone();

        void onError(String msg);
    }

    // 等用户允许“安装未知应用”后再装的包
    private static File waiting;

    // 启动时：删掉版本不高于已装版本的包（已更新过），更新的交给安装器
    public static void start(Activity activity) {
        // Stays 0 if the lookup fails, so every file with a version above 0 is then kept.
        int installed = 0;
        try {
            installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Exception ignored) {}
        File newest = null;
        for (File f : apkDir(activity).listFiles()) {
            // Example: with installed 1 and files update-1.apk and update-2.apk, the first is
            // deleted and the second becomes newest.
            if (version(f) <= installed) f.delete();
            else if (newest == null || version(f) > version(newest)) newest = f;
        }
        if (newest != null) install(activity, newest);
    }

    // 从设置页回来：已授权就装等着的包
    public static void resume(Activity activity) {
        if (waiting != null && canInstall(activity)) install(activity, waiting);
    }

    /**
     * Returns at once; the download, then either onError or install followed by onDone, happen on
     * a new thread that holds only the application context.
     */
    public static void updateNow(Context context, String url, int version, UpdateCallback callback) {
        Context app = context.getApplicationContext();
        new Thread(() -> {
            // The version goes into the name so that version() can read it back in start.
            File apk = new File(apkDir(app), "update-" + version + ".apk");
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                if (conn.getResponseCode() != 200) throw new IOException("HTTP " + conn.getResponseCode());
                // The length is -1 when the server sends none; percent then stays 0 and no
                // progress is reported.
                long total = conn.getContentLengthLong(), done = 0;
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                    byte[] buf = new byte[8192];
                    int n, last = 0;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        done += n;
                        int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        // Reports only when the whole percent rises, so there are at most 100
                        // calls, and a single large read can jump straight to 100.
                        if (percent > last) callback.onProgress(last = percent, "正在下载 " + percent + "%");
                    }
                }
            } catch (Exception e) {
                // Removes the partial file so that start never treats it as an update.
                apk.delete();
                callback.onError("下载更新失败：" + e.getMessage());
                return;
            }
            install(app, apk);
            callback.onDone();
        }).start();
    }

    private static void install(Context context, File apk) {
        Intent intent;
        // Set or cleared on every call, so a successful install drops any package still waiting.
        waiting = canInstall(context) ? null : apk;
        if (waiting != null) {
            intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()));
        } else {
            // The file is shared through a FileProvider content URI with authority
            // "<package>.fileprovider", and the read grant lets the installer open it.
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(
                    FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk),
                    "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // Needed because updateNow passes the application context, which has no task of its own.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static boolean canInstall(Context context) {
        // Before Android O there is no per-app permission, so installs count as allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.getPackageManager().canRequestPackageInstalls();
    }

    private static File apkDir(Context context) {
        File dir = new File(context.getFilesDir(), "apk");
        // Created on every access so that listing and writing find the folder.
        dir.mkdirs();
        return dir;
    }

    private static int version(File apk) {
        // Keeps only the digits of the name, so "update-7.apk" gives 7.
        return Integer.parseInt(apk.getName().replaceAll("\\D", ""));
    }
}
