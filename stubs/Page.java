package com.renrivia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Stand-in for the page's JavaScript side, which Robolectric's WebView cannot run: it calls the
 * LocyNative bridge as the page does and reads back what the app sends the page
 * (window.__locyResponse and window.__locyEmit). Used by the start and the tests.
 */
public final class Page {

    /** One message to the page: kind "response" (id, envelope) or "event" (channel, payload). */
    public static final class Message {
        public final String kind, name;
        public final JSONObject json;

        Message(String kind, String name, JSONObject json) {
            this.kind = kind;
            this.name = name;
            this.json = json;
        }

        @Override
        public String toString() { return kind + " " + name + " " + json; }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;
    public final MainActivity.Bridge bridge;
    public final List<Message> messages = new ArrayList<>();
    public Consumer<Message> listener = message -> { };
    private int nextId;

    /**
     * Copies the files of MODELS (when not null) into the app's models folder, as one copies
     * files onto a phone, then starts the app as Android does: LocyApplication, then MainActivity.
     */
    public static Page open(File models) throws Exception {
        File[] files = models == null ? null : models.listFiles();
        if (files != null) {
            File dir = new File(RuntimeEnvironment.getTempDirectory()
                    .createIfNotExists("com.renrivia.app-dataDir").toFile(), "files/models");
            dir.mkdirs();
            for (File file : files) {
                if (file.isFile()) Files.copy(file.toPath(), new File(dir, file.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        // A phone has shared storage; Robolectric starts with none.
        ShadowEnvironment.addExternalDir("emulated");
        RuntimeEnvironment.getApplication();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("locy-restore-model")) thread.join(30000);
        }
        return new Page();
    }

    private Page() {
        PageWebView.SCRIPTS.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (MainActivity.Bridge) shadowOf(webView).getJavascriptInterface("LocyNative");
    }

    /** Opens the page URL that MainActivity loaded (or PATH on the same server). */
    public HttpURLConnection fetch(String path) throws Exception {
        URL page = new URL(shadowOf(webView).getLastLoadedUrl());
        return (HttpURLConnection) (path == null ? page : new URL(page, path)).openConnection();
    }

    /** Sends a request as the page does and returns its id. */
    public String send(String method, String json) {
        String id = "r" + (++nextId);
        bridge.request(id, method, json);
        return id;
    }

    /** Sends a request and waits for its envelope. */
    public JSONObject call(String method, String json) throws Exception {
        String id = send(method, json);
        return await(m -> m.kind.equals("response") && m.name.equals(id)).json;
    }

    /** The first event on CHANNEL whose payload has TYPE as its "type", waiting for it. */
    public JSONObject event(String channel, String type) throws Exception {
        return await(m -> m.name.equals(channel) && m.kind.equals("event") && type.equals(m.json.optString("type"))).json;
    }

    /** Runs the app's main thread until a message matches, for at most 30 seconds. */
    public Message await(Predicate<Message> match) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            pump();
            for (Message m : messages) if (match.test(m)) return m;
            Thread.sleep(5);
        }
        throw new AssertionError("The page received no such message; it has: " + messages);
    }

    /** Runs what is posted to the main thread and reads the scripts that the app evaluated. */
    public void pump() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        while (!PageWebView.SCRIPTS.isEmpty()) {
            String script = PageWebView.SCRIPTS.remove(0);
            String kind = script.startsWith("window.__locyResponse") ? "response"
                    : script.startsWith("window.__locyEmit") ? "event" : null;
            if (kind == null) continue;
            JSONTokener tokens = new JSONTokener(script.substring(script.indexOf('(') + 1));
            String name = (String) tokens.nextValue();
            tokens.nextClean();
            Message message = new Message(kind, name, new JSONObject((String) tokens.nextValue()));
            messages.add(message);
            listener.accept(message);
        }
    }

    /** Answers the pending document picker with FILE, or cancels it when FILE is null. */
    public void pick(File file) throws Exception {
        pump();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        if (picker == null) throw new IllegalStateException("No document picker is open.");
        shadowOf(activity).receiveResult(picker.intent, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                file == null ? null : new Intent().setData(Uri.fromFile(file)));
    }
}
