/*
 * Keeps a persistent queue of model file downloads from Hugging Face and runs them one at a time
 * on a single background thread, reporting progress to the UI and to a foreground notification.
 * Calls that change the queue update item state under the instance lock. They then save the list
 * to shared preferences and emit a list event, and start the worker where work may now be waiting.
 * The worker streams each file into a ".part" file, resuming with an HTTP Range request when one
 * exists, and renames it into place when done. Pause and cancel reach a running transfer through
 * volatile ids and the item's paused flag, which are checked between buffer reads. A finished GGUF
 * model is loaded into the engine if nothing is loaded yet.
 */
package com.renrivia.app;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Downloader {
  /**
   * Mutable state of one download, written both by the worker thread and by UI calls. The status
   * strings used are queued, downloading, paused, interrupted, failed, canceled and completed.
   */
  public static final class Item {
    String id, filename, repoId, sourceUrl, destination, status = "queued", error, createdAt = ModelStore.iso(System.currentTimeMillis()), completedAt, kind = "model";
    long totalBytes, receivedBytes;
    boolean paused, gated;
    double speed;

    /**
     * Null fields become JSONObject.NULL. etaSeconds is remaining bytes divided by speed, and only
     * when speed is above 1 byte/s; for example 600 MB left at 10 MB/s gives 60.
     */
    JSONObject toJson() throws Exception {
      JSONObject o = new JSONObject();
      o.put("id", id);
      o.put("filename", filename);
      o.put("repoId", repoId == null ? JSONObject.NULL : repoId);
      o.put("sourceUrl", sourceUrl);
      o.put("destination", destination);
      o.put("totalBytes", totalBytes);
      o.put("receivedBytes", receivedBytes);
      o.put("status", status);
      o.put("error", error == null ? JSONObject.NULL : error);
      o.put("createdAt", createdAt);
      o.put("completedAt", completedAt == null ? JSONObject.NULL : completedAt);
      o.put("speedBytesPerSecond", speed);
      o.put("kind", kind);
      o.put("gated", gated);
      o.put("etaSeconds", speed > 1 ? Math.max(0, (totalBytes - receivedBytes) / speed) : JSONObject.NULL);
      return o;
    }

    /**
     * Status falls back to "queued" and kind to "model". Speed and paused are never written by
     * toJson, so a reloaded item starts with speed 0 and paused false.
     */
    static Item fromJson(JSONObject o) {
      Item i = new Item();
      i.id = o.optString("id");
      i.filename = o.optString("filename");
      i.repoId = o.isNull("repoId") ? null : o.optString("repoId");
      i.sourceUrl = o.optString("sourceUrl");
      i.destination = o.optString("destination");
      i.totalBytes = o.optLong("totalBytes");
      i.receivedBytes = o.optLong("receivedBytes");
      i.status = o.optString("status", "queued");
      i.error = o.isNull("error") ? null : o.optString("error");
      i.createdAt = o.optString("createdAt");
      i.completedAt = o.isNull("completedAt") ? null : o.optString("completedAt");
      i.kind = o.optString("kind", "model");
      i.gated = o.optBoolean("gated");
      return i;
    }
  }

  private static final String PREFS = "locy_downloads", KEY = "items";
  private static Downloader instance;
  private final Context context;
  private final List<Item> items = new ArrayList<>();
  private final AtomicBoolean workerRunning = new AtomicBoolean(false);
  /**
   * One-slot signals read by the worker on every buffer. A newer call overwrites an id the worker
   * has not consumed yet.
   */
  private volatile String cancelId, pauseId;

  private Downloader(Context context) {
    this.context = context;
    load();
  }

  /**
   * Holds the application context, so the singleton never keeps an Activity alive.
   */
  public static synchronized Downloader get(Context context) {
    if (instance == null) instance = new Downloader(context.getApplicationContext());
    return instance;
  }

  public synchronized JSONArray list() {
    JSONArray a = new JSONArray();
    // An item that fails to serialize is left out of the array without an error.
    for (Item i: items) try {a.put(i.toJson());} catch (Exception ignored) {}
    return a;
  }

  /**
   * Picks the most recently modified scanned model that is not a projector and is a non-empty
   * file. It loads that model only when the engine has nothing loaded.
   */
  public synchronized void ensureStarter() {
    JSONArray models = ModelStore.scan(context);
    File pick = null;
    for (int i = 0; i < models.length(); i++) {
      JSONObject m = models.optJSONObject(i);
      if (m == null || m.optBoolean("projector")) continue;
      String p = m.optString("path");
      if (p == null || p.isEmpty()) continue;
      File f = new File(p);
      if (!f.isFile() || f.length() == 0) continue;
      if (pick == null || f.lastModified() > pick.lastModified()) pick = f;
    }
    if (pick != null && LlamaEngine.loadedPath() == null) loadQuietly(pick);
  }

  /**
   * Returns 0 when the activity service is missing or the query throws, so callers must treat 0 as
   * unknown.
   */
  private static long totalMemoryBytes() {
    try {
      ActivityManager am = (ActivityManager) LocyApplication.instance.getSystemService(Context.ACTIVITY_SERVICE);
      if (am == null) return 0;
      ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
      am.getMemoryInfo(mi);
      return mi.totalMem;
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Entries without a filename are skipped, as are files already present and non-empty in the
   * downloads directory. Each new item is inserted at the front, and the worker takes the first
   * queued item. So within a batch of A then B, B is listed and downloaded first. Only the newly
   * created items are returned.
   */
  public synchronized JSONArray enqueue(String repoId, JSONArray files) {
    List<Item> created = new ArrayList<>();
    for (int i = 0; i < files.length(); i++) {
      JSONObject file = files.optJSONObject(i);
      if (file == null) continue;
      String filename = file.optString("filename");
      if (filename.isEmpty()) continue;
      // The local name is the last path segment ("q4/model.gguf" becomes "model.gguf"), while the
      // URL below keeps the full repo path.
      String safe = filename.contains("/") ? filename.substring(filename.lastIndexOf('/') + 1) : filename;
      File dest = new File(ModelStore.downloadsDir(context), safe);
      if (dest.exists() && dest.length() > 0) continue;
      Item it = new Item();
      it.id = UUID.randomUUID().toString();
      it.filename = safe;
      it.repoId = repoId;
      it.sourceUrl = "https://huggingface.co/" + repoId + "/resolve/main/" + encodePath(filename) + "?download=true";
      it.destination = dest.getAbsolutePath();
      it.totalBytes = file.optLong("sizeBytes", 0);
      it.status = "queued";
      items.add(0, it);
      created.add(it);
    }
    persist();
    emitList();
    startWorker();
    MainActivity.ensureNotificationPermission();
    JSONArray out = new JSONArray();
    for (Item it : created) try {out.put(it.toJson());} catch (Exception ignored) {}
    return out;
  }

  /**
   * Encodes each segment separately so the slashes stay literal; "dir/a b.gguf" becomes
   * "dir/a%20b.gguf".
   */
  private static String encodePath(String path) {
    StringBuilder sb = new StringBuilder();
    String[] parts = path.split("/");
    for (int i = 0; i < parts.length; i++) {
      if (i > 0) sb.append('/');
      sb.append(Uri.encode(parts[i]));
    }
    return sb.toString();
  }

  /**
   * pauseId is set even if the item is only queued. If that item later starts, the worker pauses
   * it on its first read.
   */
  public void pause(String id) {
    pauseId = id;
    synchronized (this) {
      for (Item i: items) if (i.id.equals(id) && "downloading".equals(i.status)) i.paused = true;
    }
  }

  /**
   * Requeues paused, interrupted or failed items and clears their error. Canceled and completed
   * items are left as they are.
   */
  public void resume(String id) {
    synchronized (this) {
      for (Item i: items) if (i.id.equals(id) && ("paused".equals(i.status) || "interrupted".equals(i.status) || "failed".equals(i.status))) {
        i.status = "queued";
        i.paused = false;
        i.error = null;
      }
    }
    persist();
    emitList();
    startWorker();
  }

  /**
   * The partial file is deleted here even for an item that is not running. A running transfer also
   * sees cancelId at its next read, deletes again and emits "removed".
   */
  public void cancel(String id) {
    cancelId = id;
    synchronized (this) {
      for (Item i: items) if (i.id.equals(id)) {
        i.status = "canceled";
        i.paused = true;
        deletePartial(i);
      }
    }
    persist();
    emitList();
  }

  /**
   * Only drops the entry from the list. No file is deleted here, and a transfer already running
   * keeps its own reference to the item.
   */
  public void remove(String id) {
    synchronized (this) {
      items.removeIf(i -> i.id.equals(id));
    }
    persist();
    emitList();
  }

  /**
   * Queued items become paused at once. Downloading items are only flagged, and the worker turns
   * them into "paused" at its next read.
   */
  public void pauseAll() {
    synchronized (this) {
      for (Item i: items) if ("downloading".equals(i.status) || "queued".equals(i.status)) {
        i.paused = true;
        if ("queued".equals(i.status)) i.status = "paused";
      }
    }
    persist();
    emitList();
  }

  public void resumeAll() {
    synchronized (this) {
      for (Item i: items) if ("paused".equals(i.status) || "interrupted".equals(i.status) || "failed".equals(i.status)) {
        i.status = "queued";
        i.paused = false;
        i.error = null;
      }
    }
    persist();
    emitList();
    startWorker();
  }

  public void clearCompleted() {
    synchronized (this) {
      items.removeIf(i -> "completed".equals(i.status) || "canceled".equals(i.status));
    }
    persist();
    emitList();
  }

  private void deletePartial(Item i) {
    File p = new File(i.destination + ".part");
    if (p.exists()) p.delete();
  }

  /**
   * Runs before the instance is published. A status of "downloading" on disk means the process
   * ended mid-transfer, so it becomes "interrupted" and needs an explicit resume. Malformed JSON
   * stops parsing but keeps the items already read.
   */
  private synchronized void load() {
    String raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
    if (raw == null) return;
    try {
      JSONArray a = new JSONArray(raw);
      for (int i = 0; i < a.length(); i++) {
        Item it = Item.fromJson(a.getJSONObject(i));
        if ("downloading".equals(it.status)) it.status = "interrupted";
        items.add(it);
      }
    } catch (Exception ignored) {}
  }

  /**
   * apply() writes asynchronously. Every save also refreshes or stops the notification service.
   */
  private synchronized void persist() {
    try {
      JSONArray a = new JSONArray();
      for (Item i: items) a.put(i.toJson());
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, a.toString()).apply();
    } catch (Exception ignored) {}
    syncService();
  }

  /**
   * Sums over queued and downloading items only, and stops the service when there are none. For
   * 250 MB received of 1000 MB the percent is 25. Any item of unknown size makes the bar
   * indeterminate.
   */
  private void syncService() {
    int count = 0;
    long got = 0, total = 0;
    String first = null;
    boolean indeterminate = false;
    for (Item i: items) {
      if (!"queued".equals(i.status) && !"downloading".equals(i.status)) continue;
      count++;
      if (first == null) first = i.filename;
      got += i.receivedBytes;
      total += i.totalBytes;
      if (i.totalBytes <= 0) indeterminate = true;
    }
    if (count == 0) {
      DownloadService.stop(context);
      return;
    }
    int percent = total > 0 ? (int) Math.max(0, Math.min(100, got * 100 / total)) : 0;
    String title = count == 1 ? context.getString(R.string.download_title_one, first) : context.getString(R.string.download_title_many, count);
    String text = total > 0
        ? context.getString(R.string.download_progress, humanBytes(got), humanBytes(total), percent)
        : context.getString(R.string.download_starting);
    DownloadService.push(context, title, text, percent, indeterminate || total <= 0);
  }

  /**
   * 1536 gives "1.5 KB", 150 MiB gives "150 MB". Units stop at TB, so larger values show as
   * thousands of TB.
   */
  private static String humanBytes(long bytes) {
    if (bytes < 1024) return bytes + " B";
    double value = bytes / 1024.0;
    String[] units = {"KB", "MB", "GB", "TB"};
    int u = 0;
    while (value >= 1024 && u < units.length - 1) {
      value /= 1024;
      u++;
    }
    return String.format(Locale.US, value >= 100 ? "%.0f %s" : "%.1f %s", value, units[u]);
  }

  private void emitList() {
    // Carries an empty payload, unlike the typed per-item events from emit.
    MainActivity.emit("downloads:event", new JSONObject());
  }

  private void emit(Item item, String type) {
    try {
      JSONObject o = new JSONObject();
      o.put("type", type);
      o.put("item", item.toJson());
      MainActivity.emit("downloads:event", o);
    } catch (Exception ignored) {}
  }

  private void startWorker() {
    // getAndSet lets only one worker thread exist at a time, so downloads never run concurrently.
    if (workerRunning.getAndSet(true)) return;
    Thread thread = new Thread(() -> {
      try {
        while (true) {
          Item next = null;
          // Rescans under the lock before each download, so items queued or paused in the meantime
          // are seen. The loop ends when nothing queued and unpaused is left.
          synchronized (this) {
            for (Item i: items) if ("queued".equals(i.status) && !i.paused) {next = i; break;}
          }
          if (next == null) break;
          run(next);
        }
      } finally {
        workerRunning.set(false);
      }
    }, "locy-downloader");
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Runs on the worker thread without the instance lock and mutates the item directly.
   */
  private void run(Item item) {
    item.status = "downloading";
    item.paused = false;
    emit(item, "update");
    HttpURLConnection conn = null;
    File part = new File(item.destination + ".part");
    long existing = part.exists() ? part.length() : 0;
    try {
      URL url = new URL(item.sourceUrl);
      conn = (HttpURLConnection) url.openConnection();
      conn.setRequestProperty("User-Agent", "LOCY/1.0 (Android)");
      conn.setConnectTimeout(25000);
      conn.setReadTimeout(30000);
      conn.setInstanceFollowRedirects(true);
      if (existing > 0) conn.setRequestProperty("Range", "bytes=" + existing + "-");
      int code = conn.getResponseCode();
      // 416 means the saved offset is not satisfiable, so the request is repeated without a Range
      // header.
      if (code == 416) {
        existing = 0;
        conn.disconnect();
        conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("User-Agent", "LOCY/1.0 (Android)");
        conn.setConnectTimeout(25000);
        conn.setReadTimeout(30000);
        conn.setInstanceFollowRedirects(true);
        code = conn.getResponseCode();
      }
      if (code == 401 || code == 403) throw new IllegalStateException("This model is gated. It cannot be downloaded without a Hugging Face token.");
      if (code != 200 && code != 206) throw new IllegalStateException("The download server returned HTTP " + code + ".");
      // A 200 means the server sent the whole file instead of the range. The old partial file is
      // removed so the file restarts at byte 0.
      if (code == 200) {
        existing = 0;
        if (part.exists() && !part.delete()) throw new IllegalStateException("The partial file could not be reset.");
      }
      long length = conn.getContentLengthLong();
      boolean exactLength = length > 0;
      // For a 206 the content length covers only the remainder, so 400 MB already saved plus 600
      // MB sent gives 1000 MB. With no length, the size from enqueue stays.
      long total = length > 0 ? existing + length : item.totalBytes;
      if (total > 0) item.totalBytes = total;
      item.receivedBytes = existing;
      // Appends only when resuming from existing bytes; otherwise the part file is truncated.
      try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(part, existing > 0)) {
        byte[] buffer = new byte[128 * 1024];
        long lastEmit = 0, windowStart = System.currentTimeMillis(), windowBytes = 0;
        int n;
        while ((n = in.read(buffer)) > 0) {
          // Signals are checked before each chunk is written, so at most one read buffer is
          // discarded. The finally block still disconnects.
          if (item.id.equals(cancelId)) {
            cancelId = null;
            item.status = "canceled";
            deletePartial(item);
            persist();
            emit(item, "removed");
            return;
          }
          if (item.id.equals(pauseId)) {
            pauseId = null;
            item.paused = true;
            item.status = "paused";
            item.speed = 0;
            persist();
            emit(item, "update");
            return;
          }
          if (item.paused) {
            pauseId = null;
            item.status = "paused";
            item.speed = 0;
            persist();
            emit(item, "update");
            return;
          }
          out.write(buffer, 0, n);
          item.receivedBytes += n;
          windowBytes += n;
          long now = System.currentTimeMillis();
          // Saves and emits at most about every 300 ms. Speed is smoothed, so a previous 10 MB/s
          // and a window rate of 20 MB/s give 14 MB/s.
          if (now - lastEmit > 300) {
            double elapsed = (now - windowStart) / 1000.0;
            if (elapsed > 0.3) {
              double rate = windowBytes / elapsed;
              item.speed = item.speed > 0 ? item.speed * 0.6 + rate * 0.4 : rate;
              windowBytes = 0;
              windowStart = now;
            }
            lastEmit = now;
            persist();
            emit(item, "update");
          }
        }
      }
      File dest = new File(item.destination);
      // The check applies only when the server reported a length, so a total that came from
      // enqueue is never enforced.
      long expected = exactLength ? item.totalBytes : 0;
      long actual = part.length();
      // A known length that wasn't reached means the connection dropped mid-stream. The part is
      // kept, so a resume continues from its length.
      if (expected > 0 && actual != expected) {
        throw new IllegalStateException("The download stopped early (" + actual + " of " + expected + " bytes). Try again.");
      }
      if (dest.exists() && !dest.delete()) throw new IllegalStateException("The existing model file could not be replaced.");
      if (!part.renameTo(dest)) throw new IllegalStateException("The downloaded model could not be moved into place.");
      // Reject files that don't look like GGUF models.
      if (dest.getName().toLowerCase().endsWith(".gguf") && !ModelStore.looksLikeGguf(dest)) {
        dest.delete();
        throw new IllegalStateException("The downloaded file is not a valid GGUF model.");
      }
      // Uses the real file size, so a size guessed at enqueue never ends up smaller than what was
      // received.
      item.receivedBytes = dest.length();
      item.totalBytes = Math.max(item.totalBytes, item.receivedBytes);
      item.speed = 0;
      item.status = "completed";
      item.completedAt = ModelStore.iso(System.currentTimeMillis());
      persist();
      // Loads the model before announcing completion, so the completion event fires after any load
      // attempt.
      autoLoad(item);
      DownloadService.notifyDone(context, item.filename);
      emit(item, "completed");
      MainActivity.emit("runtime:event", jsonOf("changed"));
    } catch (Exception error) {
      // A part file from a 206 response is kept on failure, so resume continues from its length.
      item.status = "failed";
      item.speed = 0;
      item.error = error.getMessage() == null ? error.toString() : error.getMessage();
      persist();
      emit(item, "update");
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  /**
   * Skips files that are not .gguf, multimodal projector files whose names contain "mmproj", and
   * any case where a model is already loaded.
   */
  private void autoLoad(Item item) {
    String name = item.filename == null ? "" : item.filename.toLowerCase(Locale.US);
    if (!name.endsWith(".gguf") || name.contains("mmproj")) return;
    if (LlamaEngine.loadedPath() != null) return;
    File file = new File(item.destination);
    if (!file.isFile() || file.length() == 0) return;
    loadQuietly(file);
  }

  private void loadQuietly(File file) {
    try {
      int cores = Runtime.getRuntime().availableProcessors();
      // Uses one core fewer than available, clamped to 2..6: 8 cores give 6, 4 give 3, 2 give 2.
      int threads = Math.max(2, Math.min(6, cores - 1));
      LlamaEngine.load(file.getAbsolutePath(), threads, 2048);
      MainActivity.emit("runtime:event", jsonOf("changed"));
    } catch (Exception ignored) {}
  }

  private static JSONObject jsonOf(String type) {
    JSONObject o = new JSONObject();
    try {o.put("type", type);} catch (Exception ignored) {}
    return o;
  }

  /**
   * Null maps to "queued"; any other value is only lowercased.
   */
  public static String humanStatus(String status) {
    return status == null ? "queued" : status.toLowerCase(Locale.US);
  }
}
