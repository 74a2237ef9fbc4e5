/*
 * Sets up the Capacitor activity: registers the update, pay and image-saving plugins before the
 * bridge is built, installs a WebView client that opens payment-app links, then calls AutoUpdate
 * on create and on every resume.
 */
package com.norlelor.creator;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(UpdaterPlugin.class); // 应用内下载更新 + 取版本号
        registerPlugin(PayPlugin.class); // 拉起微信/支付宝付款
        registerPlugin(SaveImagePlugin.class); // 接收 base64 付款码图，存相册
        super.onCreate(savedInstanceState);
        // 用自定义 WebViewClient，支持网页点付款链接后自动唤起支付宝/微信
        getBridge().setWebViewClient(new PayWebViewClient(getBridge()));
        AutoUpdate.start(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        AutoUpdate.resume(this);
    }
}
