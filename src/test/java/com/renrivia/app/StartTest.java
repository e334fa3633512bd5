/*
 * Starts the app without models and checks what the page relies on in MainActivity: the server
 * that serves the page, the WebView client's link handling, the back key's round trip through the
 * page, the bridge's log method, and the envelopes of the system, audio and secrets methods. Work
 * the app posts to the main thread runs only in page.pump, so each check of a started activity,
 * the clipboard or finishing follows a pump.
 */
package com.renrivia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The start, the page's server, hardware back, and the bridge's envelope and system jobs. */
public class StartTest extends AppTest {

    @Test
    public void startServesThePageInADarkWindowAndRegistersTheBridge() throws Exception {
        open(null);
        assertEquals(0xff111211, page.activity.getWindow().getStatusBarColor());
        // With null, fetch opens the URL that MainActivity last loaded into the WebView, so this
        // reads the page itself.
        HttpURLConnection connection = page.fetch(null);
        assertEquals(200, connection.getResponseCode());
        assertTrue(connection.getContentType().startsWith("text/html"));
        assertTrue(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<title>LOCY</title>"));
        // A path the server does not have gives 404.
        assertEquals(404, page.fetch("missing.js").getResponseCode());
        assertEquals("android", page.bridge.platform());

        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // False keeps a link to the same page with a #chat fragment inside the WebView, and no
        // activity starts.
        assertFalse(client.shouldOverrideUrlLoading(page.webView, link(connection.getURL() + "#chat")));
        assertNull(shadowOf(page.activity).getNextStartedActivity());
        // True means the app took the link and opened it in another activity with the same URL.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, link("https://example.com/a")));
        assertEquals("https://example.com/a", shadowOf(page.activity).getNextStartedActivity().getDataString());

        // Destroying the activity must stop the server, so the next fetch has to throw
        // IOException. Reaching the AssertionError fails the test.
        page.controller.pause().stop().destroy();
        try {
            page.fetch(null).getResponseCode();
            throw new AssertionError("The server still answers after onDestroy.");
        } catch (java.io.IOException expected) {
        }
    }

    /** A tap on a link to URL, as the WebView hands it to its client. */
    private static WebResourceRequest link(String url) {
        // Every method of the proxy returns the parsed Uri, as getUrl would.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void backGoesToThePageFirst() throws Exception {
        open(null);
        page.activity.onBackPressed();
        // On back, the app first asks the page by evaluating a script that calls __locyBack.
        assertTrue(shadowOf(page.webView).getLastEvaluatedJavascript().contains("__locyBack"));
        // The WebView hands back a JSON-encoded result, hence the quotes. "1" means the page
        // handled back, so the task stays; "0" sends the task to the back.
        shadowOf(page.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        assertFalse(shadowOf(page.activity).isTaskMovedToBack());
        shadowOf(page.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertTrue(shadowOf(page.activity).isTaskMovedToBack());
    }

    @Test
    public void logKeepsTheLevelAndCutsLongMessages() throws Exception {
        open(null);
        // 4001 characters are cut to 4000 plus an ellipsis, and a null level is logged at INFO.
        page.bridge.log("warn", "x".repeat(4001));
        page.bridge.log(null, "plain");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("locy-web");
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals("x".repeat(4000) + "\u2026", logs.get(0).msg);
        assertEquals(Log.INFO, logs.get(1).type);
    }

    @Test
    public void malformedPayloadsAndUnknownMethodsGetErrorEnvelopes() throws Exception {
        open(null);
        // A payload that is not JSON gives an error starting with Malformed request; an unknown
        // method gives a fixed text.
        assertTrue(error(page.call("system.info", "{not json")).startsWith("Malformed request"));
        assertEquals("This action is not available on the mobile build.", error(page.call("system.reboot", "{}")));
    }

    @Test
    public void systemInfoCopyAndOpenExternal() throws Exception {
        open(null);
        // An empty payload is accepted here, unlike the malformed one above.
        JSONObject info = value(page.call("system.info", ""));
        assertEquals("1.0.0", info.getString("appVersion"));
        assertEquals(ModelStore.modelsDir(page.activity).getAbsolutePath(), info.getString("dataPath"));

        assertTrue(value(page.call("system.copy", "{\"text\":\"hi\"}")).getBoolean("copied"));
        // pump runs the main-thread work before the clipboard is read.
        page.pump();
        ClipboardManager clipboard = (ClipboardManager) page.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hi", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Only web links open: ftp is refused and starts nothing, while an upper-case HTTPS is
        // accepted and passed on unchanged.
        assertFalse(value(page.call("system.openExternal", "{\"url\":\"ftp://x\"}")).getBoolean("opened"));
        page.pump();
        assertNull(shadowOf(page.activity).getNextStartedActivity());
        assertTrue(value(page.call("system.openExternal", "{\"url\":\"HTTPS://huggingface.co/me\"}")).getBoolean("opened"));
        page.pump();
        Intent view = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("HTTPS://huggingface.co/me", view.getDataString());
    }

    @Test
    public void windowActions() throws Exception {
        open(null);
        // These read the envelope's raw value. minimize answers false yet still moves the task to
        // the back after pump; close answers true and finishes the activity.
        assertFalse(value(page.call("system.openDataFolder", "{}")).getBoolean("opened"));
        assertEquals(false, page.call("system.minimize", "{}").get("value"));
        page.pump();
        assertTrue(shadowOf(page.activity).isTaskMovedToBack());
        assertEquals(true, page.call("system.close", "{}").get("value"));
        page.pump();
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void audioAndSecretsAnswerAsWritten() throws Exception {
        open(null);
        // Audio reports not ready with a null stt, and secrets report no token and no encryption.
        JSONObject audio = value(page.call("audio.status", "{}"));
        assertFalse(audio.getBoolean("ready"));
        assertTrue(audio.isNull("stt"));
        JSONObject secrets = value(page.call("secrets.status", "{}"));
        assertFalse(secrets.getBoolean("hfToken"));
        assertFalse(secrets.getBoolean("encryptionAvailable"));
    }
}
