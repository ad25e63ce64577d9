/*
 * Builds the Gson set-up, a matching JSON stream writer, and two log-formatting helpers. Both
 * shared Gson instances start from the same builder, which adds a DateTime adapter that writes the
 * instant as a number and reads a number, a digit string or ISO text. PrettyPrintingMap formats a
 * map only when toString is called. NetworkInterfaceDecorator copies an interface's details into a
 * snapshot once, in decorate, and later prints that copy.
 */
package com.company.product.utils.serialization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.stream.JsonWriter;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON (Gson) set-up shared by the server, and small printing helpers for logs.
 * Joda DateTime values travel as epoch milliseconds (a number); an ISO-8601 string is also read.
 */
public final class SerializationUtils {

    /**
     * Each createGsonSerializer call returns a fresh builder, so pretty printing here does not
     * reach the single-line instance below; both are built once, when the class loads.
     */
    private static final Gson SHARED_GSON = createGsonSerializer().setPrettyPrinting().create();
    private static final Gson SHARED_GSON_NON_PRETTY = createGsonSerializer().create();

    private SerializationUtils() {
    }

    /** A builder with the server's type adapters (DateTime); callers add their own options. */
    public static GsonBuilder createGsonSerializer() {
        // With serializeSpecialFloatingPointValues, NaN and Infinity are written as such instead
        // of making Gson throw.
        return new GsonBuilder()
                .serializeSpecialFloatingPointValues()
                .registerTypeAdapter(DateTime.class, (JsonSerializer<DateTime>) (src, type, ctx) ->
                        src == null ? JsonNull.INSTANCE : new JsonPrimitive(src.getMillis()))
                .registerTypeAdapter(DateTime.class, (JsonDeserializer<DateTime>) (json, type, ctx) -> {
                    // Absent or JSON null becomes a null DateTime rather than an error.
                    if (json == null || json.isJsonNull()) {
                        return null;
                    }
                    // Objects and arrays are rejected, so only a number or a string reaches the
                    // branches below.
                    if (!json.isJsonPrimitive()) {
                        throw new JsonParseException("DateTime must be a number or a string: " + json);
                    }
                    JsonPrimitive p = json.getAsJsonPrimitive();
                    // A number is milliseconds since the epoch, in UTC; for example 1500 is one
                    // and a half seconds after it.
                    if (p.isNumber()) {
                        return new DateTime(p.getAsLong(), DateTimeZone.UTC);
                    }
                    String s = p.getAsString();
                    // An empty string is read as null, not passed to the parser.
                    if (s.isEmpty()) {
                        return null;
                    }
                    // A string of digits only, such as "1500", is read like the number 1500. A
                    // leading minus sign fails this test and goes to DateTime.parse. A digit
                    // string beyond the long range makes Long.parseLong throw
                    // NumberFormatException.
                    if (s.chars().allMatch(Character::isDigit)) {
                        return new DateTime(Long.parseLong(s), DateTimeZone.UTC);
                    }
                    // Any other text goes to Joda's ISO parser, which throws
                    // IllegalArgumentException when the text is not a valid date-time.
                    return DateTime.parse(s);
                });
    }

    /** The shared pretty-printing Gson (thread-safe). */
    public static Gson getSharedGsonInstance() {
        return SHARED_GSON;
    }

    /** The shared single-line Gson (thread-safe). */
    public static Gson getSharedGsonNonPrettyInstance() {
        return SHARED_GSON_NON_PRETTY;
    }

    /**
     * A UTF-8 JSON writer over the stream, indented like the shared Gson. Closing the writer closes
     * the stream; flush it instead to keep the stream open.
     */
    public static JsonWriter createJsonWriter(OutputStream out) {
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        writer.setIndent("  ");
        return writer;
    }


    /** Prints a map one entry per line, for logs. */
    public static class PrettyPrintingMap<K, V> {
        /**
         * Only the reference is kept, so the output shows the map as it is when toString runs, not
         * when the wrapper was made.
         */
        private final Map<K, V> map;

        public PrettyPrintingMap(Map<K, V> map) {
            this.map = map;
        }

        @Override
        public String toString() {
            if (map == null) {
                return "null";
            }
            StringBuilder sb = new StringBuilder("{");
            Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<K, V> e = it.next();
                // A comma follows every entry but the last. For example, a=1 and b=2 give "{",
                // then "  a = 1," and "  b = 2" on their own lines, then "}".
                sb.append("\n  ").append(e.getKey()).append(" = ").append(e.getValue());
                if (it.hasNext()) {
                    sb.append(',');
                }
            }
            // An empty map yields "{}" with no line break.
            return sb.append(map.isEmpty() ? "}" : "\n}").toString();
        }

        /**
         * The same entries on one line: {@code {k1 = v1, k2 = v2}}.
         */
        public String toStringNoNewline() {
            if (map == null) {
                return "null";
            }
            StringBuilder sb = new StringBuilder("{");
            Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<K, V> e = it.next();
                sb.append(e.getKey()).append(" = ").append(e.getValue());
                if (it.hasNext()) {
                    sb.append(", ");
                }
            }
            // An empty map gives "{}" here too.
            return sb.append('}').toString();
        }
    }

    /** A network interface with a readable toString: name, MAC, state and addresses. */
    public static final class NetworkInterfaceDecorator {
        private final String name;
        private final String displayName;
        private final String mac;
        private final boolean up;
        private final boolean loopback;
        private final int mtu;
        private final List<String> addresses;

        private NetworkInterfaceDecorator(String name, String displayName, String mac, boolean up, boolean loopback, int mtu,
                List<String> addresses) {
            this.name = name;
            this.displayName = displayName;
            this.mac = mac;
            this.up = up;
            this.loopback = loopback;
            this.mtu = mtu;
            this.addresses = addresses;
        }

        /**
         * All reads that can throw SocketException share one try. A failure part-way keeps the
         * values read so far, and the rest keep their defaults: no MAC, not up, not loopback, MTU
         * -1.
         */
        public static NetworkInterfaceDecorator decorate(NetworkInterface nic) {
            String mac = null;
            boolean up = false;
            boolean loopback = false;
            int mtu = -1;
            try {
                byte[] hw = nic.getHardwareAddress();
                if (hw != null) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < hw.length; i++) {
                        // Each byte becomes two upper-case hex digits, with colons between them;
                        // Formatter shows a negative byte as unsigned, so the bytes 10 and -1 give
                        // "0A:FF".
                        sb.append(i == 0 ? "" : ":").append(String.format("%02X", hw[i]));
                    }
                    mac = sb.toString();
                }
                up = nic.isUp();
                loopback = nic.isLoopback();
                mtu = nic.getMTU();
            } catch (SocketException ignored) {
                // the interface went away while being read: keep what is known
            }
            List<String> addresses = new ArrayList<>();
            // Addresses are read outside the try. Each is written as its host text, a slash and
            // its prefix length, so an IPv4 address on a 24-bit network ends in "/24".
            for (InterfaceAddress ia : nic.getInterfaceAddresses()) {
                InetAddress a = ia.getAddress();
                if (a != null) {
                    addresses.add(a.getHostAddress() + "/" + ia.getNetworkPrefixLength());
                }
            }
            return new NetworkInterfaceDecorator(nic.getName(), nic.getDisplayName(), mac, up, loopback, mtu, addresses);
        }

        @Override
        public String toString() {
            // A missing hardware address prints as "-".
            return name + " (" + displayName + ")"
                    + " mac=" + (mac == null ? "-" : mac)
                    + " up=" + up + " loopback=" + loopback + " mtu=" + mtu
                    + " addresses=" + addresses;
        }
    }
}
