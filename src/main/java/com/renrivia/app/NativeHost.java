/*
 * Serves the web page's bridge calls on Android. request takes an id, a method name and JSON
 * arguments, and each answer goes back through MainActivity.resolve as an envelope holding ok plus
 * either value or error. Most methods run through dispatch on a shared cached thread pool, and
 * anything that touches the UI is posted to the main-thread handler. Device facts come from
 * /proc/meminfo, Build and StatFs, model files from ModelStore, and generation from LlamaEngine.
 * Inference replies at once with its request id, then streams events on the inference channel,
 * while model changes signal runtime:event.
 */
package com.renrivia.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridge called from the WebView: answers requests by id with a JSON
 * envelope and emits runtime and inference events back to the page.
 */
public final class NativeHost {

    /**
     * Used for system services, package and native-library info, ModelStore paths and starting
     * intents; the intents must be started from the main thread, which is why callers post to
     * MAIN.
     */
    private final Activity activity;
    /**
     * Static so the static completeImport can share it with instance calls. A cached pool grows as
     * needed, so a long generate call does not hold up other requests.
     */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool();
    /**
     * Handler on the main looper. Bridge calls arrive on a WebView background thread, so
     * clipboard, intent and task calls are posted here instead of being run directly.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Wall-clock milliseconds of the last successful loadModel, and 0 until then. runtimeStatus
     * reports it as startedAt and uses the current time while it is still 0.
     */
    private long loadedAt;
    /**
     * Id of the generation in flight, or null. It is volatile because inference.stop writes it on
     * the bridge thread while the generation worker reads it after generate returns. A null there
     * is what turns the outcome into stopped instead of done.
     */
    private volatile String activeRequestId;

    NativeHost(Activity activity) {
        this.activity = activity;
    }

    /**
     * Entry point from JavaScript. The reply is never a return value: it always arrives later
     * through respond or fail under the same id. An argument string that is null or empty becomes
     * an empty object, so dispatch can call opt getters without null checks.
     */
    @JavascriptInterface
    public void request(final String id, final String method, final String argsJson) {
        final JSONObject args;
        try {
            args = (argsJson == null || argsJson.isEmpty()) ? new JSONObject() : new JSONObject(argsJson);
        } catch (Exception e) {
            // A parse error answers the request right away and skips dispatch, so the page still
            // gets a failed envelope for that id.
            fail(id, "Malformed request: " + e.getMessage());
            return;
        }

        // These two are answered without going through the worker pool.
        switch (method) {
            // Stop runs inline so that it is not queued behind other pool work.
            case "inference.stop":
                LlamaEngine.stop();
                // Clearing the id before replying marks the running generation as stopped. Its
                // worker sees null once generate returns and emits stopped with the partial text
                // instead of done.
                activeRequestId = null;
                respond(id, new JSONObject());
                return;
            // Import gets no reply here. The id is parked in pendingImportId and answered later,
            // either by pickModelFile if no picker exists or by completeImport once the picker
            // returns.
            case "models.import":
                pendingImportId = id;
                MAIN.post(this::pickModelFile);
                return;
            default:
                break;
        }

        // Every other method runs off the bridge thread. Any exception thrown by dispatch,
        // including the unknown-method one, becomes a failed envelope, and a message-less
        // exception falls back to its toString.
        WORKERS.execute(() -> {
            try {
                Object result = dispatch(method, args);
                // A null result is swapped for JSONObject.NULL because org.json's put drops a key
                // whose value is null, which would leave the envelope with no value field.
                respond(id, result == null ? JSONObject.NULL : result);
            } catch (Exception e) {
                fail(id, e.getMessage() == null ? e.toString() : e.getMessage());
            }
        });
    }

    /**
     * Static, so it holds one pending import at a time across all instances. A second
     * models.import before the first resolves overwrites the earlier id.
     */
    private static String pendingImportId;

    /**
     * Maps method names to handlers and returns the value placed in the envelope, which may be a
     * JSONObject, a JSONArray or a Boolean. Names not listed here throw, so the page receives the
     * fixed mobile-build message.
     */
    private Object dispatch(String method, JSONObject args) throws Exception {
        switch (method) {
            // ---- system ----
            case "system.info": return systemInfo();
            case "system.copy":
                final String text = args.optString("text");
                // The clipboard write is posted to the main thread, so copied:true is sent before
                // the write has actually run.
                MAIN.post(() -> {
                    ClipboardManager cm = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
                    if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("LOCY", text));
                });
                return new JSONObject().put("copied", true);
            case "system.openExternal":
                final Uri target = Uri.parse(args.optString("url"));
                // lowercase turns a missing scheme into an empty string. A bare host or a mailto:
                // link therefore fails the check, and the request returns opened:false without
                // starting anything.
                final String scheme = lowercase(target.getScheme());
                if (!"http".equals(scheme) && !"https".equals(scheme)) {
                    return new JSONObject().put("opened", false);
                }
                // Start failures such as no browser are swallowed on the main thread. opened:true
                // only means the URL passed the http/https check.
                MAIN.post(() -> {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, target));
                    } catch (Exception ignored) { }
                });
                return new JSONObject().put("opened", true);
            case "system.close":
                MAIN.post(() -> activity.finishAffinity());
                return true;
            case "system.minimize":
            case "system.toggleMaximize":
                // Both names move the whole task to the background.
                MAIN.post(() -> activity.moveTaskToBack(true));
                return false;
            case "system.openDataFolder":
                return new JSONObject().put("opened", false);

            // ---- hardware (real device telemetry) ----
            case "hardware.snapshot": return hardwareSnapshot();
            case "hardware.storage":
            // Both names return the same storage summary.
            case "models.storage": return storage();

            // ---- models ----
            case "models.list": return modelsList();
            // Scan returns the same listing as list, built by a fresh ModelStore.scan each time.
            case "models.scan": return modelsList();
            case "models.load": return loadModel(args);
            case "models.unload":
                // After the engine is unloaded, the page is told to refresh its runtime view.
                LlamaEngine.unload();
                emitRuntime();
                return new JSONObject().put("unloaded", true);
            case "models.plan": return plan(args.optString("path"));
            case "models.delete":
                ModelStore.delete(activity, args.optString("file"));
                return new JSONObject().put("deleted", true);
            case "models.storageAccess": return storageAccessInfo();
            case "diagnostics": return diagnostics();
            case "models.requestAccess":
                MAIN.post(this::requestAccess);
                return new JSONObject().put("started", true);
            case "models.reveal": return new JSONObject().put("revealed", false);
            case "models.fileUrl": return new JSONObject().put("url", "");

            // ---- runtime & inference ----
            case "runtime.status": return runtimeStatus();
            case "inference.start": return startInference(args);
            case "downloads.list": return Downloader.get(activity).list();
            case "downloads.pause":
                Downloader.get(activity).pause(args.optString("id")); return true;
            case "downloads.resume":
                Downloader.get(activity).resume(args.optString("id")); return true;
            case "downloads.cancel":
                Downloader.get(activity).cancel(args.optString("id")); return true;
            case "downloads.remove":
                Downloader.get(activity).remove(args.optString("id")); return true;
            case "downloads.pauseAll":
                // Each bulk download action answers with the updated download list, not with a
                // flag.
                Downloader.get(activity).pauseAll(); return Downloader.get(activity).list();
            case "downloads.resumeAll":
                Downloader.get(activity).resumeAll(); return Downloader.get(activity).list();
            case "downloads.clearCompleted":
                Downloader.get(activity).clearCompleted(); return Downloader.get(activity).list();
            case "catalog.download":
                // A missing files array becomes an empty one, so enqueue always receives a
                // JSONArray.
                JSONArray queuedFiles = args.optJSONArray("files") == null ? new JSONArray() : args.optJSONArray("files");
                return new JSONObject().put("queued", Downloader.get(activity).enqueue(args.optString("repoId"), queuedFiles));

            // ---- audio & secrets (not supported here) ----
            case "audio.status": return audioStatus();
            case "secrets.status":
                // Fixed answer: no token is stored and no encryption is offered on this build.
                return new JSONObject().put("hfToken", false).put("encryptionAvailable", false);

            default:
                throw new IllegalStateException("This action is not available on the mobile build.");
        }
    }

    // ------------------------------------------------------------------
    // System & hardware
    // ------------------------------------------------------------------

    private JSONObject systemInfo() throws Exception {
        // Builds the app identity block. Fields that exist only on desktop hosts are filled with
        // placeholders so the page's shape stays the same.
        JSONObject o = new JSONObject();
        o.put("appVersion", activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
        o.put("name", "LOCY");
        o.put("platform", "android");
        // SUPPORTED_ABIS is ordered by preference, so index 0 is the device's main ABI. The
        // fallback covers only an empty array.
        o.put("arch", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "arm64-v8a");
        o.put("electron", "—");
        o.put("chrome", "WebView");
        o.put("node", "—");
        o.put("dataPath", ModelStore.modelsDir(activity).getAbsolutePath());
        o.put("isPackaged", true);
        o.put("encryptionAvailable", false);
        return o;
    }

    /**
     * Builds one telemetry snapshot from /proc/meminfo, Runtime, Build, SystemClock and StatFs.
     * Values the phone does not expose, such as clock speed, CPU usage and GPUs, are sent as null
     * or empty arrays.
     */
    private JSONObject hardwareSnapshot() throws Exception {
        // RAM
        long total = 0, avail = 0;
        // meminfo reports kibibytes, so values are multiplied by 1024. If the file cannot be read,
        // both totals stay 0, and usagePercent below then becomes null instead of dividing by
        // zero.
        try (RandomAccessFile r = new RandomAccessFile("/proc/meminfo", "r")) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("MemTotal:")) total = parseKilobytes(line) * 1024;
                else if (line.startsWith("MemAvailable:")) avail = parseKilobytes(line) * 1024;
            }
        } catch (Exception ignored) { }

        int cores = Runtime.getRuntime().availableProcessors();

        JSONObject cpu = new JSONObject();
        // SOC_MODEL exists from Android 12 (SDK 31) on; older phones report the hardware name.
        cpu.put("model", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && Build.SOC_MODEL != null && !"unknown".equals(Build.SOC_MODEL)
                ? Build.SOC_MODEL : Build.HARDWARE);
        cpu.put("logicalCores", cores);
        // Physical cores are estimated as half the logical count, with a floor of 1. For example,
        // 8 logical cores give 4, and 1 gives max(1, 0) = 1.
        cpu.put("physicalCores", Math.max(1, cores / 2));
        cpu.put("speedGhz", JSONObject.NULL);
        cpu.put("usagePercent", JSONObject.NULL);
        cpu.put("perCore", new JSONArray());
        // elapsedRealtime counts time since boot, including deep sleep, and is divided by 1000 for
        // seconds.
        cpu.put("uptimeSec", SystemClock.elapsedRealtime() / 1000);

        JSONObject memory = new JSONObject();
        memory.put("totalBytes", total);
        memory.put("freeBytes", avail);
        // The floor at 0 keeps used bytes from going negative if MemAvailable ever exceeds
        // MemTotal.
        memory.put("usedBytes", Math.max(0, total - avail));
        // Rounded percentage of memory in use. For example, a total of 8 GiB with 2 GiB available
        // gives (6/8)*100 = 75.
        memory.put("usagePercent", total > 0 ? Math.round((total - avail) * 100.0 / total) : JSONObject.NULL);

        JSONObject system = new JSONObject();
        system.put("hostname", Build.MODEL);
        system.put("platform", "android");
        system.put("arch", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "arm64-v8a");
        system.put("osName", "Android " + Build.VERSION.RELEASE);
        system.put("osVersion", Build.VERSION.RELEASE);
        system.put("build", Build.DISPLAY);
        system.put("uptimeSec", SystemClock.elapsedRealtime() / 1000);

        JSONArray volumes = new JSONArray();
        File dir = ModelStore.modelsDir(activity);
        // The one volume reported is the filesystem holding the models directory, measured through
        // StatFs on that path.
        StatFs stat = new StatFs(dir.getAbsolutePath());
        JSONObject vol = new JSONObject();
        vol.put("mount", dir.getAbsolutePath());
        vol.put("name", "App storage");
        vol.put("filesystem", "f2fs");
        vol.put("totalBytes", stat.getTotalBytes());
        vol.put("freeBytes", stat.getAvailableBytes());
        vol.put("usedBytes", stat.getTotalBytes() - stat.getAvailableBytes());
        volumes.put(vol);

        JSONObject capabilities = new JSONObject();
        capabilities.put("cuda", false);
        capabilities.put("metal", false);
        capabilities.put("acceleration", "CPU");

        JSONObject snapshot = new JSONObject();
        snapshot.put("timestamp", System.currentTimeMillis());
        snapshot.put("cpu", cpu);
        snapshot.put("memory", memory);
        snapshot.put("gpus", new JSONArray());
        snapshot.put("storage", volumes);
        snapshot.put("memoryModules", new JSONArray());
        snapshot.put("system", system);
        snapshot.put("capabilities", capabilities);
        return snapshot;
    }

    /**
     * Takes the second whitespace-separated token of a meminfo line. "MemTotal:   7812345 kB"
     * gives 7812345. Any line that has no number there returns 0 instead of throwing.
     */
    private static long parseKilobytes(String line) {
        try { return Long.parseLong(line.split("\\s+")[1]); } catch (Exception e) { return 0; }
    }

    /**
     * Storage summary with a single "models" category. Disk totals are for the volume holding the
     * models directory, and that one path is reported for both the models and downloads
     * directories.
     */
    private JSONObject storage() throws Exception {
        JSONArray cats = new JSONArray();
        JSONObject models = new JSONObject();
        models.put("id", "models");
        models.put("label", "Models");
        models.put("bytes", ModelStore.totalBytes(activity));
        cats.put(models);
        JSONObject disk = new JSONObject();
        File dir = ModelStore.modelsDir(activity);
        StatFs stat = new StatFs(dir.getAbsolutePath());
        disk.put("totalBytes", stat.getTotalBytes());
        disk.put("freeBytes", stat.getAvailableBytes());

        JSONObject res = new JSONObject();
        res.put("categories", cats);
        res.put("totalManagedBytes", ModelStore.totalBytes(activity));
        res.put("disk", disk);
        res.put("modelsDirectory", dir.getAbsolutePath());
        res.put("downloadsDirectory", dir.getAbsolutePath());
        return res;
    }

    /**
     * Fixed answer: no speech engines exist on this build, so both are null and neither ready flag
     * is set.
     */
    private JSONObject audioStatus() throws Exception {
        JSONObject o = new JSONObject();
        o.put("stt", JSONObject.NULL);
        o.put("tts", JSONObject.NULL);
        o.put("ready", false);
        o.put("speechReady", false);
        return o;
    }

    // ------------------------------------------------------------------
    // Models & runtime
    // ------------------------------------------------------------------

    private JSONObject modelsList() throws Exception {
        // The scan result is returned to the page unchanged. The loop only derives totals from
        // each record's sizeBytes, loaded, parseError and incomplete fields.
        JSONArray models = ModelStore.scan(activity);
        int loaded = 0, unloaded = 0, needsAttention = 0;
        long bytes = 0;
        for (int i = 0; i < models.length(); i++) {
            JSONObject m = models.getJSONObject(i);
            bytes += m.optLong("sizeBytes");
            // Every model falls into exactly one of loaded or unloaded, so the two counts always
            // add up to total.
            if (m.optBoolean("loaded")) loaded++; else unloaded++;
            // isNull is true both for a missing parseError key and for JSON null. A model counts
            // as needing attention only if it has a real parse error or is marked incomplete.
            if (!m.isNull("parseError") || m.optBoolean("incomplete")) needsAttention++;
        }
        JSONObject counts = new JSONObject();
        counts.put("total", models.length());
        counts.put("loaded", loaded);
        counts.put("unloaded", unloaded);
        counts.put("attention", needsAttention);
        JSONObject r = new JSONObject();
        // The listing reports the downloads directory, while storage and systemInfo report the
        // models directory.
        r.put("directory", ModelStore.downloadsDir(activity).getAbsolutePath());
        r.put("models", models);
        r.put("counts", counts);
        r.put("totalBytes", bytes);
        r.put("runtimeError", JSONObject.NULL);
        r.put("scannedAt", ModelStore.iso(System.currentTimeMillis()));
        return r;
    }

    /**
     * Checks run in order from cheapest to most expensive: a path to an existing file, a .gguf
     * name, ModelStore's GGUF check, then a memory fit. Only after all of them pass does
     * LlamaEngine.load run. The reply carries the context size the engine actually allocated,
     * which can differ from the one requested.
     */
    private JSONObject loadModel(JSONObject args) throws Exception {
        String path = args.optString("path");
        if (path.isEmpty() || !new File(path).isFile()) {
            throw new IllegalStateException("That model file is missing.");
        }
        File file = new File(path);
        if (!file.getName().toLowerCase().endsWith(".gguf")) {
            throw new IllegalStateException("The phone engine runs GGUF models only. Pick a .gguf file.");
        }
        if (!ModelStore.looksLikeGguf(file)) {
            throw new IllegalStateException("This file is not a valid GGUF model. Download it again or pick another file.");
        }
        // Refuse models that would not fit in the memory currently available.
        long availableRam = 0;
        try (RandomAccessFile r = new RandomAccessFile("/proc/meminfo", "r")) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("MemAvailable:")) availableRam = parseKilobytes(line) * 1024;
            }
        } catch (Exception ignored) { }
        // Refuses models larger than 92% of MemAvailable. For example, with 4 GiB available the
        // limit is about 3.95e9 bytes. When meminfo could not be read, availableRam stays 0 and
        // the check is skipped.
        if (availableRam > 0 && file.length() > availableRam * 0.92) {
            throw new IllegalStateException("This model is larger than the free memory on this device. Pick a smaller quantization.");
        }
        int context = args.optInt("contextLength", 0);
        // A context length of 0 or less in the arguments means use plan's choice, which is the
        // memory tier's size capped by the model's trained maximum.
        if (context <= 0) context = plan(path).optInt("contextLength", 4096);
        // Leaves one core free, bounded to 2 through 6 threads. For example, 8 cores give min(6,
        // 7) = 6, and 2 cores give max(2, 1) = 2.
        int threads = Math.max(2, Math.min(6, Runtime.getRuntime().availableProcessors() - 1));
        // Signalled once before the potentially long load, so the page can refresh while it waits,
        // and again after it completes.
        emitRuntime();
        int allocated = LlamaEngine.load(path, threads, context);
        loadedAt = System.currentTimeMillis();
        JSONObject r = new JSONObject();
        r.put("modelPath", path);
        r.put("modelName", new File(path).getName());
        r.put("contextLength", allocated);
        emitRuntime();
        return r;
    }

    /**
     * Suggests CPU-only load settings from total RAM and the model file. The tier is chosen by
     * total GiB, and the context is capped by the model's own maximum. A null path skips the size
     * and metadata steps and plans for a zero-byte model.
     */
    private JSONObject plan(String path) throws Exception {
        long total = 0, avail = 0;
        try (RandomAccessFile r = new RandomAccessFile("/proc/meminfo", "r")) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("MemTotal:")) total = parseKilobytes(line) * 1024;
                else if (line.startsWith("MemAvailable:")) avail = parseKilobytes(line) * 1024;
            }
        } catch (Exception ignored) { }

        // Tiers by total RAM: under 3 GiB gives 1024 tokens, under 5 gives 2048, under 9 gives
        // 4096, and anything larger gives 8192. For example, a 6 GiB phone is "mid" with 4096.
        double gb = total / (1024.0 * 1024 * 1024);
        String tier;
        int context;
        if (gb < 3) {
            tier = "tiny";
            context = 1024;
        } else if (gb < 5) {
            tier = "low";
            context = 2048;
        } else if (gb < 9) {
            tier = "mid";
            context = 4096;
        } else {
            tier = "high";
            context = 8192;
        }

        long modelSize = path == null ? 0 : new File(path).length();
        int blocks = 0;
        int modelMax = 0;
        if (path != null) {
            ModelStore.Gguf meta = ModelStore.readGguf(new File(path));
            if (meta != null) {
                modelMax = meta.contextLength;
                blocks = meta.blockCount;
            }
        }
        // Only a positive trained maximum caps the tier's size. For example, a mid-tier device
        // with a model trained on 2048 tokens plans 2048. If the metadata cannot be read, modelMax
        // stays 0 and the tier value stands.
        if (modelMax > 0 && context > modelMax) context = modelMax;

        int cores = Runtime.getRuntime().availableProcessors();
        int threads = Math.max(2, Math.min(6, cores - 1));
        // Uses the same 92% of MemAvailable rule that loadModel enforces, so a plan flagged
        // tooLarge here is one that loadModel would refuse.
        boolean tooLarge = avail > 0 && modelSize > avail * 0.92;

        JSONObject r = new JSONObject();
        r.put("auto", true);
        r.put("tier", tier);
        r.put("tierLabel", tier);
        r.put("deviceCount", 0);
        r.put("accelerator", JSONObject.NULL);
        r.put("vramTotalBytes", 0);
        r.put("vramFreeBytes", 0);
        r.put("gpuLayers", 0); // CPU only
        r.put("blockCount", blocks > 0 ? blocks : JSONObject.NULL);
        r.put("contextLength", context);
        r.put("kvType", "q8_0");
        r.put("threads", threads);
        r.put("threadsBatch", threads);
        r.put("batch", 256);
        r.put("ubatch", 128);
        r.put("flashAttn", "auto");
        r.put("warmup", false);
        r.put("estimatedVramBytes", 0);
        // Estimated RAM is file size times 1.12 plus 96 KiB per context token. For example, a
        // 1,000,000,000-byte model at 4096 tokens gives 1,120,000,000 + 402,653,184 =
        // 1,522,653,184.
        r.put("estimatedRamBytes", Math.round(modelSize * 1.12) + (long) context * 96 * 1024);
        r.put("totalRamBytes", total);
        r.put("freeRamBytes", avail);
        r.put("fit", "cpu");
        r.put("tooLarge", tooLarge);
        JSONArray warnings = new JSONArray();
        if (tooLarge) warnings.put("MODEL_TOO_LARGE_FOR_DEVICE");
        // The low-memory warning uses a 4 GiB cutoff, independent of the tier boundaries above.
        if (gb < 4) warnings.put("LOW_MEMORY_DEVICE");
        r.put("warnings", warnings);
        return r;
    }

    // ---- storage access ----

    private void pickModelFile() {
        // Runs on the main thread through MAIN. Any MIME type is offered in the picker, and the
        // .gguf checks happen later in loadModel.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // The result comes back to the activity under REQUEST_IMPORT_MODEL. The pending id
            // stays set for that path.
            activity.startActivityForResult(intent, MainActivity.REQUEST_IMPORT_MODEL);
        } catch (Exception e) {
            // If no picker can be started, the parked id is consumed and failed, so the page's
            // import request does not stay unanswered.
            String id = pendingImportId;
            pendingImportId = null;
            if (id != null) fail(id, "No file picker is available on this device.");
        }
    }

    /** Imports the picked document on a worker thread and answers the pending request. */
    static void completeImport(final Activity activity, final Uri uri, final String id) {
        // A null uri means the picker returned nothing. The request fails without touching the
        // pool.
        if (uri == null) {
            MainActivity.reply(id, false, "No file was selected.");
            return;
        }
        WORKERS.execute(() -> {
            try {
                // Copying the document can be slow, so it runs on the worker pool. The reply wraps
                // the single imported record in a results array. runtime:event then tells the page
                // to refresh its model list.
                JSONObject record = ModelStore.importUri(activity, uri);
                JSONObject r = new JSONObject();
                r.put("canceled", false);
                JSONArray results = new JSONArray();
                results.put(record);
                r.put("results", results);
                MainActivity.reply(id, true, r);
                MainActivity.emit("runtime:event", jsonType("changed"));
            } catch (Exception e) {
                MainActivity.reply(id, false, e.getMessage());
            }
        });
    }

    /**
     * Wraps a type string in {"type": ...}. The exception is swallowed here so that static callers
     * need no throws clause.
     */
    private static JSONObject jsonType(String type) {
        JSONObject o = new JSONObject();
        try { o.put("type", type); } catch (Exception ignored) { }
        return o;
    }

    private JSONObject storageAccessInfo() throws Exception {
        JSONObject o = new JSONObject();
        o.put("sdk", Build.VERSION.SDK_INT);
        // allFiles reports ModelStore's view of whether broad storage access is available. sdk
        // lets the page pick between the two permission flows in requestAccess.
        o.put("allFiles", ModelStore.storageAccessAvailable(activity));
        o.put("path", ModelStore.downloadsDir(activity).getAbsolutePath());
        return o;
    }

    private JSONObject diagnostics() throws Exception {
        // Starts from the engine's own diagnostics JSON and then adds memory and engine-state
        // keys. Any key with the same name from diag is overwritten by these values.
        JSONObject o = new JSONObject(LlamaEngine.diag());
        long total = 0, avail = 0;
        try (RandomAccessFile r = new RandomAccessFile("/proc/meminfo", "r")) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("MemTotal:")) total = parseKilobytes(line) * 1024;
                else if (line.startsWith("MemAvailable:")) avail = parseKilobytes(line) * 1024;
            }
        } catch (Exception ignored) { }
        o.put("memoryTotalBytes", total);
        o.put("memoryFreeBytes", avail);
        o.put("platform", "Android " + Build.VERSION.RELEASE);
        o.put("device", Build.MODEL);
        o.put("contextAllocated", LlamaEngine.contextSize());
        o.put("isLoaded", LlamaEngine.isLoaded());
        o.put("isBusy", LlamaEngine.isBusy());
        return o;
    }

    /**
     * On Android 11 (SDK 30) and later, opens the all-files-access settings page for this package.
     * Earlier versions use the runtime READ_EXTERNAL_STORAGE request. The request codes come from
     * MainActivity.
     */
    private void requestAccess() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                i.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(i, MainActivity.REQUEST_ALL_FILES_ACCESS);
            } else {
                activity.requestPermissions(new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE }, MainActivity.REQUEST_STORAGE_PERMISSION);
            }
        } catch (Exception ignored) {
            // If either route throws, the app's details settings page is opened as a last resort,
            // and a failure there is ignored.
            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(Uri.parse("package:" + activity.getPackageName()));
            try { activity.startActivity(i); } catch (Exception ignored2) { }
        }
    }
    // ---- runtime status ----

    private JSONObject runtimeStatus() throws Exception {
        // The loaded path decides everything that follows. With a path, the runtime is ready and
        // exactly one model entry exists. Without one, the runtime is offline, the models array is
        // empty, and active stays null.
        String path = LlamaEngine.loadedPath();
        JSONArray models = new JSONArray();
        if (path != null) {
            JSONObject m = new JSONObject();
            m.put("id", path);
            m.put("label", new File(path).getName());
            m.put("sizeBytes", new File(path).length());
            m.put("modifiedAt", ModelStore.iso(new File(path).lastModified()));
            m.put("providerId", "llamacpp");
            m.put("contextLength", LlamaEngine.contextSize());
            models.put(m);
        }
        JSONObject runtime = new JSONObject();
        runtime.put("id", "llamacpp");
        runtime.put("name", "llama.cpp");
        runtime.put("role", "Chat · GGUF");
        runtime.put("description", "The on-device engine that runs GGUF models.");
        runtime.put("docsUrl", "");
        runtime.put("kind", "chat");
        runtime.put("tasks", new JSONArray().put("chat"));
        runtime.put("endpoint", "device");
        runtime.put("status", path != null ? "ready" : "offline");
        runtime.put("error", path != null ? JSONObject.NULL : "No model is loaded.");
        runtime.put("latencyMs", 0);
        runtime.put("version", LlamaEngine.systemInfo());
        // The same models array object is placed under both runtime and provider, so both show the
        // same entries.
        runtime.put("models", models);
        runtime.put("installed", true);
        runtime.put("managed", true);
        runtime.put("checkedAt", ModelStore.iso(System.currentTimeMillis()));
        if (path != null) {
            JSONObject lp = new JSONObject();
            lp.put("modelName", new File(path).getName());
            lp.put("modelPath", path);
            lp.put("port", 0);
            // Falls back to the current time when loadedAt is still 0, which happens when the
            // engine holds a model that loadModel did not record.
            lp.put("startedAt", ModelStore.iso(loadedAt > 0 ? loadedAt : System.currentTimeMillis()));
            runtime.put("localProcess", lp);
        }

        JSONObject provider = new JSONObject();
        provider.put("id", "llamacpp");
        provider.put("name", "llama.cpp");
        provider.put("baseUrl", "device");
        provider.put("kind", "chat");
        provider.put("models", models);

        Object active = JSONObject.NULL;
        if (path != null) {
            JSONObject activeModel = new JSONObject();
            activeModel.put("providerId", "llamacpp");
            activeModel.put("providerName", "llama.cpp");
            activeModel.put("modelId", path);
            // Index 0 exists here because this branch runs only when the path is non-null, which
            // is exactly when one entry was added above.
            activeModel.put("model", models.getJSONObject(0));
            activeModel.put("baseUrl", "device");
            active = activeModel;
        }

        JSONObject environment = new JSONObject();
        environment.put("ollama", JSONObject.NULL);
        environment.put("llamaServer", JSONObject.NULL);
        environment.put("llamaSource", "bundled");
        JSONObject bundled = new JSONObject();
        bundled.put("tier", "android-arm64");
        bundled.put("dir", activity.getApplicationInfo().nativeLibraryDir);
        bundled.put("executable", "liblocyllama.so");
        environment.put("bundledLlama", bundled);
        environment.put("winget", JSONObject.NULL);
        environment.put("python", JSONObject.NULL);
        environment.put("git", JSONObject.NULL);
        // Reuses the localProcess object built above, which exists only when a model is loaded.
        environment.put("localLlama", path != null ? runtime.optJSONObject("localProcess") : JSONObject.NULL);
        environment.put("installRunning", false);

        JSONObject audio = new JSONObject();
        audio.put("stt", false);
        audio.put("tts", false);

        JSONObject status = new JSONObject();
        status.put("checkedAt", ModelStore.iso(System.currentTimeMillis()));
        status.put("runtimes", new JSONArray().put(runtime));
        status.put("providers", new JSONArray().put(provider));
        status.put("active", active);
        status.put("audio", audio);
        status.put("environment", environment);
        return status;
    }

    // ---- inference ----

    private JSONObject startInference(final JSONObject args) throws Exception {
        // Validates synchronously, so a missing model or a busy engine fails the request itself
        // instead of producing an inference error event. On success, the id is returned at once
        // and generation continues on the pool.
        final String requestId = args.optString("requestId");
        if (LlamaEngine.loadedPath() == null) {
            throw new IllegalStateException("Load a model before sending a message.");
        }
        if (LlamaEngine.isBusy()) {
            throw new IllegalStateException("A reply is already being written.");
        }
        final JSONArray messages = args.optJSONArray("messages") == null ? new JSONArray() : args.optJSONArray("messages");
        final String system = args.optString("systemPrompt", "");
        final int maxTokens = args.optInt("maxTokens", 512);
        final float temperature = (float) args.optDouble("temperature", 0.7);
        final float topP = (float) args.optDouble("topP", 0.95);
        // Masking with 0x7fffffff keeps the low 31 bits of the clock, so the cast always gives a
        // non-negative int seed.
        final int seed = (int) (System.currentTimeMillis() & 0x7fffffff);
        final String modelName = new File(LlamaEngine.loadedPath()).getName();

        // The id is set before the start event and before the worker is queued, so an
        // inference.stop arriving during generation can clear it.
        activeRequestId = requestId;
        emit("inference", inferenceEvent(requestId, "start", modelName));

        WORKERS.execute(() -> {
            final StringBuilder streamed = new StringBuilder();
            // Filled by the sink's stats callback in this order: prompt tokens, completion tokens,
            // milliseconds to first token, total duration in milliseconds. Each slot stays 0 if
            // the callback never runs.
            final long[] stats = new long[4];
            try {
                String error = LlamaEngine.generate(messages, system, maxTokens,
                        temperature, topP, seed, new LlamaEngine.Sink() {
                            @Override public void emit(String piece) {
                                streamed.append(piece);
                                JSONObject event = inferenceEvent(requestId, "delta", modelName);
                                try { event.put("delta", piece); } catch (Exception ignored) { }
                                // Qualified with the class name because, inside this anonymous
                                // Sink, a bare emit would resolve to the Sink's own emit(String).
                                NativeHost.emit("inference", event);
                            }
                            @Override public void stats(int prompt, int completion, int firstMs, long durationMs) {
                                stats[0] = prompt; stats[1] = completion; stats[2] = firstMs; stats[3] = durationMs;
                            }
                        });

                // The outcome is chosen in order. A non-empty engine error wins and carries the
                // partial text. Next, an id cleared by inference.stop gives stopped. Otherwise the
                // reply is done, with full stats.
                if (error != null && !error.isEmpty()) {
                    JSONObject event = inferenceEvent(requestId, "error", modelName);
                    event.put("message", error);
                    event.put("content", streamed.toString());
                    emit("inference", event);
                } else if (activeRequestId == null) {
                    JSONObject event = inferenceEvent(requestId, "stopped", modelName);
                    event.put("content", streamed.toString());
                    event.put("durationMs", stats[3]);
                    emit("inference", event);
                } else {
                    JSONObject messageStats = new JSONObject();
                    messageStats.put("promptTokens", stats[0]);
                    messageStats.put("completionTokens", stats[1]);
                    messageStats.put("totalTokens", stats[0] + stats[1]);
                    messageStats.put("estimated", false);
                    // Tokens per second come from completion tokens over duration. For example,
                    // 120 tokens in 4000 ms give 30.0. A zero duration gives 0 instead of dividing
                    // by zero.
                    messageStats.put("tokensPerSecond", stats[3] > 0 ? stats[1] * 1000.0 / stats[3] : 0);
                    // A zero first-token time is sent as null, meaning unknown.
                    messageStats.put("timeToFirstTokenMs", stats[2] > 0 ? stats[2] : JSONObject.NULL);
                    messageStats.put("durationMs", stats[3]);
                    JSONObject event = inferenceEvent(requestId, "done", modelName);
                    event.put("content", streamed.toString());
                    event.put("reasoning", "");
                    event.put("stats", messageStats);
                    emit("inference", event);
                }
            } catch (Exception e) {
                JSONObject event = inferenceEvent(requestId, "error", modelName);
                try { event.put("message", e.getMessage()); } catch (Exception ignored) { }
                emit("inference", event);
            } finally {
                // Cleared on every outcome so the next startInference begins with no active id,
                // and a late inference.stop finds nothing to mark. A newer request's id, set by a
                // start that came after generate returned, is left in place.
                if (requestId.equals(activeRequestId)) activeRequestId = null;
            }
        });

        JSONObject r = new JSONObject();
        r.put("requestId", requestId);
        return r;
    }

    /**
     * Common fields for every inference event. put failures are swallowed, so callers always get
     * an object back, even inside the sink callback, which cannot throw checked exceptions.
     */
    private static JSONObject inferenceEvent(String requestId, String type, String modelName) {
        JSONObject o = new JSONObject();
        try {
            o.put("requestId", requestId);
            o.put("type", type);
            o.put("model", modelName);
            o.put("provider", "llama.cpp");
            o.put("providerId", "llamacpp");
            o.put("vision", false);
        } catch (Exception ignored) { }
        return o;
    }

    private void emitRuntime() {
        emit("runtime:event", jsonType("changed"));
    }

    // ------------------------------------------------------------------
    // Plumbing
    // ------------------------------------------------------------------

    private static void respond(String id, Object value) {
        try {
            JSONObject env = new JSONObject();
            env.put("ok", true);
            env.put("value", value);
            MainActivity.resolve(id, env.toString());
        } catch (Exception e) {
            fail(id, e.getMessage());
        }
    }

    private static void fail(String id, String message) {
        // Never throws, so callers, including respond's catch block, can use it as the last step.
        // A null message becomes a generic text, so the error field is always present.
        try {
            JSONObject env = new JSONObject();
            env.put("ok", false);
            env.put("error", message == null ? "The request failed." : message);
            MainActivity.resolve(id, env.toString());
        } catch (Exception ignored) { }
    }

    /**
     * Package-level passthrough to MainActivity's event delivery, used by this class and by the
     * anonymous inference sink.
     */
    static void emit(String channel, JSONObject payload) {
        MainActivity.emit(channel, payload);
    }

    /**
     * Public accessors for the parked import id, so that code outside this class can read or
     * replace it.
     */
    public static String pendingImportId() {
        return pendingImportId;
    }

    public static void setPendingImportId(String id) {
        pendingImportId = id;
    }

    /**
     * A null becomes an empty string, and Locale.US keeps the lowercasing from depending on the
     * device's language, so scheme comparisons give the same result everywhere.
     */
    static String lowercase(String s) {
        return s == null ? "" : s.toLowerCase(Locale.US);
    }
}
