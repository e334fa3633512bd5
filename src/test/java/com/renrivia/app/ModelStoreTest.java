/*
 * Checks the models.* methods, storage access and hardware.snapshot through page.call, which sends
 * one JSON request over the bridge and waits for its envelope; value and error read the result or
 * the error text out of it. Each test calls open first, with a folder of model files or null.
 * listed asks models.list afresh each time, so it sees deletes and imports. The expected 256 and 2
 * are the CONTEXT and BLOCKS that TinyGguf writes.
 */
package com.renrivia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** The model files jobs: list, header, plan, delete, import, storage and storage access. */
public class ModelStoreTest extends AppTest {

    /**
     * Returns the first models.list entry named NAME, or null when there is none, as after a
     * delete or a refused import.
     */
    private JSONObject listed(String name) throws Exception {
        JSONArray models = value(page.call("models.list", "{}")).getJSONArray("models");
        for (int i = 0; i < models.length(); i++) {
            if (models.getJSONObject(i).getString("name").equals(name)) return models.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void listCountsModelsAndFlagsUnreadableOnes() throws Exception {
        File dir = models("a.gguf", "b.gguf");
        // A .gguf file holding text counts as a model but cannot be parsed, while notes.txt is
        // expected to be left out of the counts.
        Files.writeString(new File(dir, "broken.gguf").toPath(), "not a model");
        // Gives broken.gguf a modification time far in the past, older than any file written
        // during the run.
        new File(dir, "broken.gguf").setLastModified(1_600_000_000_000L);
        Files.writeString(new File(dir, "notes.txt").toPath(), "ignored");
        open(dir);
        JSONObject list = value(page.call("models.list", "{}"));
        JSONObject counts = list.getJSONObject("counts");
        // Three .gguf files in total, one needing attention (broken.gguf) and one loaded (b.gguf,
        // checked below).
        assertEquals(3, counts.getInt("total"));
        assertEquals(1, counts.getInt("attention"));
        assertEquals(1, counts.getInt("loaded"));
        // For the same folder, the list's byte total and the storage report's managed total must
        // agree.
        assertEquals(list.getLong("totalBytes"), value(page.call("models.storage", "{}")).getLong("totalManagedBytes"));
        JSONObject b = listed("b.gguf");
        assertTrue(b.getBoolean("loaded"));
        assertEquals(256, b.getInt("contextLength"));
        assertFalse(b.has("parseError"));
        assertEquals("The GGUF header could not be read.", listed("broken.gguf").getString("parseError"));
    }

    @Test
    public void headerIsReadOrRefused() throws Exception {
        File model = TinyGguf.write(temp.newFile("m.gguf"), 1);
        ModelStore.Gguf meta = ModelStore.readGguf(model);
        assertEquals(256, meta.contextLength);
        assertEquals(2, meta.blockCount);
        File cut = temp.newFile("cut.gguf");
        // By TinyGguf's layout, 600 bytes keep the magic, the version and the first keys,
        // llama.context_length among them, but end inside the tokenizer.ggml.tokens array. So
        // readGguf must refuse the file even though the values it reports are present, while
        // looksLikeGguf still accepts it.
        Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(model.toPath()), 600));
        assertNull(ModelStore.readGguf(cut));
        assertTrue(ModelStore.looksLikeGguf(cut));
        try (RandomAccessFile version = new RandomAccessFile(cut, "rw")) {
            // Offset 4 is the low byte of the little-endian version, which TinyGguf writes as 3,
            // so this turns it into 1.
            version.seek(4);
            version.write(1);
        }
        assertNull(ModelStore.readGguf(cut));
        assertFalse(ModelStore.looksLikeGguf(temp.newFile("empty.gguf")));
    }

    @Test
    public void planCapsContextAtTheModelsOwn() throws Exception {
        open(models("a.gguf"));
        String path = listed("a.gguf").getString("path");
        JSONObject plan = value(page.call("models.plan", new JSONObject().put("path", path).toString()));
        assertEquals(256, plan.getInt("contextLength"));
        assertEquals(2, plan.getInt("blockCount"));
        // The shift gives whole GiB, rounded down. With 6 GiB reported the expected tier is mid,
        // with 2 GiB it is tiny. The expectation follows whatever RAM the plan reports.
        long gib = plan.getLong("totalRamBytes") >> 30;
        assertEquals(gib < 3 ? "tiny" : gib < 5 ? "low" : gib < 9 ? "mid" : "high", plan.getString("tier"));
        assertFalse(plan.getBoolean("tooLarge"));
    }

    @Test
    public void deleteRemovesAListedModelAndUnloadsIt() throws Exception {
        open(models("a.gguf"));
        String path = listed("a.gguf").getString("path");
        // Opening a folder that holds one model is expected to load it.
        assertEquals(path, LlamaEngine.loadedPath());
        assertTrue(value(page.call("models.delete", new JSONObject().put("file", path).toString())).getBoolean("deleted"));
        assertNull(listed("a.gguf"));
        assertFalse(LlamaEngine.isLoaded());
        // Deleting the same path a second time must fail, because the file is gone.
        assertEquals("That model file is missing.", error(page.call("models.delete", new JSONObject().put("file", path).toString())));
    }

    @Test
    public void importCopiesAPickedModelAndRefusesOtherFiles() throws Exception {
        open(null);
        // This uses send, not call, because the answer only comes once the picker closes, and call
        // would wait for it before pick could run.
        page.send("models.import", "{}");
        page.pick(TinyGguf.write(temp.newFile("picked.gguf"), 3));
        // The first response on this page is the import's, since nothing else was sent after open.
        JSONObject imported = value(page.await(m -> m.kind.equals("response")).json);
        assertFalse(imported.getBoolean("canceled"));
        assertEquals("picked.gguf", imported.getJSONArray("results").getJSONObject(0).getString("name"));
        assertEquals(256, listed("picked.gguf").getInt("contextLength"));

        File text = temp.newFile("notes.txt");
        File fake = temp.newFile("fake.gguf");
        Files.writeString(fake.toPath(), "hello");
        // An empty .txt file, a .gguf file holding plain text, and null, which cancels the picker;
        // each is expected to give an error.
        for (File refused : new File[] { text, fake, null }) {
            // Clears the previous round so that await sees only this round's response.
            page.messages.clear();
            page.send("models.import", "{}");
            page.pick(refused);
            error(page.await(m -> m.kind.equals("response")).json);
        }
        // Only the canceled round is left after the loop, and its error is the no-selection text.
        assertEquals("No file was selected.", error(page.messages.get(0).json));
        assertNull(listed("fake.gguf"));
    }

    @Test
    public void storageAccessIsAskedInSettingsAndTheResultReachesThePage() throws Exception {
        open(null);
        JSONObject access = value(page.call("models.storageAccess", "{}"));
        // While all-files access is granted, before the mode is changed below, the reported path
        // is ModelStore.downloadsDir.
        assertTrue(access.getBoolean("allFiles"));
        assertEquals(ModelStore.downloadsDir(page.activity).getAbsolutePath(), access.getString("path"));
        AppOpsManager ops = (AppOpsManager) page.activity.getSystemService(Context.APP_OPS_SERVICE);
        // Denies MANAGE_EXTERNAL_STORAGE to this app's uid, after which the path falls back to
        // ModelStore.modelsDir.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, page.activity.getApplicationInfo().uid,
                page.activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        access = value(page.call("models.storageAccess", "{}"));
        assertFalse(access.getBoolean("allFiles"));
        assertEquals(ModelStore.modelsDir(page.activity).getAbsolutePath(), access.getString("path"));

        assertTrue(value(page.call("models.requestAccess", "{}")).getBoolean("started"));
        // requestAccess only reports started; pump runs the main-thread work before the started
        // activity is looked up.
        page.pump();
        ShadowActivity.IntentForResult settings = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.getAction());
        assertEquals(MainActivity.REQUEST_ALL_FILES_ACCESS, settings.requestCode);
        // Answers RESULT_OK from the settings screen. The page is then expected to get a
        // runtime:event and an event on the models channel.
        shadowOf(page.activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        page.await(m -> m.name.equals("runtime:event"));
        assertEquals("models", page.await(m -> m.name.equals("models:changed")).json.getString("channel"));
    }

    @Test
    public void hardwareSnapshotRevealAndFileUrl() throws Exception {
        open(null);
        JSONObject snapshot = value(page.call("hardware.snapshot", "{}"));
        long total = 0;
        // MemTotal is given in kB, so 2048 becomes 2097152 bytes; the test needs a /proc/meminfo
        // file to read.
        for (String line : Files.readAllLines(new File("/proc/meminfo").toPath())) {
            if (line.startsWith("MemTotal:")) total = Long.parseLong(line.split("\\s+")[1]) * 1024;
        }
        assertEquals(total, snapshot.getJSONObject("memory").getLong("totalBytes"));
        assertEquals(ModelStore.modelsDir(page.activity).getAbsolutePath(),
                snapshot.getJSONArray("storage").getJSONObject(0).getString("mount"));
        // With no file given, reveal reports false and fileUrl gives no url.
        assertFalse(value(page.call("models.reveal", "{}")).getBoolean("revealed"));
        assertEquals("", value(page.call("models.fileUrl", "{}")).getString("url"));
    }
}
