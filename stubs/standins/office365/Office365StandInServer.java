// Stand-in for the Microsoft identity platform (device-code sign-in) and the part of Microsoft Graph that the
// program's Microsoft 365 permission grant (Office365PermissionService) calls: one tenant with one public client for
// the device sign-in, the Microsoft Graph service principal with its app roles, and the applications, service
// principals and app role assignments made through it, held in memory. Plain HTTP; it is not part of the program.
// Point the program at it with -Doffice365.login.endpoint=http://127.0.0.1:PORT/ and
// -Doffice365.graph.endpoint=http://127.0.0.1:PORT; the admin "signs in" with a POST of user_code to /devicelogin.
package standins.office365;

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
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Office365StandInServer {

	public static final String GRAPH_APP_ID = "00000003-0000-0000-c000-000000000000";
	private static final String[] GRAPH_ROLES = {"User.Read.All", "Mail.ReadWrite", "Group.Read.All", "MailboxSettings.Read",
			"Calendars.ReadWrite", "Contacts.ReadWrite", "Files.ReadWrite.All", "Sites.ReadWrite.All", "Team.ReadBasic.All",
			"Channel.ReadBasic.All", "TeamMember.Read.All"};

	private final String tenantId;
	private final String publicClientId;
	private final HttpServer server;
	/** user code -> device code, and device code -> signed in. */
	private final Map<String, String> userCodes = new ConcurrentHashMap<>();
	private final Map<String, Boolean> deviceCodes = new ConcurrentHashMap<>();
	private final List<String> tokens = new CopyOnWriteArrayList<>();
	private final List<JsonObject> applications = new CopyOnWriteArrayList<>();
	private final List<JsonObject> servicePrincipals = new CopyOnWriteArrayList<>();
	private final Map<String, List<JsonObject>> assignments = new ConcurrentHashMap<>();

	public Office365StandInServer(int port, String tenantId, String publicClientId) throws IOException {
		this.tenantId = tenantId;
		this.publicClientId = publicClientId;
		JsonObject graph = new JsonObject();
		graph.addProperty("id", UUID.randomUUID().toString());
		graph.addProperty("appId", GRAPH_APP_ID);
		graph.addProperty("displayName", "Microsoft Graph");
		JsonArray roles = new JsonArray();
		for (String value : GRAPH_ROLES) {
			JsonObject role = new JsonObject();
			role.addProperty("id", roleId(value));
			role.addProperty("value", value);
			roles.add(role);
		}
		graph.add("appRoles", roles);
		servicePrincipals.add(graph);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** How many applications were registered. */
	public int applications() {
		return applications.size();
	}

	/** The app role ids granted to the application of this client id. */
	public List<String> grantedRoles(String clientId) {
		return servicePrincipals.stream().filter(sp -> clientId.equals(sp.get("appId").getAsString()))
				.flatMap(sp -> assignments.getOrDefault(sp.get("id").getAsString(), List.of()).stream())
				.map(a -> a.get("appRoleId").getAsString()).toList();
	}

	public static String roleId(String value) {
		return UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8)).toString();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (path.endsWith("/oauth2/v2.0/devicecode")) {
				deviceCode(ex, form(body));
			} else if (path.endsWith("/oauth2/v2.0/token")) {
				token(ex, form(body));
			} else if (path.equals("/devicelogin")) {
				String device = userCodes.get(String.valueOf(form(body).get("user_code")));
				if (device != null) {
					deviceCodes.put(device, true);
				}
				send(ex, device == null ? 400 : 200, "{}");
			} else if (path.startsWith("/v1.0/")) {
				graph(ex, path.substring("/v1.0".length()), ex.getRequestURI().getQuery(), body);
			} else {
				send(ex, 404, "{}");
			}
		} catch (RuntimeException e) {
			send(ex, 500, error("internal", String.valueOf(e)).toString());
		}
	}

	private void deviceCode(HttpExchange ex, Map<String, String> form) throws IOException {
		if (!publicClientId.equals(form.get("client_id"))) {
			send(ex, 400, error("unauthorized_client", "AADSTS700016: Application with identifier '" + form.get("client_id")
					+ "' was not found in the directory.").toString());
			return;
		}
		String device = UUID.randomUUID().toString();
		String user = Long.toString(Math.abs(device.hashCode()), 36).toUpperCase();
		userCodes.put(user, device);
		deviceCodes.put(device, false);
		JsonObject json = new JsonObject();
		json.addProperty("user_code", user);
		json.addProperty("device_code", device);
		json.addProperty("verification_uri", "http://127.0.0.1:" + port() + "/devicelogin");
		json.addProperty("expires_in", 900);
		json.addProperty("interval", 1);
		json.addProperty("message", "To sign in, open http://127.0.0.1:" + port() + "/devicelogin and enter the code " + user + ".");
		send(ex, 200, json.toString());
	}

	private void token(HttpExchange ex, Map<String, String> form) throws IOException {
		Boolean signedIn = deviceCodes.get(String.valueOf(form.get("device_code")));
		if (!publicClientId.equals(form.get("client_id")) || signedIn == null) {
			send(ex, 400, error("expired_token", "AADSTS70019: The device code is not valid or has expired.").toString());
		} else if (!signedIn) {
			send(ex, 400, error("authorization_pending", "AADSTS70016: The user has not yet signed in.").toString());
		} else {
			deviceCodes.remove(form.get("device_code"));
			Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
			String token = b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
					+ b64.encodeToString(("{\"tid\":\"" + tenantId + "\",\"jti\":\"" + UUID.randomUUID() + "\"}")
					.getBytes(StandardCharsets.UTF_8)) + ".stand-in";
			tokens.add(token);
			JsonObject json = new JsonObject();
			json.addProperty("token_type", "Bearer");
			json.addProperty("access_token", token);
			json.addProperty("expires_in", 3600);
			send(ex, 200, json.toString());
		}
	}

	private void graph(HttpExchange ex, String path, String query, String body) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
			send(ex, 401, error("InvalidAuthenticationToken", "Access token is empty or not valid.").toString());
			return;
		}
		String method = ex.getRequestMethod();
		String[] p = path.substring(1).split("/");
		JsonObject in = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
		if ("GET".equals(method) && path.equals("/servicePrincipals")) {
			String appId = query == null ? null : URLDecoder.decode(query, StandardCharsets.UTF_8).replaceAll(".*appId eq '([^']*)'.*", "$1");
			JsonArray value = new JsonArray();
			servicePrincipals.stream().filter(sp -> appId == null || appId.equals(sp.get("appId").getAsString())).forEach(value::add);
			send(ex, 200, list(value));
		} else if ("POST".equals(method) && path.equals("/applications")) {
			in.addProperty("id", UUID.randomUUID().toString());
			in.addProperty("appId", UUID.randomUUID().toString());
			applications.add(in);
			send(ex, 201, in.toString());
		} else if ("POST".equals(method) && p.length == 3 && p[0].equals("applications") && p[2].equals("addPassword")) {
			if (applications.stream().noneMatch(a -> a.get("id").getAsString().equals(p[1]))) {
				send(ex, 404, error("Request_ResourceNotFound", "Resource '" + p[1] + "' does not exist.").toString());
				return;
			}
			JsonObject secret = new JsonObject();
			secret.addProperty("keyId", UUID.randomUUID().toString());
			secret.addProperty("secretText", "secret-" + UUID.randomUUID());
			send(ex, 200, secret.toString());
		} else if ("POST".equals(method) && path.equals("/servicePrincipals")) {
			String appId = in.get("appId").getAsString();
			if (applications.stream().noneMatch(a -> a.get("appId").getAsString().equals(appId))) {
				send(ex, 400, error("Request_BadRequest", "The appId '" + appId + "' of the service principal does not reference a valid application object.").toString());
				return;
			}
			in.addProperty("id", UUID.randomUUID().toString());
			servicePrincipals.add(in);
			send(ex, 201, in.toString());
		} else if (p.length == 3 && p[0].equals("servicePrincipals") && p[2].equals("appRoleAssignments")) {
			List<JsonObject> granted = assignments.computeIfAbsent(p[1], k -> new CopyOnWriteArrayList<>());
			if ("GET".equals(method)) {
				JsonArray value = new JsonArray();
				granted.forEach(value::add);
				send(ex, 200, list(value));
				return;
			}
			in.addProperty("id", UUID.randomUUID().toString());
			granted.add(in);
			send(ex, 201, in.toString());
		} else {
			send(ex, 404, error("Request_ResourceNotFound", method + " " + path).toString());
		}
	}

	private static String list(JsonArray value) {
		JsonObject json = new JsonObject();
		json.add("value", value);
		return json.toString();
	}

	private static JsonObject error(String code, String description) {
		JsonObject json = new JsonObject();
		json.addProperty("error", code);
		json.addProperty("error_description", description);
		return json;
	}

	private static Map<String, String> form(String body) {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Arguments: port, tenant id, public client id of the device sign-in. */
	public static void main(String[] args) throws IOException {
		Office365StandInServer s = new Office365StandInServer(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Microsoft 365 stand-in on http://127.0.0.1:" + s.port());
	}
}
