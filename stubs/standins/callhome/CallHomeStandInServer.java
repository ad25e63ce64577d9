// Stand-in for the product maker's call-home servers (update check, CRM/registration, event,
// product usage and support-bundle upload servers, IP lookup and offer list), which cannot be
// reached here. It takes whatever is sent and never registers or bills anything: every upload
// is answered "received", "registered": false, "paid": false.
package standins.callhome;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

/**
 * Usage: {@code java standins.callhome.CallHomeStandInServer [port] [folder]}
 * (defaults 18080 and ./callhome-received). Point the product's setting
 * "system.update.check.url" at {@code http://localhost:<port>/update-check}; the update
 * information it serves names this server for every other call-home address.
 */
public final class CallHomeStandInServer {

    private CallHomeStandInServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path folder = Paths.get(args.length > 1 ? args[1] : "callhome-received");
        Files.createDirectories(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + port;
        String packages = PackagePlaceholders.serve(server, base);
        server.createContext("/update-check", exchange -> answer(exchange, 200, "{"
                + "\"formatVersion\":1,"
                + packages
                + "\"updateServerUrl\":\"" + base + "/upload/support\","
                + "\"crmServerUrl\":\"" + base + "/upload/crm\","
                + "\"eventServerUrl\":\"" + base + "/upload/event\","
                + "\"productUsageServerUrl\":\"" + base + "/upload/usage\","
                + "\"ipLookupUrl\":\"" + base + "/ip\","
                + "\"pqlDownloadLink\":\"" + base + "/offers\","
                + bmrIsoMap(base, folder)
                + "}"));
        server.createContext("/bmr/", exchange -> serveFile(exchange, folder.resolve(BMR_IMAGE)));
        server.createContext("/ip", exchange -> answer(exchange, 200, "{\"ip\":\"127.0.0.1\",\"countryCode\":\"ZZ\",\"country\":\"Unknown\"}"));
        server.createContext("/offers", exchange -> answer(exchange, 200, "{\"buttons\":[]}"));
        server.createContext("/upload/", exchange -> {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                answer(exchange, 405, "{\"error\":\"POST only\"}");
                return;
            }
            String kind = exchange.getRequestURI().getPath().substring("/upload/".length()).replaceAll("[^A-Za-z0-9_-]", "_");
            Path target = folder.resolve(kind + "-" + UUID.randomUUID() + ".bin");
            try (InputStream in = exchange.getRequestBody()) {
                Files.copy(in, target);
            }
            System.out.println("received " + kind + " (" + Files.size(target) + " bytes, " + exchange.getRequestHeaders().getFirst("X-File-Name") + ") -> " + target);
            answer(exchange, 200, "{\"received\":true,\"registered\":false,\"paid\":false}");
        });
        server.start();
        System.out.println("call-home stand-in listening on " + base + ", storing uploads in " + folder.toAbsolutePath());
    }

    // bare-metal recovery ISO: a blank placeholder image kept in the folder, offered for the product version
    // the product's version file (config/version on the class path) names
    private static final String BMR_IMAGE = "bmr-placeholder.iso";

    private static String bmrIsoMap(String base, Path folder) throws IOException {
        Path image = folder.resolve(BMR_IMAGE);
        if (!Files.exists(image)) {
            Files.write(image, new byte[32768]);
        }
        String version;
        try (InputStream in = CallHomeStandInServer.class.getClassLoader().getResourceAsStream("config/version")) {
            version = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")[3].trim();
        }
        try {
            String checksum = java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(image)));
            return "\"bmrIsoMap\":{\"" + version + "\":{\"link\":\"" + base + "/bmr/" + BMR_IMAGE + "\",\"checksum\":\"" + checksum + "\"}}";
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void serveFile(HttpExchange exchange, Path file) throws IOException {
        boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, head ? -1 : Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                Files.copy(file, out);
            }
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
