package com.renrivia.app;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Thin wrapper over the JNI surface of the {@code locyllama} native library.
 *
 * <p>Simple accessors are synchronized on the class; loading and unloading a
 * model are serialised under {@code LOAD_LOCK}.</p>
 */
public final class LlamaEngine {

    static {
        // Loading in the static initializer means the first use of any member pulls in the native
        // library. If it cannot be found, that first use fails.
        System.loadLibrary("locyllama");
    }

    private LlamaEngine() {}

    // Volatile because load and unload write these under LOAD_LOCK, not the class monitor that
    // the accessors hold.
    private static volatile String loadedPath = null;
    private static volatile String infoJson = "{}";
    private static volatile int contextSize = 0;

    private static final Object LOAD_LOCK = new Object();

    public static synchronized void init() { nativeInit(); }

    public static synchronized String systemInfo() { return nativeSystemInfo(); }

    public static synchronized String loadedPath() { return loadedPath; }

    public static synchronized String info() { return infoJson; }

    public static synchronized String diag() { return nativeDiag(); }

    public static synchronized int contextSize() { return contextSize; }

    public static synchronized boolean isLoaded() { return loadedPath != null; }

    public static synchronized boolean isBusy() { return nativeBusy(); }

    public static int load(String path, int threads, int contextRequested) {
        synchronized (LOAD_LOCK) {
            // Any model already loaded is released before the next one is loaded, so only one
            // model is ever resident. If the new load then fails, isLoaded() reports false.
            if (loadedPath != null) { nativeUnload(); loadedPath = null; contextSize = 0; infoJson = "{}"; }
            long handle = nativeLoad(path, threads, contextRequested);
            // A zero handle is the native side's only failure signal. The state has already been
            // reset at this point.
            if (handle == 0L) throw new IllegalStateException(
                    "The model could not be loaded. The file may be incomplete, or this device may not have "
                            + "enough free memory for it.");
            loadedPath = path;
            infoJson = nativeInfo();
            try {
                // The native info may report a context size different from the one requested. A
                // missing key or unparsable JSON falls back to the requested size.
                contextSize = new JSONObject(infoJson).optInt("context", contextRequested);
            } catch (Exception ignored) {
                contextSize = contextRequested;
            }
            return contextSize;
        }
    }

    public static void unload() {
        synchronized (LOAD_LOCK) {
            nativeUnload();
            loadedPath = null;
            contextSize = 0;
            infoJson = "{}";
        }
    }

    /**
     * This takes no lock, so it can be called from another thread while generate() is blocking.
     */
    public static void stop() { nativeStop(); }

    /**
     * Runs one generation synchronously on the calling thread.  Pieces are
     * pushed to {@link Sink} by the native side as they are produced.
     */
    public static String generate(JSONArray messages, String system, int maxTokens,
                                  float temperature, float topP, int seed, Sink sink) {
        // The two arrays stay aligned by index. A null or non-object entry becomes a "user"
        // message with empty content.
        int count = messages.length();
        String[] roles = new String[count];
        String[] contents = new String[count];
        for (int i = 0; i < count; i++) {
            JSONObject message = messages.optJSONObject(i);
            roles[i] = message == null ? "user" : message.optString("role", "user");
            contents[i] = message == null ? "" : message.optString("content", "");
        }
        return nativeChat(roles, contents, system, maxTokens, temperature, topP, seed, sink);
    }

    /** Callbacks invoked by the native side during generation. */
    public static class Sink {

        /**
         * Both callbacks are no-ops by default, so subclasses override only what they need.
         */
        public void emit(String piece) {}

        public void stats(int promptTokens, int completionTokens, int firstTokenMs, long elapsedMs) {}
    }

    private static native void nativeInit();
    private static native String nativeSystemInfo();
    private static native long nativeLoad(String path, int threads, int contextRequested);
    private static native void nativeUnload();
    private static native String nativeInfo();
    private static native String nativeDiag();
    private static native boolean nativeBusy();
    private static native void nativeStop();

    private static native String nativeChat(String[] roles, String[] contents, String system,
                                            int maxTokens, float temp, float topP, int seed, Sink sink);
}
