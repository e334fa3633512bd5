package com.renrivia.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app for a test through the page stand-in, as the start does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    Page page;

    /** A fresh start: the singletons that outlive a test in the shared sandbox are cleared first. */
    Page open(File models) throws Exception {
        forgetDownloader();
        if (LlamaEngine.isLoaded()) LlamaEngine.unload();
        return page = Page.open(models);
    }

    /** Drops the Downloader singleton, so that the next use loads the saved list as a new process does. */
    static void forgetDownloader() throws Exception {
        Field downloader = Downloader.class.getDeclaredField("instance");
        downloader.setAccessible(true);
        downloader.set(null, null);
    }

    /** A folder of tiny models, each one second newer than the one before. */
    File models(String... names) throws Exception {
        File dir = temp.newFolder();
        for (int i = 0; i < names.length; i++) {
            TinyGguf.write(new File(dir, names[i]), i + 1).setLastModified(1_700_000_000_000L + i * 1000L);
        }
        return dir;
    }

    static JSONObject value(JSONObject envelope) throws Exception {
        assertTrue(envelope.toString(), envelope.getBoolean("ok"));
        return envelope.optJSONObject("value");
    }

    static String error(JSONObject envelope) throws Exception {
        assertFalse(envelope.toString(), envelope.getBoolean("ok"));
        return envelope.getString("error");
    }
}
