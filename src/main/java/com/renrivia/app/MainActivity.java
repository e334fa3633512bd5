package com.renrivia.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * The whole UI is the WebView, served by a local server.  Native work crosses
 * this boundary through the {@code LocyNative} bridge.
 */
public class MainActivity extends Activity {

    private WebView webView;
    private LocalServer server;
    /**
     * Holds the most recently created activity. onDestroy clears it only while it still points at
     * the destroyed instance, so a newer activity created before the old one is destroyed stays
     * reachable.
     */
    private static MainActivity current;

    /** Request codes for activity results and permission requests. */
    static final int REQUEST_IMPORT_MODEL = 4401;

    static final int REQUEST_ALL_FILES_ACCESS = 4402;

    static final int REQUEST_STORAGE_PERMISSION = 4403;

    static final int REQUEST_NOTIFICATIONS = 4404;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        current = this;
        configureWindow();
        LlamaEngine.init();

        webView = new WebView(this);
        webView.setBackgroundColor(Color.parseColor("#111211"));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setTextZoom(100);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Only the local server's pages load inside the WebView, where the bridge is; a link to any
        // other address opens outside the app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                if ("127.0.0.1".equals(url.getHost()) && url.getPort() == server.port()) return false;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, url));
                } catch (Exception ignored) {
                }
                return true;
            }
        });
        // Registered before loadUrl, so the first page load already sees window.LocyNative.
        webView.addJavascriptInterface(new Bridge(), "LocyNative");

        setContentView(webView);

        server = new LocalServer(this);
        try {
            // start returns the bound port, which is the same value the host check above compares
            // against.
            int port = server.start();
            webView.loadUrl("http://127.0.0.1:" + port + "/index.html");
        } catch (Exception error) {
            // loadData would read the page as URL-encoded, where the first '#' ends it.
            webView.loadDataWithBaseURL(null, "<html><body style='background:#111211;color:#eee;font-family:sans-serif;padding:32px'>"
                    + "<h2>LOCY could not start its local interface.</h2>"
                    + "<p>" + error.getMessage() + "</p></body></html>", "text/html", "utf-8", null);
        }
    }

    /**
     * Paints the status bar, the navigation bar and, on Android 11 and later, the navigation bar
     * divider in the WebView's background colour.
     */
    private void configureWindow() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#111211"));
        window.setNavigationBarColor(Color.parseColor("#111211"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setNavigationBarDividerColor(Color.parseColor("#111211"));
        }
    }

    /** Hardware "back" defers to the page so it can close views and navigation first. */
    @Override
    public void onBackPressed() {
        if (webView == null) {
            super.onBackPressed();
            return;
        }
        // The callback gets the result as a JSON string literal such as "1", so contains is used
        // rather than equals. If the page has no handler or declines, back goes to WebView
        // history, and then the task moves to the background instead of finishing.
        webView.evaluateJavascript("(function(){ if (window.__locyBack) { return window.__locyBack() ? '1' : '0' } return '0' })()", value -> {
            if (value != null && value.contains("1")) return;
            if (webView.canGoBack()) webView.goBack();
            else moveTaskToBack(true);
        });
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The result code and data are ignored here. The page receives an empty runtime:event and
        // a models:changed event with channel models.
        if (request == REQUEST_ALL_FILES_ACCESS) {
            // Tell the page to recompute rather than reading the result here.
            emit("runtime:event", new JSONObject());
            try {
                JSONObject changed = new JSONObject();
                changed.put("channel", "models");
                emit("models:changed", changed);
            } catch (Exception ignored) {
            }
            return;
        }
        if (request != REQUEST_IMPORT_MODEL) return;
        // The pending id is read and cleared before use, so a repeated result finds null and
        // returns. A cancelled or empty pick still reaches completeImport, with a null uri.
        String id = NativeHost.pendingImportId();
        NativeHost.setPendingImportId(null);
        if (id == null) return;
        Uri uri = (result == RESULT_OK && data != null) ? data.getData() : null;
        NativeHost.completeImport(this, uri, id);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // REQUEST_NOTIFICATIONS and other request codes produce no event.
        if (request == REQUEST_STORAGE_PERMISSION) {
            // No result payload is sent; the page is only notified.
            emit("runtime:event", new JSONObject());
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing webView makes later calls to run return early, since run checks it for null.
        if (server != null) server.stop();
        if (webView != null) {
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
        if (current == this) current = null;
        super.onDestroy();
    }

    // ───────────────────────────── events to the page ──────────────────────────

    static void resolve(String id, String json) {
        // quote turns both the id and the JSON text into JavaScript string literals, so the page
        // receives the envelope as a string. The guard skips the call if __locyResponse is
        // undefined.
        run("window.__locyResponse && window.__locyResponse(" + JSONObject.quote(id) + "," + JSONObject.quote(json) + ")");
    }

    /**
     * reply("7", false, null) sends {"ok":false,"error":"The request failed."}. A null success
     * value becomes JSON null. If building the envelope throws, nothing is sent.
     */
    static void reply(String id, boolean ok, Object value) {
        try {
            JSONObject envelope = new JSONObject();
            envelope.put("ok", ok);
            if (ok) envelope.put("value", value == null ? JSONObject.NULL : value);
            else envelope.put("error", value == null ? "The request failed." : String.valueOf(value));
            resolve(id, envelope.toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * As in resolve, the payload is serialised and passed to the page as a string literal.
     */
    static void emit(String channel, JSONObject payload) {
        run("window.__locyEmit && window.__locyEmit(" + JSONObject.quote(channel) + "," + JSONObject.quote(payload.toString()) + ")");
    }

    /** Android 13+ only: requests the notification permission if not yet granted.  No-op elsewhere. */
    static void ensureNotificationPermission() {
        MainActivity activity = current;
        // Only Android 13 (TIRAMISU) and later grant notification permission at runtime. The
        // request is posted to the UI thread because callers may be on other threads.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                activity.requestPermissions(
                        new String[]{"android.permission.POST_NOTIFICATIONS"},
                        REQUEST_NOTIFICATIONS);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * current is read once, so a concurrent onDestroy cannot null it between the check and its
     * use. webView is checked again inside the posted task because it may be destroyed before the
     * task runs.
     */
    private static void run(String script) {
        MainActivity activity = current;
        if (activity == null || activity.webView == null) return;
        activity.runOnUiThread(() -> {
            if (activity.webView != null) activity.webView.evaluateJavascript(script, null);
        });
    }

    // ───────────────────────────── the bridge object ───────────────────────────

    public final class Bridge {

        /**
         * Each Bridge creates its own NativeHost bound to the enclosing activity.
         */
        private final NativeHost host = new NativeHost(MainActivity.this);

        @JavascriptInterface
        public void request(String id, String method, String payloadJson) {
            host.request(id, method, payloadJson);
        }

        @JavascriptInterface
        public String platform() { return "android"; }

        /** Forwards page log messages to logcat, truncated to 4000 characters. */
        @JavascriptInterface
        public void log(String level, String message) {
            String text = message == null ? "(null)" : message;
            // A 5000-character message keeps its first 4000 characters plus an ellipsis. A null or
            // unrecognised level logs at info.
            if (text.length() > 4000) text = text.substring(0, 4000) + "\u2026";
            switch (level == null ? "info" : level) {
                case "error": Log.e("locy-web", text); break;
                case "warn": Log.w("locy-web", text); break;
                case "debug": Log.d("locy-web", text); break;
                default: Log.i("locy-web", text); break;
            }
        }
    }
}
