/*
 * Drives model loading, runtime status, diagnostics and chat inference through page calls, using
 * small GGUF files made by models. load sends models.load for a file in the app's models folder
 * and answers name and context length, activeModel reduces runtime.status to the first runtime's
 * status and active label, and chat sends inference.start and returns the call id that await
 * matches. The tests cover the restore at start, switching and unloading, refusal of bad files,
 * streamed deltas checked against the final content and stats, and a busy refusal followed by
 * stop.
 */
package com.renrivia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

/** Load, unload, chat, stop, runtime status, diagnostics and the restore at start. */
public class EngineTest extends AppTest {

    private String load(File dir, String name, String extra) throws Exception {
        // extra is spliced into the JSON as it stands, e.g. ,"contextLength":128.
        String path = new File(ModelStore.modelsDir(page.activity), name).getAbsolutePath();
        JSONObject loaded = value(page.call("models.load", "{\"path\":" + JSONObject.quote(path) + extra + "}"));
        return loaded.getString("modelName") + " " + loaded.getInt("contextLength");
    }

    private static String activeModel(JSONObject status) throws Exception {
        // "-" stands for no active model, so an unloaded engine reads "offline -".
        return status.getJSONArray("runtimes").getJSONObject(0).getString("status") + " "
                + (status.isNull("active") ? "-" : status.getJSONObject("active").getJSONObject("model").getString("label"));
    }

    private String chat(String requestId, int maxTokens) {
        // maxTokens caps how many deltas the reply can stream; requestId is separate from the call
        // id that send returns.
        return page.send("inference.start", "{\"requestId\":\"" + requestId + "\",\"messages\":[{\"role\":\"user\","
                + "\"content\":\"hello\"}],\"maxTokens\":" + maxTokens + "}");
    }

    @Test
    public void restoreLoadsTheNewestUsableModel() throws Exception {
        File dir = models("old.gguf", "new.gguf", "newer-mmproj.gguf");
        // new.gguf is newer than old.gguf, newer-mmproj.gguf is a projector, and newest.gguf,
        // created now and newest of all, is empty, so only new.gguf remains as the newest usable
        // model.
        new File(dir, "newest.gguf").createNewFile();
        open(dir);
        assertEquals("ready new.gguf", activeModel(value(page.call("runtime.status", "{}"))));
    }

    @Test
    public void loadSwitchesModelsWithThePlannedOrGivenContext() throws Exception {
        File dir = models("a.gguf", "b.gguf");
        open(dir);
        // Without a given context the load plans 256 for this file.
        assertEquals("a.gguf 256", load(dir, "a.gguf", ""));
        assertEquals("ready a.gguf", activeModel(value(page.call("runtime.status", "{}"))));
        // A given contextLength of 128 replaces the planned value and shows in diagnostics below.
        assertEquals("b.gguf 128", load(dir, "b.gguf", ",\"contextLength\":128"));
        JSONObject diagnostics = value(page.call("diagnostics", "{}"));
        assertTrue(diagnostics.getBoolean("isLoaded"));
        assertEquals(128, diagnostics.getInt("contextAllocated"));
        assertTrue(diagnostics.getLong("memoryTotalBytes") > 0);

        assertTrue(value(page.call("models.unload", "{}")).getBoolean("unloaded"));
        assertEquals("offline -", activeModel(value(page.call("runtime.status", "{}"))));
        assertFalse(value(page.call("diagnostics", "{}")).getBoolean("isLoaded"));
        // After unload a chat is refused, with the refusal arriving as the call's response.
        String id = chat("c0", 8);
        assertEquals("Load a model before sending a message.",
                error(page.await(m -> m.kind.equals("response") && m.name.equals(id)).json));
    }

    @Test
    public void loadRefusesMissingForeignAndBrokenFiles() throws Exception {
        open(null);
        File bin = temp.newFile("model.bin");
        File broken = temp.newFile("broken.gguf");
        Files.writeString(broken.toPath(), "not a model");
        // A path outside the listed folders is reported as missing.
        assertEquals("That model file is missing.", error(page.call("models.load", "{\"path\":\"/nowhere.gguf\"}")));
        // A file without the .gguf extension is refused by name alone.
        assertTrue(error(page.call("models.load", "{\"path\":" + JSONObject.quote(bin.getPath()) + "}")).startsWith("The phone engine runs GGUF models only."));
        // A .gguf name whose bytes lack the GGUF magic is refused as invalid.
        assertTrue(error(page.call("models.load", "{\"path\":" + JSONObject.quote(broken.getPath()) + "}")).startsWith("This file is not a valid GGUF model."));
        assertFalse(LlamaEngine.isLoaded());
    }

    @Test
    public void chatStreamsDeltasAndEndsWithStats() throws Exception {
        open(models("a.gguf"));
        String id = chat("c1", 24);
        assertEquals("c1", value(page.await(m -> m.kind.equals("response") && m.name.equals(id)).json).getString("requestId"));
        JSONObject done = page.event("inference", "done");
        StringBuilder streamed = new StringBuilder();
        int deltas = 0;
        for (Page.Message m : page.messages) {
            if (m.name.equals("inference") && m.json.getString("type").equals("delta")) {
                streamed.append(m.json.getString("delta"));
                deltas++;
            }
        }
        assertEquals("start", page.event("inference", "start").getString("type"));
        // More than one delta shows the reply was streamed, and at most 24 respects maxTokens.
        assertTrue(deltas > 1 && deltas <= 24);
        assertEquals(streamed.toString(), done.getString("content"));
        JSONObject stats = done.getJSONObject("stats");
        // Each delta counts as one completion token.
        assertEquals(deltas, stats.getInt("completionTokens"));
        assertTrue(stats.getInt("promptTokens") > 0);
        assertTrue(stats.getDouble("tokensPerSecond") > 0);
    }

    @Test
    public void aSecondChatIsRefusedWhileBusyAndStopEndsAsStopped() throws Exception {
        open(models("a.gguf"));
        // A budget of 400 tokens keeps the first reply running while the second is sent.
        chat("long", 400);
        // Waiting for a delta makes sure the first reply is already being written.
        page.await(m -> m.name.equals("inference") && m.json.optString("type").equals("delta"));
        String second = chat("second", 8);
        assertEquals("A reply is already being written.",
                error(page.await(m -> m.kind.equals("response") && m.name.equals(second)).json));
        value(page.call("inference.stop", "{}"));
        JSONObject stopped = page.event("inference", "stopped");
        assertEquals("long", stopped.getString("requestId"));
        assertTrue(stopped.getString("content").length() > 0);
        // A stopped reply never sends done.
        for (Page.Message m : page.messages) assertFalse(m.json.optString("type").equals("done"));
    }
}
