/*
 * Builds a log summary of a message's parts: the total byte count of their blocks and a text made
 * from each part's JSON. File content is shown only as a size marker, and the text is capped in
 * length.
 */
package com.company.product.socket.utils;

import com.company.product.socket.sending.dto.incoming.IncomingObject;
import lombok.AllArgsConstructor;
import lombok.Getter;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Log output of messages.
 */
public final class MessageUtils {

    /** Longest text logged for one message. */
    private static final int MAX_LOGGED_CHARS = 16 * 1024;

    /** What a message carries, for the log: its size and its JSON text (files by size only). */
    @Getter
    @AllArgsConstructor
    public static final class LogEntry {
        private final long dataLength;
        private final String text;
    }

    private MessageUtils() {
    }

    public static LogEntry toLogEntry(List<IncomingObject> parts) {
        long length = 0;
        StringBuilder text = new StringBuilder();
        if (parts != null) {
            for (IncomingObject part : parts) {
                byte[] payload = MessagePartBlockUtils.fromBlocks(part.getData());
                // This counts the bytes as stored, so a compressed part adds its compressed size
                // and not the size of its text.
                length += payload.length;
                if (part.getBlockType() == IncomingObject.BLOCK_TYPE.FILE_DATA) {
                    text.append("<file data: ").append(payload.length).append(" bytes>");
                } else {
                    // FILE_INFO and JSON parts are both added as text. A compressed part whose
                    // data is not valid gzip makes this throw an UncheckedIOException.
                    byte[] plain = part.isCompressed() ? MessagePartBlockUtils.fromCompressedBlocks(part.getData()) : payload;
                    text.append(new String(plain, StandardCharsets.UTF_8));
                }
            }
        }
        // For example, 20000 characters are cut to the first 16384, with "..." appended.
        String t = text.length() > MAX_LOGGED_CHARS ? text.substring(0, MAX_LOGGED_CHARS) + "..." : text.toString();
        return new LogEntry(length, t);
    }
}
