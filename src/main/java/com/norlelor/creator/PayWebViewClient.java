/*
 * Intercepts page navigations to weixin, alipay or alipays links and hands them to the matching
 * payment app instead of loading them in the WebView; every other URL goes through Capacitor's
 * normal bridge handling.
 */
package com.norlelor.creator;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * 拦截网页里的 weixin:// / alipay:// 付款链接，直接唤起对应支付 App。
 */
public class PayWebViewClient extends BridgeWebViewClient {

    public PayWebViewClient(Bridge bridge) {
        super(bridge);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String scheme = uri.getScheme();
        if (scheme != null && (scheme.equalsIgnoreCase("weixin")
                || scheme.equalsIgnoreCase("alipay")
                || scheme.equalsIgnoreCase("alipays"))) {
            // Both Alipay schemes map to the same package.
            String packageName = scheme.equalsIgnoreCase("weixin") ? "com.tencent.mm"
                    : "com.eg.android.AlipayGphone";
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage(packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // If the targeted app can't start, a second, unrestricted intent lets the system
                // pick any handler.
                view.getContext().startActivity(intent);
            } catch (Exception e) {
                // 指定包打不开 → 交给系统挑能处理的应用
                try {
                    Intent any = new Intent(Intent.ACTION_VIEW, uri);
                    any.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    view.getContext().startActivity(any);
                } catch (Exception ignored) {}
            }
            // True is returned even when both launches fail, so the page never tries to load the
            // app scheme.
            return true; // 已自行处理，WebView 不再加载该链接
        }
        return super.shouldOverrideUrlLoading(view, request);
    }
}
