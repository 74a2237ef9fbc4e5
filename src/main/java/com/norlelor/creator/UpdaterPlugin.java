/*
 * Exposes AutoUpdate's update to the web page and reports the installed version. install passes
 * the URL and version to AutoUpdate.updateNow and relays its callbacks: progress becomes a
 * "progress" event, completion resolves the call and an error rejects it with the given message.
 */
package com.norlelor.creator;

import android.content.pm.PackageInfo;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// 按给定地址下载 APK 并安装更新，进度通过 progress 事件通知网页
@CapacitorPlugin(name = "Updater")
public class UpdaterPlugin extends Plugin {

    @PluginMethod
    public void install(PluginCall call) {
        String url = call.getString("url");
        Integer version = call.getInt("version");
        if (url == null || url.isEmpty()) {
            call.reject("缺少 APK 下载地址");
            return;
        }
        // 版本号缺失或非正数时用 2
        final int ver = (version != null && version > 0) ? version : 2;
        AutoUpdate.updateNow(getContext(), url, ver, new AutoUpdate.UpdateCallback() {
            @Override
            public void onProgress(int percent, String msg) {
                JSObject o = new JSObject();
                o.put("percent", percent);
                o.put("msg", msg);
                // Sent to every listener of the event on this plugin, not tied to this particular
                // call.
                notifyListeners("progress", o);
            }

            @Override
            public void onDone() {
                JSObject o = new JSObject();
                o.put("ok", true);
                // The call stays pending until AutoUpdate reports done or error.
                call.resolve(o);
            }

            @Override
            public void onError(String msg) {
                call.reject(msg);
            }
        });
    }

    // 取当前已装的版本号
    @PluginMethod
    public void getVersion(PluginCall call) {
        JSObject o = new JSObject();
        try {
            PackageInfo pi = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            o.put("versionCode", pi.versionCode);
            o.put("versionName", pi.versionName);
        } catch (Exception e) {
            o.put("versionCode", 0);
            o.put("versionName", "");
        }
        call.resolve(o);
    }
}
