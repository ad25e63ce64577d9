/*
 * Splits a byte payload into blocks of at most 64 KiB for the parts of a message, joins blocks
 * back into one array, and gzips or un-gzips a payload. Compression works on the whole payload
 * before it is split, so reading a compressed part means joining its blocks first and only then
 * inflating them.
 */
package com.company.product.socket.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Cuts a payload into blocks of at most {@link #BLOCK_SIZE} bytes and joins them back.
 */
public final class MessagePartBlockUtils {

    /**
     * 65536 bytes; a 150000-byte payload becomes three blocks of 65536, 65536 and 18928 bytes.
     */
    public static final int BLOCK_SIZE = 64 * 1024;

    private MessagePartBlockUtils() {
    }

    public static List<byte[]> toBlocks(byte[] payload) {
        List<byte[]> blocks = new ArrayList<>();
        // A null or empty payload both give an empty list, which fromBlocks turns back into a
        // zero-length array.
        if (payload == null) {
            return blocks;
        }
        for (int offset = 0; offset < payload.length; offset += BLOCK_SIZE) {
            blocks.add(Arrays.copyOfRange(payload, offset, Math.min(payload.length, offset + BLOCK_SIZE)));
        }
        return blocks;
    }

    public static byte[] fromBlocks(List<byte[]> blocks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (blocks != null) {
            for (byte[] block : blocks) {
                out.writeBytes(block);
            }
        }
        return out.toByteArray();
    }

    /** The payload of blocks that were gzip-compressed as a whole. */
    public static byte[] fromCompressedBlocks(List<byte[]> blocks) {
        // The gzip stream runs across block borders, so all blocks are joined before inflating.
        // Bad gzip data comes out as an UncheckedIOException.
        try (GZIPInputStream in = new GZIPInputStream(new java.io.ByteArrayInputStream(fromBlocks(blocks)))) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static byte[] compress(byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, so the bytes are read only after the try
        // block.
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(payload);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
