// Stand-in for the maker's package download site: the packages that no registry serves (the physical agent
// installers, the real-time replication I/O filter bundles, the transporter's VMware appliance OVA and its Nutanix
// disk) as blank placeholders (an empty script, an empty 7z and empty zip archives, an OVA holding only an empty OVF
// descriptor, an empty disk image), held in standins/callhome/packages and linked from the update information.
package standins.callhome;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class PackagePlaceholders {

    private static final String FOLDER = "standins/callhome/packages/";
    private static final String[] IO_FILTER_BUNDLES = {
            "real-time-replication-io-filter-vaio7-linux-x86-64.zip", "real-time-replication-io-filter-vaio8-linux-x86-64.zip"};

    private PackagePlaceholders() {
    }

    /**
     * Serves the placeholders under /packages/ and answers the update information's links to them, for the version of
     * the program on the classpath.
     */
    static String serve(HttpServer server, String base) throws IOException {
        server.createContext("/packages/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/packages/".length());
            try (InputStream in = name.contains("/") ? null : PackagePlaceholders.class.getClassLoader().getResourceAsStream(FOLDER + name)) {
                byte[] body = in == null || "HEAD".equals(exchange.getRequestMethod()) ? new byte[0] : in.readAllBytes();
                exchange.sendResponseHeaders(in == null ? 404 : 200, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        String version;
        try (InputStream in = PackagePlaceholders.class.getClassLoader().getResourceAsStream("config/version")) {
            version = new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")[3].trim();
        }
        StringBuilder bundles = new StringBuilder();
        for (String bundle : IO_FILTER_BUNDLES) {
            bundles.append(bundles.length() == 0 ? "" : ",").append("\"").append(bundle).append("\":").append(link(base, bundle));
        }
        return "\"productVersionAgentDownloadLinkMap\":{\"" + version + "\":{\"windows\":" + link(base, "transporter-physical-windows-x86-64.7z")
                + ",\"linux\":" + link(base, "transporter-physical-linux-x86-64.sh") + "}},"
                + "\"ioFilterBundleDownloadLinkMap\":{" + bundles + "},"
                + "\"productVersionVmwareTransporterVaDownloadLinkMap\":{\"" + version + "\":" + link(base, "transporter-vmware-va.ova") + "},"
                + "\"productVersionNutanixTransporterDiskDownloadLinkMap\":{\"" + version + "\":" + link(base, "transporter-nutanix-disk.qcow2") + "},";
    }

    private static String link(String base, String name) {
        return "{\"link\":\"" + base + "/packages/" + name + "\"}";
    }
}
