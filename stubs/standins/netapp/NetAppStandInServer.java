// Stand-in for a NetApp ONTAP cluster's REST API (/api, HTTP basic sign-in), as the program's NetAppApiAccessor reads
// it: accounts with roles, the cluster's nodes with their ONTAP version, storage VMs, volumes with their snapshot
// counts and LUNs, held in memory. Plain HTTP (a discovery item with protocol HTTP and the stand-in's port). It is
// not part of the program.
package standins.netapp;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NetAppStandInServer {

	private final HttpServer server;
	/** account name -> {password, role}. */
	private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
	private final List<JsonObject> nodes = new CopyOnWriteArrayList<>();
	private final List<JsonObject> svms = new CopyOnWriteArrayList<>();
	private final List<JsonObject> volumes = new CopyOnWriteArrayList<>();
	private final List<JsonObject> luns = new CopyOnWriteArrayList<>();

	/**
	 * A cluster of two nodes of this model running this ONTAP release (e.g. 9.13.1), listening on this loopback
	 * address (the program tells clusters apart by their address).
	 */
	public NetAppStandInServer(String address, String model, String release) throws IOException {
		String[] parts = release.split("\\.");
		for (int i = 1; i <= 2; i++) {
			JsonObject node = item("node-0" + i);
			node.addProperty("model", model);
			JsonObject version = new JsonObject();
			version.addProperty("full", "NetApp Release " + release + ": Tue Jan 01 00:00:00 UTC 2026");
			version.addProperty("generation", Integer.parseInt(parts[0]));
			version.addProperty("major", Integer.parseInt(parts[1]));
			version.addProperty("minor", parts.length > 2 ? Integer.parseInt(parts[2]) : 0);
			node.add("version", version);
			nodes.add(node);
		}
		server = HttpServer.create(new InetSocketAddress(address, 0), 0);
		server.createContext("/api/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void addAccount(String name, String password, String role) {
		accounts.put(name, new String[] {password, role});
	}

	/** Adds a running storage VM ("default" subtype; "sync_destination" and "stopped" for a dormant MetroCluster one). */
	public void addSvm(String name, String subtype, String state) {
		JsonObject svm = item(name);
		svm.addProperty("subtype", subtype);
		svm.addProperty("state", state);
		svms.add(svm);
	}

	/** Adds an online volume of the storage VM with this many snapshots. */
	public void addVolume(String svm, String name, long size, int snapshots) {
		JsonObject volume = item(name);
		volume.addProperty("state", "online");
		volume.add("svm", ref(svm));
		volume.addProperty("snapshot_count", snapshots);
		volume.addProperty("size", size);
		volumes.add(volume);
	}

	/** Adds a LUN of the storage VM with this serial number (what a VMware datastore on it reports). */
	public void addLun(String svm, String path, long size, String serialNumber) {
		JsonObject lun = item(path);
		lun.add("svm", ref(svm));
		lun.addProperty("serial_number", serialNumber);
		JsonObject space = new JsonObject();
		space.addProperty("size", size);
		lun.add("space", space);
		luns.add(lun);
	}

	private JsonObject ref(String svm) {
		return svms.stream().filter(s -> s.get("name").getAsString().equals(svm)).findFirst().orElseThrow().deepCopy();
	}

	private static JsonObject item(String name) {
		JsonObject item = new JsonObject();
		item.addProperty("uuid", UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString());
		item.addProperty("name", name);
		return item;
	}

	private void handle(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String[] user = null;
		if (auth != null && auth.startsWith("Basic ")) {
			String pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
			String[] account = accounts.get(pair.substring(0, Math.max(0, pair.indexOf(':'))));
			user = account != null && account[0].equals(pair.substring(pair.indexOf(':') + 1)) ? account : null;
		}
		if (user == null) {
			send(ex, 401, error("6691623", "User is not authorized."));
			return;
		}
		String path = ex.getRequestURI().getPath().substring("/api".length());
		String query = ex.getRequestURI().getRawQuery();
		if (!"GET".equals(ex.getRequestMethod())) {
			send(ex, 405, error("3", "Method not allowed"));
		} else if (path.equals("/security/accounts")) {
			String name = query == null || !query.contains("name=") ? null
					: URLDecoder.decode(query.replaceFirst("^.*[?&]?name=([^&]*).*$", "$1"), StandardCharsets.UTF_8);
			JsonArray records = new JsonArray();
			accounts.forEach((n, a) -> {
				if (name == null || name.equals(n)) {
					JsonObject account = new JsonObject();
					account.addProperty("name", n);
					JsonObject role = new JsonObject();
					role.addProperty("name", a[1]);
					account.add("role", role);
					records.add(account);
				}
			});
			send(ex, 200, records(records));
		} else if (path.equals("/cluster/nodes")) {
			send(ex, 200, records(nodes));
		} else if (path.equals("/svm/svms")) {
			send(ex, 200, records(svms));
		} else if (path.equals("/storage/volumes")) {
			send(ex, 200, records(volumes));
		} else if (path.startsWith("/storage/volumes/") && path.endsWith("/snapshots")) {
			String uuid = path.split("/")[3];
			JsonObject volume = volumes.stream().filter(v -> v.get("uuid").getAsString().equals(uuid)).findFirst().orElse(null);
			JsonArray records = new JsonArray();
			for (int i = 0; volume != null && i < volume.get("snapshot_count").getAsInt(); i++) {
				records.add(item("snapshot." + uuid + "." + i));
			}
			send(ex, volume == null ? 404 : 200, volume == null ? error("917927", "Volume not found") : records(records));
		} else if (path.equals("/storage/luns")) {
			send(ex, 200, records(luns));
		} else {
			send(ex, 404, error("4", "API not found"));
		}
	}

	private static String records(Iterable<JsonObject> items) {
		JsonArray records = new JsonArray();
		items.forEach(records::add);
		return records(records);
	}

	private static String records(JsonArray records) {
		JsonObject json = new JsonObject();
		json.add("records", records);
		json.addProperty("num_records", records.size());
		return json.toString();
	}

	private static String error(String code, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("message", message);
		error.addProperty("code", code);
		JsonObject json = new JsonObject();
		json.add("error", error);
		return json.toString();
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/hal+json");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
