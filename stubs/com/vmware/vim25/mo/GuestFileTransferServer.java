// Stand-in for the VMware vSphere SDK (vim25 managed object layer, vijava-style fork) used by the program;
// no registry serves it. A plain in-memory stand-in of a vSphere host: objects live in VsphereInventory.
package com.vmware.vim25.mo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The HTTP endpoint of guest file transfers: GET reads a guest file, PUT writes one. It listens on
 * the loopback address, started on first use.
 */
final class GuestFileTransferServer {

    private static HttpServer server;

    private GuestFileTransferServer() {
    }

    static synchronized String url(String host, String vmMorId, String path) {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot start the guest file transfer endpoint", e);
            }
            server.createContext("/guestFile", GuestFileTransferServer::handle);
            server.setExecutor(null);
            server.start();
        }
        // The URL is plain HTTP on the loopback address, with the inventory keys in its query,
        // whereas a vSphere transfer URL points at the ESXi host.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/guestFile?host=" + enc(host) + "&vm=" + enc(vmMorId)
                + "&path=" + enc(path);
    }

    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String param : query == null ? new String[0] : query.split("&")) {
            int eq = param.indexOf('=');
            if (eq > 0) {
                params.put(param.substring(0, eq), URLDecoder.decode(param.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        Map<String, byte[]> files = VsphereInventory.vm(params.get("host"), params.get("vm")).guestFiles;
        String path = params.get("path");
        try (exchange) {
            if ("PUT".equalsIgnoreCase(exchange.getRequestMethod()) || "POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                try (InputStream in = exchange.getRequestBody()) {
                    files.put(path, in.readAllBytes());
                }
                exchange.sendResponseHeaders(200, -1);
            } else {
                byte[] content = files.get(path);
                if (content == null) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(content);
                }
            }
        }
    }
}
