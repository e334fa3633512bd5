package com.renrivia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs LOCY in Robolectric, which plays Android here, with the engine and hub
 * stand-ins, and stands in for the page's JavaScript side. Reads lines "METHOD {json}" from
 * standard input and sends each through the LocyNative bridge; prints every response and event
 * that the app sends the page. Host commands: "pick PATH", "notifications", "quit".
 * Properties: locy.models (a folder copied into the app's models folder), locy.hub (the hub
 * stand-in's folder).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // The engine leaves a native thread behind, so the process is ended here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        HubServer.start(new File(System.getProperty("locy.hub", "hub")).getAbsoluteFile());
        String models = System.getProperty("locy.models", "");
        Page page = Page.open(models.isEmpty() ? null : new File(models));
        page.listener = message -> System.out.println(message);
        HttpURLConnection connection = page.fetch(null);
        String html = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher title = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(html);
        System.out.println("page " + connection.getURL() + " status " + connection.getResponseCode()
                + " title " + (title.find() ? title.group(1).trim() : "(none)"));

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) lines.add(line);
            } catch (Exception ignored) { }
            lines.add("quit");
        }, "start-stdin");
        reader.setDaemon(true);
        reader.start();

        List<String> sent = new ArrayList<>();
        while (true) {
            page.pump();
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            if (line == null || line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            line = line.trim();
            if (line.equals("quit")) break;
            try {
                if (line.startsWith("pick ")) {
                    page.pick(new File(line.substring(5).trim()).getAbsoluteFile());
                } else if (line.equals("notifications")) {
                    NotificationManager manager = (NotificationManager) page.activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    for (Notification n : shadowOf(manager).getAllNotifications()) {
                        System.out.println("notification " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                                + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                    }
                } else {
                    int space = line.indexOf(' ');
                    String method = space < 0 ? line : line.substring(0, space);
                    String json = space < 0 ? "{}" : line.substring(space + 1).trim();
                    String id = page.send(method, json);
                    sent.add(id);
                    System.out.println("request " + id + " " + method + " " + json);
                }
            } catch (Exception error) {
                System.out.println("host error: " + error.getMessage());
            }
        }
        // Requests still unanswered are awaited, so piped input gets all its answers.
        try {
            for (String id : sent) page.await(m -> m.kind.equals("response") && m.name.equals(id));
        } catch (AssertionError unanswered) {
            System.out.println("host: some requests got no answer");
        }
        page.controller.pause().stop().destroy();
        page.pump();
        System.out.println("quit");
    }
}
