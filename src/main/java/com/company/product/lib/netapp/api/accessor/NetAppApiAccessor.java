/*
 * Reads an ONTAP cluster's accounts, nodes, SVMs, volumes, snapshots and LUNs into DTOs. Each
 * public getter builds a collection path with a fields list, records() gathers every page through
 * get(), and the getter maps each JSON record with the helpers string, integer and ref, which turn
 * missing or JSON-null fields into null. The base URL, authorization header and HttpClient are
 * built once in the constructor and shared by every call.
 */
package com.company.product.lib.netapp.api.accessor;

import com.company.product.lib.netapp.dto.NetAppAccountDto;
import com.company.product.lib.netapp.dto.NetAppDto;
import com.company.product.lib.netapp.dto.NetAppLunDto;
import com.company.product.lib.netapp.dto.NetAppNodeDto;
import com.company.product.lib.netapp.dto.NetAppSvmDto;
import com.company.product.lib.netapp.dto.NetAppVolumeDto;
import com.company.product.lib.netapp.exception.NetAppApiException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Client of an ONTAP cluster's REST API (/api), with basic authentication. Clusters usually
 * present self-signed certificates, so the certificate is not checked. A refused call throws
 * NetAppApiException with the HTTP status; an unreachable cluster throws the IOException.
 */
public class NetAppApiAccessor {

    /**
     * Ends in "/api", so every path handed to get starts after it, for example
     * "/cluster/nodes?fields=...".
     */
    private final String baseUrl;
    private final String authorization;
    private final HttpClient http;

    /**
     * @param https whether the cluster is reached over HTTPS (else HTTP)
     */
    public NetAppApiAccessor(final String host, final Integer port, final boolean https, final String username, final String password) {
        String scheme = https ? "https" : "http";
        this.baseUrl = scheme + "://" + host + (port == null ? "" : ":" + port) + "/api";
        // A null password is encoded as empty, giving "user:" before Base64. The header is
        // computed once and sent unchanged on every request.
        this.authorization = "Basic " + Base64.getEncoder().encodeToString(
                (username + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8));
        // This 30-second limit covers only connecting; get adds a 60-second limit to each request.
        this.http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).sslContext(trustAll()).build();
    }

    /**
     * The account with its role, or null when the cluster has none with that name.
     */
    public NetAppAccountDto getAccountByName(final String username) throws NetAppApiException, IOException {
        // The name filter in the query is URL-encoded. The exact equals check then keeps only a
        // record named exactly as asked, and the first such record is returned.
        for (JsonElement element : records("/security/accounts?fields=name,role&name=" + enc(username))) {
            JsonObject a = element.getAsJsonObject();
            if (username.equals(string(a, "name"))) {
                NetAppAccountDto account = new NetAppAccountDto();
                account.setName(string(a, "name"));
                // The role is read as an object reference; if the field is absent or not an
                // object, ref gives a null role.
                account.setRole(ref(a.get("role")));
                return account;
            }
        }
        return null;
    }

    public List<NetAppNodeDto> getNodes() throws NetAppApiException, IOException {
        List<NetAppNodeDto> nodes = new ArrayList<>();
        for (JsonElement element : records("/cluster/nodes?fields=name,uuid,model,version")) {
            JsonObject n = element.getAsJsonObject();
            NetAppNodeDto node = new NetAppNodeDto().setModel(string(n, "model"));
            node.setUuid(string(n, "uuid")).setName(string(n, "name"));
            // A missing or non-object version becomes an empty object, so every version field ends
            // up null instead of throwing.
            JsonObject v = n.has("version") && n.get("version").isJsonObject() ? n.getAsJsonObject("version") : new JsonObject();
            node.setVersion(new NetAppNodeDto.Version()
                    .setFull(string(v, "full"))
                    .setGeneration(integer(v, "generation"))
                    .setMajor(integer(v, "major"))
                    .setMinor(integer(v, "minor")));
            nodes.add(node);
        }
        return nodes;
    }

    public List<NetAppSvmDto> getSvms() throws NetAppApiException, IOException {
        List<NetAppSvmDto> svms = new ArrayList<>();
        for (JsonElement element : records("/svm/svms?fields=name,uuid,subtype,state")) {
            JsonObject s = element.getAsJsonObject();
            NetAppSvmDto svm = new NetAppSvmDto().setSubtype(string(s, "subtype")).setState(string(s, "state"));
            svm.setUuid(string(s, "uuid")).setName(string(s, "name"));
            svms.add(svm);
        }
        return svms;
    }

    public List<NetAppVolumeDto> getVolumes() throws NetAppApiException, IOException {
        List<NetAppVolumeDto> volumes = new ArrayList<>();
        for (JsonElement element : records("/storage/volumes?fields=name,uuid,state,svm,snapshot_count,size")) {
            JsonObject v = element.getAsJsonObject();
            // A missing or JSON-null size stays null; otherwise it is read as a long, since volume
            // sizes can exceed the int range.
            NetAppVolumeDto volume = new NetAppVolumeDto()
                    .setState(string(v, "state"))
                    .setSvm(ref(v.get("svm")))
                    .setSnapshotCount(integer(v, "snapshot_count"))
                    .setSize(v.has("size") && !v.get("size").isJsonNull() ? v.get("size").getAsLong() : null);
            volume.setUuid(string(v, "uuid")).setName(string(v, "name"));
            volumes.add(volume);
        }
        return volumes;
    }

    public List<NetAppDto> getSnapshots(final String volumeUuid) throws NetAppApiException, IOException {
        List<NetAppDto> snapshots = new ArrayList<>();
        // The volume uuid is encoded into the path, and each snapshot keeps only the uuid and name
        // that ref copies.
        for (JsonElement element : records("/storage/volumes/" + enc(volumeUuid) + "/snapshots?fields=name,uuid")) {
            snapshots.add(ref(element));
        }
        return snapshots;
    }

    public List<NetAppLunDto> getLuns() throws NetAppApiException, IOException {
        List<NetAppLunDto> luns = new ArrayList<>();
        for (JsonElement element : records("/storage/luns?fields=name,uuid,svm,serial_number,space.size")) {
            JsonObject l = element.getAsJsonObject();
            NetAppLunDto lun = new NetAppLunDto().setSvm(ref(l.get("svm"))).setSerialNumber(string(l, "serial_number"));
            // When space or its size is absent, setSize is never called, so the LUN keeps its
            // default size.
            JsonObject space = l.has("space") && l.get("space").isJsonObject() ? l.getAsJsonObject("space") : null;
            if (space != null && space.has("size") && !space.get("size").isJsonNull()) {
                lun.setSize(space.get("size").getAsLong());
            }
            lun.setUuid(string(l, "uuid")).setName(string(l, "name"));
            luns.add(lun);
        }
        return luns;
    }

    // ------------------------------------------------------------------ plumbing

    /**
     * The records of a collection, following the "next" links.
     */
    private JsonArray records(final String path) throws NetAppApiException, IOException {
        // Pages are appended in the order they arrive. A page without a records array adds
        // nothing, but its next link is still followed.
        JsonArray all = new JsonArray();
        String next = path;
        while (next != null) {
            JsonObject page = get(next);
            JsonElement records = page.get("records");
            if (records != null && records.isJsonArray()) {
                all.addAll(records.getAsJsonArray());
            }
            next = null;
            JsonObject links = page.has("_links") && page.get("_links").isJsonObject() ? page.getAsJsonObject("_links") : null;
            if (links != null && links.has("next")) {
                String href = string(links.getAsJsonObject("next"), "href");
                // An href that begins with "/api" has it stripped, because baseUrl already ends
                // with it. For example, "/api/storage/volumes?start=x" becomes
                // "/storage/volumes?start=x". The loop ends at a page with no next link or no
                // href.
                next = href == null ? null : href.replaceFirst("^/api", "");
            }
        }
        return all;
    }

    private JsonObject get(final String path) throws NetAppApiException, IOException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(Duration.ofSeconds(60))
                .header("Authorization", authorization)
                .header("Accept", "application/json")
                .GET()
                .build();
        HttpResponse<String> response;
        try {
            response = http.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            // Restores the thread's interrupt flag before converting to IOException, so code
            // further up still sees the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        }
        // Any status of 300 or more, redirects included, is a failure carrying the status and the
        // message from the body.
        if (response.statusCode() >= 300) {
            throw new NetAppApiException(response.statusCode(), errorMessage(response.body()));
        }
        String body = response.body();
        // An empty or blank body becomes an empty object, so records() finds no records and no
        // next link. A body that is JSON but not an object makes getAsJsonObject throw.
        return body == null || body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
    }

    /**
     * Given {"error":{"message":"m"}} this returns "m". An error object without a message gives
     * null, and any other body is returned as it is.
     */
    private static String errorMessage(String body) {
        try {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            if (json.has("error") && json.get("error").isJsonObject()) {
                return string(json.getAsJsonObject("error"), "message");
            }
        } catch (Exception e) {
            // not JSON: the body itself is the message
        }
        return body;
    }

    /**
     * Gives null unless the element is a JSON object, and copies only its uuid and name.
     */
    private static NetAppDto ref(JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return null;
        }
        JsonObject o = element.getAsJsonObject();
        return new NetAppDto().setUuid(string(o, "uuid")).setName(string(o, "name"));
    }

    private static String string(JsonObject json, String name) {
        JsonElement e = json == null ? null : json.get(name);
        // Numbers and booleans come back as their text. An object or array value makes getAsString
        // throw.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Integer integer(JsonObject json, String name) {
        JsonElement e = json == null ? null : json.get(name);
        // Null-safe in the same way as string. A value that cannot be read as an int throws.
        return e == null || e.isJsonNull() ? null : e.getAsInt();
    }

    private static String enc(String s) {
        // A null value is encoded as an empty string. Form encoding turns spaces into "+".
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private static SSLContext trustAll() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, new SecureRandom());
            return context;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // Shows only the base URL; the authorization header is left out.
        return "NetAppApiAccessor{url='" + baseUrl + "'}";
    }
}
