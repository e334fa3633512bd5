/*
 * Tests the download queue end to end through page calls, with HubServer serving files from a
 * temporary folder. hubFile starts that server on first use and places files under me/tiny; item
 * and restart write a saved list into the downloads preferences and drop the Downloader singleton,
 * so the next call loads that list as a new process would. ended and the await calls wait for
 * downloads:event messages, and list returns the list an action answers or else reads
 * downloads.list. The cases cover completion, a 404, pause and resume, a Range resume, a response
 * that ends early, an oversized part, non-GGUF bytes and the list actions.
 */
package com.renrivia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The download jobs, against the hub stand-in. */
public class DownloadsTest extends AppTest {

    /**
     * Null until the first hubFile call starts the server.
     */
    private File hub;

    private File hubFile(String name) throws Exception {
        if (hub == null) {
            hub = temp.newFolder("hub");
            HubServer.start(hub);
        }
        // The repo path matches the repoId "me/tiny" used in every request.
        File file = new File(hub, "me/tiny/" + name);
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     * Follows ModelStore.downloadsDir, so the expected paths hold with or without storage access.
     */
    private File destination(String name) {
        return new File(ModelStore.downloadsDir(page.activity), name);
    }

    private JSONObject item(String id, String name, String status, long received) throws Exception {
        // Builds a saved item with the source URL and destination the app would record; createdAt
        // is time 0.
        return new JSONObject().put("id", id).put("filename", name).put("repoId", "me/tiny").put("status", status)
                .put("sourceUrl", "https://huggingface.co/me/tiny/resolve/main/" + name + "?download=true")
                .put("destination", destination(name).getAbsolutePath()).put("receivedBytes", received)
                .put("createdAt", ModelStore.iso(0));
    }

    /** Saves the list as the app saves it, then starts the downloader again as a new process would. */
    private void restart(JSONObject... items) throws Exception {
        // commit writes synchronously, so the downloader created next reads this list.
        page.activity.getSharedPreferences("locy_downloads", Context.MODE_PRIVATE).edit()
                .putString("items", new JSONArray(Arrays.asList(items)).toString()).commit();
        forgetDownloader();
    }

    /** Sends a downloads action and returns the list that it, or downloads.list after it, answers. */
    private JSONArray list(String method, String id) throws Exception {
        JSONObject envelope = page.call(method, id == null ? "{}" : "{\"id\":\"" + id + "\"}");
        assertTrue(envelope.toString(), envelope.getBoolean("ok"));
        Object answer = envelope.get("value");
        // An action that answers with something other than an array is followed by downloads.list.
        return answer instanceof JSONArray ? (JSONArray) answer : list("downloads.list", null);
    }

    private JSONObject ended(String name) throws Exception {
        // Matches only a final status for that filename, so progress events are passed over.
        return page.await(m -> m.name.equals("downloads:event") && m.json.has("item")
                && m.json.optJSONObject("item").optString("filename").equals(name)
                && m.json.optJSONObject("item").optString("status").matches("completed|failed")).json.getJSONObject("item");
    }

    private static String statuses(JSONArray list) throws Exception {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            out.append(list.getJSONObject(i).getString("filename")).append('=').append(list.getJSONObject(i).getString("status")).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void downloadCompletesLoadsAndNotifiesAndAMissingFileFails() throws Exception {
        open(null);
        File source = TinyGguf.write(hubFile("a.gguf"), 1);
        JSONArray queued = value(page.call("catalog.download",
                "{\"repoId\":\"me/tiny\",\"files\":[{\"filename\":\"a.gguf\"},{\"filename\":\"nope.gguf\"}]}")).getJSONArray("queued");
        // Both files are queued even though the hub lacks nope.gguf; the failure only shows once
        // it runs.
        assertEquals(2, queued.length());
        assertEquals("completed", ended("a.gguf").getString("status"));
        assertTrue(ended("nope.gguf").getString("error").contains("HTTP 404"));
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(destination("a.gguf").toPath()));
        // A completed download is loaded into the engine.
        assertEquals(destination("a.gguf").getAbsolutePath(), LlamaEngine.loadedPath());

        NotificationManager manager = (NotificationManager) page.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification done = shadowOf(manager).getNotification(DownloadService.DONE_ID);
        assertEquals("Download complete", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("a.gguf is ready to use.", done.extras.getString(Notification.EXTRA_TEXT));
        // The progress notification is gone once the queue has finished.
        assertNull(shadowOf(manager).getNotification(DownloadService.PROGRESS_ID));

        // A file already downloaded is not queued again.
        assertEquals(0, value(page.call("catalog.download",
                "{\"repoId\":\"me/tiny\",\"files\":[{\"filename\":\"a.gguf\"}]}")).getJSONArray("queued").length());
    }

    @Test
    public void pauseStopsARunningDownloadWithItsProgressShownAndResumeFinishesIt() throws Exception {
        open(null);
        File source = hubFile("big.gguf");
        try (RandomAccessFile big = new RandomAccessFile(source, "rw")) {
            big.write("GGUF".getBytes());
            // 64 MiB of zeros after the magic, large enough that the pause lands while bytes are
            // still arriving.
            big.setLength(64L << 20);
        }
        value(page.call("catalog.download", "{\"repoId\":\"me/tiny\",\"files\":[{\"filename\":\"big.gguf\"}]}"));
        // Waits for the first event with bytes received, which also supplies the job id.
        String id = page.await(m -> m.name.equals("downloads:event") && m.json.has("item")
                && m.json.optJSONObject("item").optLong("receivedBytes") > 0).json.getJSONObject("item").getString("id");
        NotificationManager manager = (NotificationManager) page.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification progress = shadowOf(manager).getNotification(DownloadService.PROGRESS_ID);
        assertEquals("Downloading big.gguf", progress.extras.getString(Notification.EXTRA_TITLE));
        // Matches text such as "1.5 MB of 64.0 MB (2%)".
        assertTrue(progress.extras.getString(Notification.EXTRA_TEXT).matches("[0-9.]+ [KM]?B of 64.0 MB \\(\\d+%\\)"));
        assertEquals(DownloadService.class.getName(),
                shadowOf(page.activity.getApplication()).getNextStartedService().getComponent().getClassName());

        list("downloads.pause", id);
        assertEquals("paused", page.await(m -> m.name.equals("downloads:event") && m.json.has("item")
                && m.json.optJSONObject("item").optString("status").matches("paused|completed")).json.getJSONObject("item").getString("status"));
        // A part shorter than the source shows the pause stopped the transfer midway.
        assertTrue(new File(destination("big.gguf") + ".part").length() < source.length());
        // Cleared so ended sees only events after the resume.
        page.messages.clear();
        list("downloads.resume", id);
        assertEquals("completed", ended("big.gguf").getString("status"));
        // mismatch answers -1 only when the two files are identical.
        assertEquals(Files.mismatch(source.toPath(), destination("big.gguf").toPath()), -1L);
    }

    @Test
    public void resumeContinuesTheSavedPartWithARange() throws Exception {
        open(null);
        byte[] source = Files.readAllBytes(TinyGguf.write(hubFile("b.gguf"), 2).toPath());
        byte[] part = new byte[1000];
        // The part keeps the magic but holds zeros after it, unlike the source.
        System.arraycopy("GGUF".getBytes(), 0, part, 0, 4);
        Files.write(new File(destination("b.gguf") + ".part").toPath(), part);
        restart(item("b", "b.gguf", "paused", part.length));
        list("downloads.resume", "b");
        assertEquals("completed", ended("b.gguf").getString("status"));
        byte[] expected = source.clone();
        // The expected file takes its first 1000 bytes from the part and the rest from the source,
        // which only holds if the resume asked for bytes from 1000 onwards instead of starting
        // over.
        System.arraycopy(part, 0, expected, 0, part.length);
        assertArrayEquals(expected, Files.readAllBytes(destination("b.gguf").toPath()));
    }

    @Test
    public void aConnectionThatEndsEarlyFailsAndKeepsThePart() throws Exception {
        open(null);
        // A one-connection server with a backlog of 1, standing in for the hub in this test.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket client = server.accept()) {
                client.getInputStream().read(new byte[4096]);
                // Promises 2000 bytes, sends 1000, then closes the connection.
                client.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 2000\r\n\r\n" + "x".repeat(1000)).getBytes());
            } catch (Exception ignored) {
            }
        }).start();
        restart(item("s", "s.gguf", "paused", 0).put("sourceUrl", "http://127.0.0.1:" + server.getLocalPort() + "/s.gguf"));
        list("downloads.resume", "s");
        assertEquals("The download stopped early (1000 of 2000 bytes). Try again.", ended("s.gguf").getString("error"));
        // The 1000 bytes received stay in the part for a later resume.
        assertEquals(1000, new File(destination("s.gguf") + ".part").length());
        server.close();
    }

    @Test
    public void aPartLongerThanTheFileRestartsFromZero() throws Exception {
        open(null);
        byte[] source = Files.readAllBytes(TinyGguf.write(hubFile("c.gguf"), 3).toPath());
        // A part 10 bytes longer than the whole file cannot be continued, so the resume must start
        // from zero.
        Files.write(new File(destination("c.gguf") + ".part").toPath(), new byte[source.length + 10]);
        restart(item("c", "c.gguf", "interrupted", source.length + 10));
        list("downloads.resume", "c");
        assertEquals("completed", ended("c.gguf").getString("status"));
        assertArrayEquals(source, Files.readAllBytes(destination("c.gguf").toPath()));
    }

    @Test
    public void bytesThatAreNotGgufFail() throws Exception {
        open(null);
        // An HTML page saved under a .gguf name, such as a sign-in page would give.
        Files.writeString(hubFile("junk.gguf").toPath(), "<html>sign in</html>");
        value(page.call("catalog.download", "{\"repoId\":\"me/tiny\",\"files\":[{\"filename\":\"junk.gguf\"}]}"));
        assertEquals("The downloaded file is not a valid GGUF model.", ended("junk.gguf").getString("error"));
        // No file is left at the destination after the check fails.
        assertFalse(destination("junk.gguf").exists());
    }

    @Test
    public void theSavedListSurvivesARestartAndTheListActionsChangeIt() throws Exception {
        open(null);
        TinyGguf.write(hubFile("q.gguf"), 4);
        File part = new File(destination("p.gguf") + ".part");
        Files.write(part.toPath(), new byte[10]);
        // One item per status; the part file written above belongs to the paused p.gguf.
        restart(item("done", "d.gguf", "completed", 5), item("run", "r.gguf", "downloading", 0),
                item("p", "p.gguf", "paused", 10), item("q", "q.gguf", "queued", 0), item("f", "f.gguf", "failed", 0));
        // An item saved as downloading comes back as interrupted after the restart.
        assertEquals("d.gguf=completed r.gguf=interrupted p.gguf=paused q.gguf=queued f.gguf=failed",
                statuses(list("downloads.list", null)));
        list("downloads.cancel", "p");
        // Cancel deletes the item's part file.
        assertFalse(part.exists());
        list("downloads.remove", "f");
        // f is gone after remove, p shows canceled, and pauseAll turns the queued q into paused
        // while leaving the interrupted r as it is.
        assertEquals("d.gguf=completed r.gguf=interrupted p.gguf=canceled q.gguf=paused", statuses(list("downloads.pauseAll", null)));
        // clearCompleted drops both the completed and the canceled item.
        assertEquals("r.gguf=interrupted q.gguf=paused", statuses(list("downloads.clearCompleted", null)));
        list("downloads.remove", "r");
        list("downloads.resumeAll", null);
        // resumeAll restarts the paused q, which the hub has, so it completes.
        assertEquals("completed", ended("q.gguf").getString("status"));
    }
}
