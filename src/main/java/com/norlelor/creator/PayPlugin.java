/*
 * Lets the web page open a payment link in WeChat or Alipay and ask whether either app is
 * installed. open picks a target package from the channel or the link's prefix and tries it first;
 * if starting it throws, it retries with an unrestricted intent so any app that handles the link
 * can take it. available only checks whether the package is installed.
 */
package com.norlelor.creator;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 转账码付款：拉起手机上已装的微信 / 支付宝去支付。
 * 传入微信 weixin:// 或支付宝 alipay:// 等付款链接。
 */
@CapacitorPlugin(name = "Pay")
public class PayPlugin extends Plugin {

    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url");
        String channel = call.getString("channel"); // 'wx' | 'ali'
        if (url == null || url.isEmpty()) {
            call.reject("缺少支付链接");
            return;
        }

        String packageName = null;
        if ("wx".equals(channel) || url.toLowerCase().startsWith("weixin://")) packageName = "com.tencent.mm";
        else if ("ali".equals(channel) || url.toLowerCase().startsWith("alipay")) packageName = "com.eg.android.AlipayGphone";

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (packageName != null) intent.setPackage(packageName);
        // Needed because the start may come from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Throws, for example, when the targeted app isn't installed, which sends control to
            // the unrestricted retry.
            getContext().startActivity(intent);
            JSObject r = new JSObject();
            r.put("ok", true);
            call.resolve(r);
        } catch (Exception e) {
            // 指定包打不开 → 交给系统自行选择可处理该链接的应用
            try {
                Intent any = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                any.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(any);
                JSObject r = new JSObject();
                r.put("ok", true);
                r.put("fallback", true);
                call.resolve(r);
            } catch (Exception e2) {
                call.reject("未能打开支付应用，请用二维码扫码付款");
            }
        }
    }

    /** 查询是否安装了对应支付 App */
    @PluginMethod
    public void available(PluginCall call) {
        String channel = call.getString("channel");
        String packageName = null;
        if ("wx".equals(channel)) packageName = "com.tencent.mm";
        else if ("ali".equals(channel)) packageName = "com.eg.android.AlipayGphone";
        // A missing or unknown channel stays false; getPackageInfo throws when the package isn't
        // found.
        boolean ok = false;
        if (packageName != null) {
            try {
                getContext().getPackageManager().getPackageInfo(packageName, 0);
                ok = true;
            } catch (Exception ignored) {}
        }
        JSObject r = new JSObject();
        r.put("available", ok);
        call.resolve(r);
    }
}
