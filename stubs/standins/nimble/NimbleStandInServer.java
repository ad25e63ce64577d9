// Stand-in for an HPE Nimble (Alletra 5000/6000) array group's REST API (port 5392, /v1), as the program's
// NimbleApiAccessor calls it: session tokens, users with roles, the group's array with its NimbleOS version, volumes
// and snapshots (create, take offline, delete; a volume cloned from a snapshot), held in memory. Plain HTTP; point
// the program at it with -Dnimble.api.scheme=http and the stand-in's port as the discovery item's port. It is not
// part of the program.
package standins.nimble;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class NimbleStandInServer {

	private final HttpServer server;
	private final JsonObject array = new JsonObject();
	/** user name -> {password, role}. */
	private final Map<String, String[]> users = new ConcurrentHashMap<>();
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	private final Map<String, JsonObject> volumes = new ConcurrentHashMap<>();
	private final Map<String, JsonObject> snapshots = new ConcurrentHashMap<>();

	/**
	 * An array group with one array of this name running this NimbleOS version, listening on this loopback address
	 * (e.g. 127.0.0.2: the program tells arrays apart by their address).
	 */
	public NimbleStandInServer(String address, String arrayName, String version) throws IOException {
		array.addProperty("id", "0900" + hex(arrayName, 38));
		array.addProperty("name", arrayName);
		array.addProperty("model", "AF40");
		array.addProperty("serial", "AF-" + Math.abs(arrayName.hashCode()));
		array.addProperty("version", version);
		server = HttpServer.create(new InetSocketAddress(address, 0), 0);
		server.createContext("/v1/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void addUser(String name, String password, String role) {
		users.put(name, new String[] {password, role});
	}

	/** Adds an online volume of this size with this serial number (what a VMware datastore on it reports); its id. */
	public String addVolume(String name, long size, String serialNumber) {
		JsonObject volume = new JsonObject();
		String id = "0600" + hex(name, 38);
		volume.addProperty("id", id);
		volume.addProperty("name", name);
		volume.addProperty("size", size);
		volume.addProperty("serial_number", serialNumber);
		volume.addProperty("target_name", "iqn.2007-11.com.nimblestorage:" + name + "-v" + serialNumber.substring(0, 8));
		volume.addProperty("online", true);
		volume.addProperty("num_snaps", 0);
		volumes.put(id, volume);
		return id;
	}

	/** The names of the snapshots on the array. */
	public java.util.List<String> snapshotNames() {
		return snapshots.values().stream().map(s -> s.get("name").getAsString()).sorted().toList();
	}

	private static String hex(String seed, int length) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; s.length() < length; i++) {
			s.append(UUID.nameUUIDFromBytes((seed + i).getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));
		}
		return s.substring(0, length);
	}

	private void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath().substring("/v1".length());
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JsonObject data = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data");
		try {
			if ("POST".equals(method) && path.equals("/tokens")) {
				String[] user = users.get(data.get("username").getAsString());
				if (user == null || !user[0].equals(data.get("password").getAsString())) {
					send(ex, 401, error("SM_unauthorized", "Invalid credentials"));
					return;
				}
				JsonObject token = new JsonObject();
				token.addProperty("id", "1f00" + hex(UUID.randomUUID().toString(), 38));
				token.addProperty("session_token", UUID.randomUUID().toString().replace("-", ""));
				token.addProperty("username", data.get("username").getAsString());
				tokens.put(token.get("session_token").getAsString(), data.get("username").getAsString());
				send(ex, 201, wrap(token));
				return;
			}
			String token = ex.getRequestHeaders().getFirst("X-Auth-Token");
			// Session tokens stay valid until the server stops, since nothing here removes them;
			// NimbleOS ends sessions that sit idle.
			if (token == null || !tokens.containsKey(token)) {
				send(ex, 401, error("SM_http_unauthorized", "Session token is missing or expired"));
				return;
			}
			String[] p = path.substring(1).split("/");
			if ("GET".equals(method) && path.equals("/users/detail")) {
				String name = query == null ? null : URLDecoder.decode(query.replaceFirst("^.*name=", ""), StandardCharsets.UTF_8);
				JsonArray list = new JsonArray();
				users.forEach((n, u) -> {
					if (name == null || name.equals(n)) {
						JsonObject user = new JsonObject();
						user.addProperty("name", n);
						user.addProperty("role", u[1]);
						list.add(user);
					}
				});
				send(ex, 200, wrap(list));
			} else if ("GET".equals(method) && p[0].equals("arrays")) {
				if (p.length == 1 || p[1].equals("detail")) {
					JsonArray list = new JsonArray();
					list.add(array);
					send(ex, 200, wrap(list));
				} else {
					send(ex, p[1].equals(array.get("id").getAsString()) ? 200 : 404, p[1].equals(array.get("id").getAsString())
							? wrap(array) : error("SM_http_not_found", "Object not found"));
				}
			} else if (p[0].equals("volumes")) {
				items(ex, method, p, data, volumes, true);
			} else if (p[0].equals("snapshots")) {
				items(ex, method, p, data, snapshots, false);
			} else {
				send(ex, 404, error("SM_http_not_found", "No such resource: " + path));
			}
		} catch (RuntimeException e) {
			send(ex, 500, error("SM_unexpected", String.valueOf(e)));
		}
	}

	private void items(HttpExchange ex, String method, String[] p, JsonObject data, Map<String, JsonObject> items,
					   boolean isVolume) throws IOException {
		// Lists return every field of every object and ignore any query filter. NimbleOS lists
		// only ids and names unless the detail path is used. Here a path such as volumes/detail is
		// looked up as an object id and gets 404.
		if (p.length == 1 && "GET".equals(method)) {
			JsonArray list = new JsonArray();
			items.values().forEach(list::add);
			send(ex, 200, wrap(list));
		} else if (p.length == 1 && "POST".equals(method)) {
			// Every POST to volumes is taken as a clone of base_snap_id, so a body without it
			// fails with 500. NimbleOS also creates new empty volumes from a name and size.
			JsonObject item = isVolume ? cloneVolume(data) : snapshot(data);
			if (item == null) {
				send(ex, 400, error("SM_invalid_arg_value", "No such base object"));
			} else {
				send(ex, 201, wrap(item));
			}
		} else {
			JsonObject item = items.get(p[1]);
			if (item == null) {
				send(ex, 404, error("SM_http_not_found", "Object not found"));
			} else if ("GET".equals(method)) {
				send(ex, 200, wrap(item));
			} else if ("PUT".equals(method)) {
				// PUT copies every given field onto the stored object without checking it, so even
				// id or vol_id can be rewritten. NimbleOS refuses to change read-only attributes.
				data.entrySet().forEach(e -> item.add(e.getKey(), e.getValue()));
				send(ex, 200, wrap(item));
			} else if ("DELETE".equals(method)) {
				if (item.get("online").getAsBoolean()) {
					send(ex, 409, error("SM_vol_online", "Object must be offline to be deleted"));
					return;
				}
				items.remove(p[1]);
				if (!isVolume) {
					JsonObject volume = volumes.get(item.get("vol_id").getAsString());
					if (volume != null) {
						volume.addProperty("num_snaps", volume.get("num_snaps").getAsInt() - 1);
					}
				}
				send(ex, 200, "{}");
			} else {
				send(ex, 405, error("SM_http_method_not_allowed", method));
			}
		}
	}

	private JsonObject snapshot(JsonObject data) {
		JsonObject volume = volumes.get(data.get("vol_id").getAsString());
		if (volume == null) {
			return null;
		}
		JsonObject snapshot = data.deepCopy();
		String id = "0400" + hex(UUID.randomUUID().toString(), 38);
		snapshot.addProperty("id", id);
		snapshot.addProperty("serial_number", hex(id, 32));
		snapshot.addProperty("target_name", volume.get("target_name").getAsString() + ":" + data.get("name").getAsString());
		if (!snapshot.has("online")) {
			snapshot.addProperty("online", false);
		}
		volume.addProperty("num_snaps", volume.get("num_snaps").getAsInt() + 1);
		snapshots.put(id, snapshot);
		return snapshot;
	}

	private JsonObject cloneVolume(JsonObject data) {
		JsonObject base = snapshots.get(data.get("base_snap_id").getAsString());
		if (base == null) {
			return null;
		}
		JsonObject parent = volumes.get(base.get("vol_id").getAsString());
		String id = addVolume(data.get("name").getAsString(), parent.get("size").getAsLong(), hex(data.get("name").getAsString(), 32));
		JsonObject clone = volumes.get(id);
		clone.addProperty("base_snap_id", base.get("id").getAsString());
		clone.addProperty("clone", true);
		clone.addProperty("online", !data.has("online") || data.get("online").getAsBoolean());
		return clone;
	}

	private static String wrap(Object data) {
		JsonObject json = new JsonObject();
		json.add("data", data instanceof JsonArray a ? a : (JsonObject) data);
		return json.toString();
	}

	private static String error(String code, String text) {
		JsonObject message = new JsonObject();
		message.addProperty("code", code);
		message.addProperty("text", text);
		JsonArray messages = new JsonArray();
		messages.add(message);
		JsonObject json = new JsonObject();
		json.add("messages", messages);
		return json.toString();
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
