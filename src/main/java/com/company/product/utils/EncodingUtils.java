package com.company.product.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Repairs text whose bytes were decoded with the wrong character set.
 */
public final class EncodingUtils {

    private static final Charset KOI8_R = Charset.forName("KOI8-R");

    private EncodingUtils() {
    }

    /**
     * Text made of KOI8-R bytes that were read one byte per character (ISO-8859-1), decoded again
     * as KOI8-R. Characters beyond one byte are kept as they are.
     */
    public static String decodeKoi8r(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c <= 0xFF) {
                run.append(c);
            } else {
                flush(run, out);
                out.append(c);
            }
        }
        flush(run, out);
        return out.toString();
    }

    private static void flush(StringBuilder run, StringBuilder out) {
        if (run.length() > 0) {
            out.append(new String(run.toString().getBytes(StandardCharsets.ISO_8859_1), KOI8_R));
            run.setLength(0);
        }
    }
}
