package com.renrivia.app;

import de.kherud.llama.InferenceParameters;
import de.kherud.llama.LlamaIterator;
import de.kherud.llama.LlamaModel;
import de.kherud.llama.LlamaOutput;
import de.kherud.llama.ModelParameters;
import de.kherud.llama.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library liblocyllama (llama.cpp behind JNI), which is not built here:
 * a Robolectric shadow of LlamaEngine's nine native methods that hands the work on to llama.cpp
 * through the de.kherud:llama package. Listed in robolectric.properties.
 */
@Implements(LlamaEngine.class)
public class ShadowLlamaEngine {

    private static LlamaModel model;
    private static String path;
    private static int threads, context;
    private static volatile boolean busy, stop;

    @Implementation
    protected static void nativeInit() { }

    @Implementation
    protected static String nativeSystemInfo() {
        return "llama.cpp (de.kherud:llama 4.2.0) · CPU threads "
                + (threads > 0 ? threads : Runtime.getRuntime().availableProcessors());
    }

    @Implementation
    protected static long nativeLoad(String modelPath, int threadCount, int contextRequested) {
        try {
            model = new LlamaModel(new ModelParameters().setModel(modelPath).setCtxSize(contextRequested)
                    .setThreads(threadCount).disableLog());
        } catch (Throwable error) {
            return 0L;
        }
        path = modelPath;
        threads = threadCount;
        context = contextRequested;
        return 1L;
    }

    @Implementation
    protected static void nativeUnload() {
        if (model != null) model.close();
        model = null;
        path = null;
        context = 0;
    }

    @Implementation
    protected static String nativeInfo() {
        try {
            return new JSONObject().put("context", context).put("threads", threads)
                    .put("model", path == null ? JSONObject.NULL : path).toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    @Implementation
    protected static String nativeDiag() {
        try {
            return new JSONObject().put("engine", "llama.cpp").put("model", path == null ? JSONObject.NULL : path)
                    .put("threads", threads).put("context", context).put("busy", busy).toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    @Implementation
    protected static boolean nativeBusy() { return busy; }

    @Implementation
    protected static void nativeStop() { stop = true; }

    @Implementation
    protected static String nativeChat(String[] roles, String[] contents, String system, int maxTokens,
                                       float temp, float topP, int seed, LlamaEngine.Sink sink) {
        LlamaModel current = model;
        if (current == null) return "No model is loaded.";
        busy = true;
        stop = false;
        try {
            List<Pair<String, String>> messages = new ArrayList<>();
            for (int i = 0; i < roles.length; i++) {
                messages.add(new Pair<>("assistant".equals(roles[i]) ? "assistant" : "user", contents[i]));
            }
            String prompt = current.applyTemplate(new InferenceParameters("")
                    .setMessages(system == null || system.isEmpty() ? null : system, messages));
            int promptTokens = current.encode(prompt).length;
            long started = System.nanoTime();
            int firstMs = 0, completion = 0;
            LlamaIterator tokens = current.generate(new InferenceParameters(prompt).setNPredict(maxTokens)
                    .setTemperature(temp).setTopP(topP).setSeed(seed)).iterator();
            while (tokens.hasNext()) {
                if (stop) {
                    tokens.cancel();
                    break;
                }
                LlamaOutput output = tokens.next();
                if (output.text.isEmpty()) continue;
                if (completion++ == 0) firstMs = (int) Math.max(1, (System.nanoTime() - started) / 1_000_000);
                sink.emit(output.text);
            }
            sink.stats(promptTokens, completion, firstMs, Math.max(1, (System.nanoTime() - started) / 1_000_000));
            return null;
        } catch (Exception error) {
            return error.getMessage() == null ? error.toString() : error.getMessage();
        } finally {
            busy = false;
        }
    }
}
