/*
 * Finds, describes, imports and deletes GGUF model files in the app's private models folder and,
 * with storage access, in a public Download/LOCY folder. files merges both folders, and scan turns
 * each file into JSON through entry, which reads the header with readGguf to report its context
 * length or a parse error. readGguf walks the little-endian key-value table, keeping the
 * architecture string and integer values and passing over the rest through skipValue, scalarSize
 * and skip. delete and importUri check names against the same listing and the GGUF magic; the
 * loaded state comes from LlamaEngine.
 */
package com.renrivia.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** The model files on the device: their folders, the list, the GGUF header, delete and import. */
final class ModelStore {

    private ModelStore() {}

    /** What the GGUF header tells about a model; zero where the header lacks the key. */
    static final class Gguf {
        /**
         * Read under the architecture's prefix, for example llama.context_length when
         * general.architecture is llama.
         */
        int contextLength;
        int blockCount;
    }

    /**
     * UTC timestamp with milliseconds and a trailing Z; a new formatter on each call, because
     * SimpleDateFormat is not thread-safe.
     */
    static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    static File modelsDir(Context context) {
        File dir = new File(context.getFilesDir(), "models");
        // Created on every call so callers can list or write at once; the result of mkdirs is not
        // checked.
        dir.mkdirs();
        return dir;
    }

    static boolean storageAccessAvailable(Context context) {
        // From Android R all-files access is checked; older versions check the read permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return Environment.isExternalStorageManager();
        return context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /** With storage access, downloads land in Download/LOCY where the user can see them. */
    static File downloadsDir(Context context) {
        // Without access the private models folder also serves as the downloads folder, which
        // files detects so that it does not list it twice.
        if (!storageAccessAvailable(context)) return modelsDir(context);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "LOCY");
        dir.mkdirs();
        return dir;
    }

    /** Every .gguf file of the models and downloads folders, each folder read once. */
    private static List<File> files(Context context) {
        List<File> out = new ArrayList<>();
        File models = modelsDir(context), downloads = downloadsDir(context);
        File[] dirs = models.equals(downloads) ? new File[] { models } : new File[] { models, downloads };
        for (File dir : dirs) {
            File[] files = dir.listFiles();
            // listFiles gives null when the folder is missing or unreadable; that folder is passed
            // over.
            if (files == null) continue;
            for (File file : files) {
                if (file.isFile() && file.getName().toLowerCase(Locale.US).endsWith(".gguf")) out.add(file);
            }
        }
        return out;
    }

    /** The list entry of every model file. */
    static JSONArray scan(Context context) {
        JSONArray out = new JSONArray();
        for (File file : files(context)) {
            // An entry that throws is left out, so one bad file does not fail the whole list.
            try { out.put(entry(file)); } catch (Exception ignored) { }
        }
        return out;
    }

    private static JSONObject entry(File file) throws Exception {
        JSONObject o = new JSONObject();
        o.put("path", file.getAbsolutePath());
        o.put("name", file.getName());
        o.put("sizeBytes", file.length());
        o.put("modifiedAt", iso(file.lastModified()));
        o.put("loaded", file.getAbsolutePath().equals(LlamaEngine.loadedPath()));
        // A name containing mmproj, in any case, marks the file as a projector.
        o.put("projector", file.getName().toLowerCase(Locale.US).contains("mmproj"));
        // A zero-length file counts as incomplete, and the check below gives it no parse error.
        o.put("incomplete", file.length() == 0);
        Gguf meta = readGguf(file);
        if (meta == null && file.length() > 0) o.put("parseError", "The GGUF header could not be read.");
        // JSON null when the header could not be read; 0 when it was read but lacks the key.
        o.put("contextLength", meta == null ? JSONObject.NULL : meta.contextLength);
        return o;
    }

    static long totalBytes(Context context) {
        long total = 0;
        for (File file : files(context)) total += file.length();
        return total;
    }

    static boolean looksLikeGguf(File file) {
        byte[] magic = new byte[4];
        try (InputStream in = new FileInputStream(file)) {
            // A single read must return all four magic bytes; a shorter or unreadable file counts
            // as not GGUF.
            return in.read(magic) == 4 && "GGUF".equals(new String(magic, StandardCharsets.US_ASCII));
        } catch (IOException e) {
            return false;
        }
    }

    /** Reads the key-value header of a GGUF v2/v3 file; null when it is not one or is cut short. */
    static Gguf readGguf(File file) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            byte[] magic = new byte[4];
            in.readFully(magic);
            // GGUF stores numbers little-endian while DataInputStream reads big-endian, so every
            // number read here is byte-reversed.
            int version = Integer.reverseBytes(in.readInt());
            if (!"GGUF".equals(new String(magic, StandardCharsets.US_ASCII)) || version < 2 || version > 3) return null;
            // Skips the 8-byte tensor count; only the key-value count after it is used.
            in.readLong();
            long count = Long.reverseBytes(in.readLong());
            String architecture = null;
            Map<String, Long> numbers = new HashMap<>();
            for (long i = 0; i < count; i++) {
                String key = readString(in);
                int type = Integer.reverseBytes(in.readInt());
                // Type 4 is widened as unsigned, type 5 sign-extended, and types 10 and 11 kept as
                // 64-bit values; an architecture key of another type, and every other type, goes
                // to skipValue.
                if (type == 8 && key.equals("general.architecture")) architecture = readString(in);
                else if (type == 4) numbers.put(key, Integer.toUnsignedLong(Integer.reverseBytes(in.readInt())));
                else if (type == 5) numbers.put(key, (long) Integer.reverseBytes(in.readInt()));
                else if (type == 10 || type == 11) numbers.put(key, Long.reverseBytes(in.readLong()));
                else skipValue(in, type);
            }
            Gguf meta = new Gguf();
            // With no architecture key the prefix becomes the text "null", so both lookups miss
            // and give 0; intValue keeps only the low 32 bits of larger values.
            meta.contextLength = numbers.getOrDefault(architecture + ".context_length", 0L).intValue();
            meta.blockCount = numbers.getOrDefault(architecture + ".block_count", 0L).intValue();
            return meta;
        } catch (Exception e) {
            return null;
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        long length = Long.reverseBytes(in.readLong());
        // Negative lengths and lengths over 1 MiB (1,048,576 bytes) are refused before the buffer
        // is allocated.
        if (length < 0 || length > (1 << 20)) throw new IOException("Bad GGUF string length.");
        byte[] bytes = new byte[(int) length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void skipValue(DataInputStream in, int type) throws IOException {
        if (type == 8) {
            skip(in, Long.reverseBytes(in.readLong()));
        } else if (type == 9) {
            int itemType = Integer.reverseBytes(in.readInt());
            long items = Long.reverseBytes(in.readLong());
            int size = scalarSize(itemType);
            // An array of fixed-size items is skipped in one step, e.g. 1000 items of 4 bytes skip
            // 4000 bytes; strings and nested arrays are walked item by item.
            if (size > 0) skip(in, items * size);
            else for (long i = 0; i < items; i++) skipValue(in, itemType);
        } else {
            int size = scalarSize(type);
            // An unknown type leaves the stream position unknown, so the header cannot be read
            // further.
            if (size <= 0) throw new IOException("Unknown GGUF value type " + type + ".");
            skip(in, size);
        }
    }

    /** Byte size of the fixed-size GGUF value types; 0 for strings and arrays. */
    private static int scalarSize(int type) {
        switch (type) {
            case 0: case 1: case 7: return 1;
            case 2: case 3: return 2;
            case 4: case 5: case 6: return 4;
            case 10: case 11: case 12: return 8;
            default: return 0;
        }
    }

    private static void skip(DataInputStream in, long bytes) throws IOException {
        if (bytes < 0) throw new IOException("Bad GGUF length.");
        while (bytes > 0) {
            long skipped = in.skip(bytes);
            // skip may return 0 before the end; reading one byte then either moves on or throws
            // EOFException at the end, so the loop cannot spin forever.
            if (skipped <= 0) { in.readByte(); skipped = 1; }
            bytes -= skipped;
        }
    }

    /** Deletes a listed model file, unloading it first when it is the loaded one. */
    static void delete(Context context, String file) {
        File target = new File(file).getAbsoluteFile();
        // Only a file in the current listing can be deleted, so a path outside both folders or
        // without .gguf is reported as missing.
        if (!files(context).contains(target)) throw new IllegalStateException("That model file is missing.");
        // Unloads first so the engine is not left holding a deleted file.
        if (target.getAbsolutePath().equals(LlamaEngine.loadedPath())) LlamaEngine.unload();
        if (!target.delete()) throw new IllegalStateException("The model file could not be deleted.");
    }

    /** Copies a picked document into the models folder and returns its list entry. */
    static JSONObject importUri(Context context, Uri uri) throws Exception {
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            // The display name from the first row; a failed query falls back to the last path
            // segment.
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        } catch (Exception ignored) { }
        if (name == null) name = uri.getLastPathSegment();
        // getName strips any directory part, e.g. "a/b/m.gguf" becomes "m.gguf", so the copy lands
        // directly in the models folder.
        name = name == null ? "" : new File(name).getName();
        if (!name.toLowerCase(Locale.US).endsWith(".gguf")) {
            throw new IllegalStateException("The phone engine runs GGUF models only. Pick a .gguf file.");
        }
        // A file of the same name already in the folder is overwritten.
        File dest = new File(modelsDir(context), name);
        try {
            try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(dest)) {
                if (in == null) throw new IOException("The picked file could not be read.");
                byte[] buffer = new byte[128 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            }
            if (!looksLikeGguf(dest)) {
                throw new IllegalStateException("This file is not a valid GGUF model. Download it again or pick another file.");
            }
        } catch (Exception e) {
            // A failed or non-GGUF copy is removed so no broken file appears in the list, then the
            // error is rethrown.
            dest.delete();
            throw e;
        }
        return entry(dest);
    }
}
