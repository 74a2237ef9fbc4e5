/*
 * Runs MainActivity under Robolectric and drives its plugins the way the page does, checking
 * payment links, the payment web client, image saving to MediaStore and the updater. launch builds
 * a fresh activity for each test. call invokes a plugin with a PluginCall subclass and polls until
 * it resolves or rejects, and started pops the next activity the app launched. The updater tests
 * share one local HttpServer that serves the 5000-byte apk array at /app.apk, while permit sets
 * the shadow install permission and the tests inspect files in the apk folder.
 */
package com.norlelor.creator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.content.pm.PackageInfo;
import android.graphics.*;
import android.net.Uri;
import android.provider.*;
import android.util.Base64;
import android.webkit.*;

import androidx.core.content.FileProvider;

import com.getcapacitor.*;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.lang.reflect.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Package names the payment tests register as installed and expect as intent targets.
     */
    static final String WX = "com.tencent.mm", ALI = "com.eg.android.AlipayGphone";
    /**
     * Static, started once by update and reused by later updater tests.
     */
    static HttpServer server;
    /**
     * Body served as the update, and the bytes that written files are compared against.
     */
    static final byte[] apk = new byte[5000];
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The folder AutoUpdate writes to, so tests can seed it and inspect it.
     */
    final File dir = new File(app.getFilesDir(), "apk");
    ActivityController<MainActivity> controller;
    Bridge bridge;

    @Before
    public void launch() throws Exception {
        // host: the system WebView
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // host: FileProvider caches the files folder, new in each test
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // setup moves the activity through create, start and resume, so the bridge and its plugins
        // exist before a test runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = controller.get().getBridge();
    }

    /**
     * Keeps the plugin's answer in fields instead of sending it to a page; they are volatile
     * because updater answers arrive from the download thread.
     */
    static class Call extends PluginCall {
        volatile JSObject resolved;
        volatile String rejected;

        Call() {
            super(null, "", "1", "", new JSObject());
        }

        @Override
        public void resolve(JSObject data) {
            // Each resolve overwrites the last, so a listener call ends up holding its latest
            // event.
            resolved = data;
        }

        @Override
        public void reject(String msg, String code, Exception ex, JSObject data) {
            rejected = msg;
        }
    }

    /** plugin.method({key: value, ...}) as the page calls it, waiting for the answer */
    Call call(String plugin, String method, Object... data) throws Exception {
        Call call = new Call();
        // Arguments come in key, value pairs, so call("Pay", "open", "url", u) puts url = u into
        // the call data.
        for (int i = 0; i < data.length; i += 2) call.getData().put((String) data[i], data[i + 1]);
        bridge.getPlugin(plugin).invoke(method, call);
        // Polls up to 500 times at 10 ms, about 5 seconds, then returns even without an answer, so
        // a test that reads resolved or rejected then fails.
        for (int i = 0; i < 500 && call.resolved == null && call.rejected == null; i++) Thread.sleep(10);
        return call;
    }

    Intent started() {
        // Each call removes the oldest recorded start, so tests read launches in order, and it
        // gives null when none remain.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void startRegistersPluginsAndPayClient() {
        for (String plugin : new String[] {"Updater", "Pay", "SaveImage"}) assertNotNull(bridge.getPlugin(plugin));
        assertTrue(bridge.getWebView().getWebViewClient() instanceof PayWebViewClient);
    }

    /** host: an app that takes VIEW links of these schemes; links no app takes throw */
    void install(String pkg, String... schemes) {
        // The check applies to every start the app makes, not just this app's scheme.
        shadowOf(app).checkActivities(true);
        ComponentName c = new ComponentName(pkg, pkg + ".Pay");
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit VIEW intents only match filters that include the DEFAULT category.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        for (String s : schemes) f.addDataScheme(s);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
    }

    @Test
    public void payOpensWeChatOrAlipayAndTellsWhichAreInstalled() throws Exception {
        install(WX, "weixin");
        install(ALI, "alipays");
        // The WX app takes the weixin scheme, so the intent is aimed at that package.
        assertTrue(call("Pay", "open", "url", "weixin://wxpay/1").resolved.getBool("ok"));
        assertEquals(WX, started().getPackage());
        assertFalse(call("Pay", "open", "url", "alipays://platformapi/startapp").resolved.has("fallback"));
        assertEquals(ALI, started().getPackage());
        assertTrue(call("Pay", "available", "channel", "ali").resolved.getBool("available"));
    }

    @Test
    public void payFallsBackToAnyAppOrRejects() throws Exception {
        install("com.other.wallet", "weixin");
        // Only another app takes weixin, so the plugin resolves with fallback and sends an intent
        // with no package.
        assertTrue(call("Pay", "open", "url", "weixin://wxpay/1").resolved.getBool("fallback"));
        assertNull(started().getPackage());
        // No app takes alipay here, so the call rejects, and a call with no url rejects too.
        assertNotNull(call("Pay", "open", "url", "alipay://pay", "channel", "ali").rejected);
        assertNotNull(call("Pay", "open").rejected);
        assertFalse(call("Pay", "available", "channel", "wx").resolved.getBool("available"));
        // An unknown channel reports unavailable instead of rejecting.
        assertFalse(call("Pay", "available", "channel", "x").resolved.getBool("available"));
    }

    boolean load(String url) {
        WebView view = bridge.getWebView();
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> Uri.parse(url));
        return view.getWebViewClient().shouldOverrideUrlLoading(view, request);
    }

    @Test
    public void payLinksInPageOpenTheAppAndOthersStayCapacitors() {
        install(WX, "weixin");
        install("com.other.wallet", "alipay");
        // True means the client handled the link itself and the WebView does not load it.
        assertTrue(load("weixin://wxpay/1"));
        assertEquals(WX, started().getPackage());
        assertTrue(load("alipay://pay")); // no Alipay: any app
        assertNull(started().getPackage());
        assertTrue(load("alipays://pay")); // no app at all: not loaded either
        assertFalse(load("https://localhost/page")); // Capacitor loads the app's own page
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes for real
    public void saveImageStoresPngInGallery() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3x2 bitmap makes a small valid PNG whose width is checked after the round trip.
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String b64 = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        // host: MediaStore is Robolectric's content resolver, writing to the streams given here
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        String images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
        // Registered for the first and second insert this test makes, both writing to the same
        // buffer.
        resolver.registerOutputStream(Uri.parse(images + "/1"), written);
        resolver.registerOutputStream(Uri.parse(images + "/2"), written);

        assertEquals(images + "/1", call("SaveImage", "save", "data", "data:image/png;base64," + b64, "name", "码")
                .resolved.getString("path"));
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("码.png", values.get("_display_name"));
        assertEquals("Pictures/秒客来", values.get("relative_path"));
        // Decoding the written bytes shows the PNG itself was stored, not just a row.
        assertEquals(3, BitmapFactory.decodeByteArray(written.toByteArray(), 0, written.size()).getWidth());
        // Raw base64 without a data: prefix is accepted, and with no name the default display name
        // shown below is used.
        assertTrue(call("SaveImage", "save", "data", b64).resolved.getBool("ok"));
        assertEquals("付款码.png", resolver.getInsertStatements().get(1).getContentValues().get("_display_name"));

        // With no data argument the plugin must reject.
        assertNotNull(call("SaveImage", "save").rejected);
        assertNotNull(call("SaveImage", "save", "data", "bm90IGFuIGltYWdl").rejected);
    }

    Call update(String path) throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port, which is read back through getAddress to
            // build the URL.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // Only this path is served; other paths get the server's 404, which the
            // failed-download test relies on.
            server.createContext("/app.apk", ex -> {
                // The declared length matches the body, so the updater's percent can reach 100.
                ex.sendResponseHeaders(200, apk.length);
                ex.getResponseBody().write(apk);
                ex.close();
            });
            server.start();
        }
        // A null path sends a null url to test the missing-argument check, and version 7 makes the
        // file update-7.apk.
        String url = path == null ? null : "http://127.0.0.1:" + server.getAddress().getPort() + path;
        return call("Updater", "install", "url", url, "version", 7);
    }

    void permit(boolean allowed) { // host: whether this app may install packages
        // The shadow flag that canRequestPackageInstalls returns in AutoUpdate.canInstall.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    void assertInstaller(Intent intent) {
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // A content scheme shows the file went through FileProvider and not a file URI.
        assertEquals("content", intent.getData().getScheme());
    }

    @Test
    public void updaterDownloadsReportsProgressAndStartsInstaller() throws Exception {
        permit(true);
        // The listener call stays open and is resolved with each progress event.
        Call progress = call("Updater", "addListener", "eventName", "progress");
        assertTrue(update("/app.apk").resolved.getBool("ok"));
        // The last event is 100 because the served length equals the body length.
        assertEquals(100, progress.resolved.getInt("percent"));
        assertInstaller(started());
        // The download is stored under the version passed to update.
        assertArrayEquals(apk, Files.readAllBytes(new File(dir, "update-7.apk").toPath()));
    }

    @Test
    public void updaterWithoutPermissionOpensSettingsThenInstallsOnResume() throws Exception {
        permit(false);
        // The call still resolves while permission is asked for in settings.
        assertNotNull(update("/app.apk").resolved);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().getAction());
        permit(true);
        // Passes the activity through onResume, after which the waiting package is expected to go
        // to the installer.
        controller.pause().resume();
        assertInstaller(started());
    }

    @Test
    public void updaterRejectsMissingUrlAndFailedDownload() throws Exception {
        assertNotNull(update(null).rejected);
        // The 404 from the unregistered path must appear in the rejection message.
        assertTrue(update("/missing.apk").rejected.contains("404"));
        // A failed download must leave no file behind.
        assertFalse(new File(dir, "update-7.apk").exists());
    }

    @Test
    public void startCleansInstalledUpdatesAndInstallsNewer() throws Exception {
        permit(true);
        Files.write(new File(dir, "update-1.apk").toPath(), apk);
        Files.write(new File(dir, "update-2.apk").toPath(), apk);
        // On startup the new activity should delete update-1, which equals installed version 1,
        // and install update-2.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(new File(dir, "update-1.apk").exists());
        assertInstaller(started());
    }

    @Test
    public void getVersionGivesManifestVersion() throws Exception {
        // Compared as an exact JSON string, so the field order matters too.
        assertEquals("{\"versionCode\":1,\"versionName\":\"1.0\"}", call("Updater", "getVersion").resolved.toString());
    }
}
