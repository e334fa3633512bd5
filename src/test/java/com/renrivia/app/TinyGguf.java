/*
 * Builds the whole file in one in-memory buffer through chainable little-endian writers, then
 * writes it out at once. write fixes the vocabulary and tensor shapes first, then emits the
 * header, metadata, tensor directory and padded data. The directory's offsets and the data loop
 * walk the same tensor list, so both must keep its order.
 */
package com.renrivia.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Writes a tiny GGUF v3 llama model (random F32 weights, byte-fallback vocab) that llama.cpp
 * loads and runs. Run as a program it writes the files named as arguments.
 */
public final class TinyGguf {

    /**
     * CONTEXT and BLOCKS go into the metadata, and the model tests read them back as 256 and 2.
     */
    static final int CONTEXT = 256, BLOCKS = 2, EMBED = 16, FF = 32;
    private static final String[] WORDS = {"▁hello", "▁world", "▁the", "▁a", "▁is", "▁model", "▁phone", "▁yes", "▁no", "."};

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public static void main(String[] args) throws IOException {
        // File i gets seed i + 1, so each argument gets different weights.
        for (int i = 0; i < args.length; i++) write(new File(args[i]), i + 1);
    }

    /** Writes the model; SEED varies the weights so that two files differ. */
    static File write(File file, long seed) throws IOException {
        // List order fixes the ids: <unk> 0, <s> 1, </s> 2, the byte tokens 3 to 258, the words
        // 259 to 268, 269 in all. The unknown, bos and eos ids below rely on this order.
        List<String> tokens = new ArrayList<>(List.of("<unk>", "<s>", "</s>"));
        for (int b = 0; b < 256; b++) tokens.add(String.format("<0x%02X>", b));
        tokens.addAll(List.of(WORDS));
        int vocab = tokens.size();

        List<Object[]> tensors = new ArrayList<>();
        tensors.add(new Object[] {"token_embd.weight", new long[] {EMBED, vocab}});
        tensors.add(new Object[] {"output_norm.weight", new long[] {EMBED}});
        for (int b = 0; b < BLOCKS; b++) {
            for (String n : new String[] {"attn_q", "attn_k", "attn_v", "attn_output"}) tensors.add(new Object[] {"blk." + b + "." + n + ".weight", new long[] {EMBED, EMBED}});
            tensors.add(new Object[] {"blk." + b + ".attn_norm.weight", new long[] {EMBED}});
            tensors.add(new Object[] {"blk." + b + ".ffn_norm.weight", new long[] {EMBED}});
            tensors.add(new Object[] {"blk." + b + ".ffn_gate.weight", new long[] {EMBED, FF}});
            tensors.add(new Object[] {"blk." + b + ".ffn_up.weight", new long[] {EMBED, FF}});
            tensors.add(new Object[] {"blk." + b + ".ffn_down.weight", new long[] {FF, EMBED}});
        }

        TinyGguf g = new TinyGguf();
        // Magic, version 3, the tensor count (2 + 9 per block = 20), and the metadata key count of
        // 17, which must match the key calls below.
        g.bytes("GGUF".getBytes(StandardCharsets.US_ASCII)).u32(3).u64(tensors.size()).u64(17);
        // Each key's type number pairs with the writer that follows it: 4 with u32, 6 with f32, 8
        // with str, and 9 with an element type, a u64 count and that many elements.
        g.key("general.architecture", 8).str("llama");
        g.key("general.name", 8).str("tiny");
        g.key("llama.context_length", 4).u32(CONTEXT);
        g.key("llama.embedding_length", 4).u32(EMBED);
        g.key("llama.block_count", 4).u32(BLOCKS);
        g.key("llama.feed_forward_length", 4).u32(FF);
        g.key("llama.attention.head_count", 4).u32(2);
        g.key("llama.attention.head_count_kv", 4).u32(2);
        g.key("llama.rope.dimension_count", 4).u32(EMBED / 2);
        g.key("llama.attention.layer_norm_rms_epsilon", 6).f32(1e-5f);
        g.key("tokenizer.ggml.model", 8).str("llama");
        g.key("tokenizer.ggml.tokens", 9).u32(8).u64(vocab);
        for (String t : tokens) g.str(t);
        g.key("tokenizer.ggml.scores", 9).u32(6).u64(vocab);
        // The byte tokens and the three specials score 0, and word i scores -i, so ▁hello at 259
        // gets -259.
        for (int i = 0; i < vocab; i++) g.f32(i < 259 ? 0f : -i);
        g.key("tokenizer.ggml.token_type", 9).u32(5).u64(vocab);
        // 2 for <unk>, 3 for <s> and </s>, 6 for the 256 byte tokens, and 1 for the words.
        for (int i = 0; i < vocab; i++) g.u32(i == 0 ? 2 : i < 3 ? 3 : i < 259 ? 6 : 1);
        g.key("tokenizer.ggml.unknown_token_id", 4).u32(0);
        g.key("tokenizer.ggml.bos_token_id", 4).u32(1);
        g.key("tokenizer.ggml.eos_token_id", 4).u32(2);

        long offset = 0;
        for (Object[] t : tensors) {
            long[] dims = (long[]) t[1];
            g.str((String) t[0]).u32(dims.length);
            for (long d : dims) g.u64(d);
            // A type field of 0, then the offset from the padded start of the data, so the first
            // tensor sits at 0.
            g.u32(0).u64(offset);
            // Four bytes per element, rounded up to 32. token_embd has 16 x 269 = 4304 elements,
            // which is 17216 bytes and already a multiple of 32.
            offset += align(elements(dims) * 4);
        }
        g.pad();
        Random random = new Random(seed);
        for (Object[] t : tensors) {
            String name = (String) t[0];
            // Elements come in storage order, so in token_embd element i belongs to token i /
            // EMBED; elements 32 to 47 form row 2, which is </s>.
            for (long i = 0; i < elements((long[]) t[1]); i++) {
                // Wide token rows and a zero row for </s> keep the end token unlikely, so a reply
                // runs to maxTokens.
                if (name.contains("norm")) g.f32(1f);
                else if (name.startsWith("token_embd")) g.f32(i / EMBED == 2 ? 0f : (float) random.nextGaussian() * 2f);
                else g.f32((float) random.nextGaussian() * 0.2f);
            }
            // The padding after each tensor matches the align step used for the offsets above.
            g.pad();
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(file)) {
            f.write(g.out.toByteArray());
        }
        return file;
    }

    private static long elements(long[] dims) {
        long n = 1;
        for (long d : dims) n *= d;
        return n;
    }

    private static long align(long n) { return (n + 31) / 32 * 32; }

    private TinyGguf pad() {
        while (out.size() % 32 != 0) out.write(0);
        return this;
    }

    private TinyGguf key(String key, int type) { return str(key).u32(type); }

    private TinyGguf str(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        return u64(b.length).bytes(b);
    }

    private TinyGguf u32(int v) { return bytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array()); }

    private TinyGguf u64(long v) { return bytes(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).array()); }

    private TinyGguf f32(float v) { return bytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(v).array()); }

    private TinyGguf bytes(byte[] b) {
        out.write(b, 0, b.length);
        return this;
    }
}
