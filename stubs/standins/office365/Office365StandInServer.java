// Stand-in for the Microsoft identity platform (device-code sign-in, an application's client-credential sign-in)
// and the part of Microsoft Graph that the program's Microsoft 365 permission grant (Office365PermissionService) and
// tenant discovery (ExchangeGraphService) call: one tenant with one public client for the device sign-in, the
// Microsoft Graph service principal with its app roles, the applications, service principals and app role
// assignments made through it, and the tenant's users with their mailboxes and mail folders, held in memory; the mails, files and
// posts it is given are written to a content file that the emulated Microsoft 365 backup reads. It is not part of the
// program. It listens on plain HTTP and, for the MSAL client which signs in over HTTPS only, on HTTPS with a
// self-signed certificate for 127.0.0.1 (trust it through trustingSocketFactory()). Point the program at it with
// -Doffice365.login.endpoint=http://127.0.0.1:PORT/ (https://127.0.0.1:HTTPSPORT/ for client-credential sign-in)
// and -Doffice365.graph.endpoint=http://127.0.0.1:PORT; the admin "signs in" with a POST of user_code to /devicelogin.
package standins.office365;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class Office365StandInServer {

	public static final String GRAPH_APP_ID = "00000003-0000-0000-c000-000000000000";
	private static final String[] GRAPH_ROLES = {"User.Read.All", "Mail.ReadWrite", "Group.Read.All", "MailboxSettings.Read",
			"Calendars.ReadWrite", "Contacts.ReadWrite", "Files.ReadWrite.All", "Sites.ReadWrite.All", "Team.ReadBasic.All",
			"Channel.ReadBasic.All", "TeamMember.Read.All"};

	private static final List<String> GRAPH_ROLE_VALUES = List.of(GRAPH_ROLES);

	private final String tenantId;
	private final String publicClientId;
	private final HttpServer server;
	private final HttpsServer httpsServer;
	private final X509Certificate certificate;
	/** app id -> client secret of the applications. */
	private final Map<String, String> secrets = new ConcurrentHashMap<>();
	/** The tenant's users by id (with their mailbox settings, OneDrive and password). */
	private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
	private final Map<String, String> passwords = new ConcurrentHashMap<>();
	/** Microsoft 365 groups by id, their member user ids, and the teams among them (by group id). */
	private final Map<String, JsonObject> groups = new ConcurrentHashMap<>();
	private final Map<String, List<String>> members = new ConcurrentHashMap<>();
	private final Map<String, JsonObject> teams = new ConcurrentHashMap<>();
	/** SharePoint sites by id: the tenant's root site and the sites of the groups. */
	private final Map<String, JsonObject> sites = new ConcurrentHashMap<>();
	/** The mails, files and posts of the mailboxes, drives, sites and teams, by their id. */
	private final JsonObject content = new JsonObject();
	/** user code -> device code, and device code -> signed in. */
	private final Map<String, String> userCodes = new ConcurrentHashMap<>();
	private final Map<String, Boolean> deviceCodes = new ConcurrentHashMap<>();
	private final List<String> tokens = new CopyOnWriteArrayList<>();
	private final List<JsonObject> applications = new CopyOnWriteArrayList<>();
	private final List<JsonObject> servicePrincipals = new CopyOnWriteArrayList<>();
	private final Map<String, List<JsonObject>> assignments = new ConcurrentHashMap<>();
	/** The mail folders of the mailboxes, by user id. */
	private final Map<String, List<JsonObject>> mailFolders = new ConcurrentHashMap<>();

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
		site("root", "https://" + tenantId + ".sharepoint.com/", "Communication site");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KeyPair keys = generator.generateKeyPair();
			X500Name name = new X500Name("CN=127.0.0.1");
			long now = System.currentTimeMillis();
			JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
					new Date(now - 86_400_000L), new Date(now + 86_400_000L), name, keys.getPublic());
			builder.addExtension(Extension.subjectAlternativeName, false,
					new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
			certificate = new JcaX509CertificateConverter()
					.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(null, null);
			store.setKeyEntry("stand-in", keys.getPrivate(), new char[0], new X509Certificate[] {certificate});
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, new char[0]);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			httpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(context));
		} catch (Exception e) {
			server.stop(0);
			throw new IOException("cannot set up HTTPS: " + e, e);
		}
		httpsServer.createContext("/", this::handle);
		httpsServer.start();
	}

	public int httpsPort() {
		return httpsServer.getAddress().getPort();
	}

	/**
	 * A socket factory that trusts this stand-in's certificate as well as the JVM's usual authorities (for
	 * HttpsURLConnection.setDefaultSSLSocketFactory, through which the MSAL client connects).
	 */
	public SSLSocketFactory trustingSocketFactory() throws GeneralSecurityException, IOException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		X509TrustManager defaults = (X509TrustManager) tmf.getTrustManagers()[0];
		X509TrustManager trust = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
				defaults.checkClientTrusted(chain, authType);
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
				if (chain.length == 0 || !chain[0].equals(certificate)) {
					defaults.checkServerTrusted(chain, authType);
				}
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return defaults.getAcceptedIssuers();
			}
		};
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] {trust}, null);
		return context.getSocketFactory();
	}

	/**
	 * Registers an application (as an administrator does in the portal) granted these Graph application permissions;
	 * answers its client id and secret.
	 */
	public String[] registerApplication(String name, String... roles) {
		JsonObject app = new JsonObject();
		app.addProperty("displayName", name);
		app.addProperty("id", UUID.randomUUID().toString());
		String appId = UUID.randomUUID().toString();
		app.addProperty("appId", appId);
		applications.add(app);
		JsonObject sp = new JsonObject();
		sp.addProperty("appId", appId);
		sp.addProperty("id", UUID.randomUUID().toString());
		servicePrincipals.add(sp);
		List<JsonObject> granted = assignments.computeIfAbsent(sp.get("id").getAsString(), k -> new CopyOnWriteArrayList<>());
		for (String role : roles) {
			JsonObject assignment = new JsonObject();
			assignment.addProperty("appRoleId", roleId(role));
			granted.add(assignment);
		}
		String secret = "secret-" + UUID.randomUUID();
		secrets.put(appId, secret);
		return new String[] {appId, secret};
	}

	/** Adds a licensed member user with a user mailbox; answers its id. */
	public String addUser(String displayName) {
		String id = UUID.randomUUID().toString();
		String upn = displayName.toLowerCase().replaceAll("[^a-z0-9]", ".") + "@" + tenantId + ".example.com";
		JsonObject user = new JsonObject();
		user.addProperty("id", id);
		user.addProperty("displayName", displayName);
		user.addProperty("userPrincipalName", upn);
		user.addProperty("mail", upn);
		user.addProperty("userType", "Member");
		user.addProperty("accountEnabled", true);
		JsonArray licenses = new JsonArray();
		JsonObject license = new JsonObject();
		license.addProperty("skuId", "6fd2c87f-b296-42f0-b197-1e91e994b900");
		license.add("disabledPlans", new JsonArray());
		licenses.add(license);
		user.add("assignedLicenses", licenses);
		users.put(id, user);
		return id;
	}

	/**
	 * Puts a mail (folder, subject), file (folder, file name) or post (channel, subject) with its sender and text
	 * into the mailbox, drive, site or team of this id.
	 */
	public void addItem(String ownerId, String folder, String name, String from, String text) {
		JsonObject item = new JsonObject();
		item.addProperty("folder", folder);
		item.addProperty("name", name);
		item.addProperty("from", from);
		item.addProperty("text", text);
		synchronized (content) {
			if (!content.has(ownerId)) {
				content.add(ownerId, new JsonArray());
			}
			content.getAsJsonArray(ownerId).add(item);
		}
	}

	/** Writes the items of every owner into this file, as the emulated backup reads them (office365.emulator.content). */
	public void saveContent(java.nio.file.Path file) throws IOException {
		synchronized (content) {
			java.nio.file.Files.writeString(file, content.toString());
		}
	}

	/** Adds a mail folder to the user's mailbox, under the folder of parentId (null: at the top); answers its id. */
	public String addMailFolder(String userId, String parentId, String displayName, int unreadItemCount, int totalItemCount) {
		JsonObject folder = new JsonObject();
		folder.addProperty("id", "folder-" + UUID.randomUUID());
		folder.addProperty("displayName", displayName);
		folder.addProperty("parentFolderId", parentId == null ? "root-" + userId : parentId);
		folder.addProperty("unreadItemCount", unreadItemCount);
		folder.addProperty("totalItemCount", totalItemCount);
		mailFolders.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>()).add(folder);
		return folder.get("id").getAsString();
	}

	/** Deletes the mail folder of this id with its subfolders from the user's mailbox. */
	public void removeMailFolder(String userId, String folderId) {
		List<JsonObject> folders = mailFolders.getOrDefault(userId, List.of());
		folders.stream().filter(f -> f.get("parentFolderId").getAsString().equals(folderId)).toList()
				.forEach(child -> removeMailFolder(userId, child.get("id").getAsString()));
		folders.removeIf(f -> f.get("id").getAsString().equals(folderId));
	}

	/** The mail folders directly under the folder of this id (the mailbox's root: "root-" + user id), with their child count. */
	private String mailFolders(String userId, String parentId) {
		List<JsonObject> folders = mailFolders.getOrDefault(userId, List.of());
		JsonArray value = new JsonArray();
		folders.stream().filter(f -> f.get("parentFolderId").getAsString().equals(parentId)).forEach(f -> {
			JsonObject folder = f.deepCopy();
			folder.addProperty("childFolderCount", folders.stream().filter(c -> c.get("parentFolderId").getAsString()
					.equals(f.get("id").getAsString())).count());
			value.add(folder);
		});
		return list(value);
	}

	/** Deletes the user with its mailbox and OneDrive. */
	public void removeUser(String id) {
		users.remove(id);
		members.values().forEach(ids -> ids.remove(id));
	}

	/** The user may sign in with this password (a SharePoint account of the discovery). */
	public String setPassword(String userId, String password) {
		passwords.put(users.get(userId).get("userPrincipalName").getAsString(), password);
		return users.get(userId).get("userPrincipalName").getAsString();
	}

	/**
	 * Adds a Microsoft 365 group of these users with its mailbox, document library and team site; with a team (and
	 * its General channel) when asked. Answers its id.
	 */
	public String addGroup(String displayName, boolean team, String... memberIds) {
		String id = UUID.randomUUID().toString();
		String nick = displayName.toLowerCase().replaceAll("[^a-z0-9]", "");
		JsonObject group = new JsonObject();
		group.addProperty("id", id);
		group.addProperty("displayName", displayName);
		group.addProperty("mail", nick + "@" + tenantId + ".example.com");
		group.addProperty("mailNickname", nick);
		group.addProperty("mailEnabled", true);
		JsonArray types = new JsonArray();
		types.add("Unified");
		group.add("groupTypes", types);
		JsonArray options = new JsonArray();
		if (team) {
			options.add("Team");
		}
		group.add("resourceProvisioningOptions", options);
		groups.put(id, group);
		members.put(id, new CopyOnWriteArrayList<>(List.of(memberIds)));
		group.addProperty("siteId", site(nick, "https://" + tenantId + ".sharepoint.com/sites/" + nick, displayName).get("id").getAsString());
		if (team) {
			JsonObject t = new JsonObject();
			t.addProperty("id", id);
			t.addProperty("displayName", displayName);
			t.addProperty("description", displayName + " team");
			t.addProperty("webUrl", "https://teams.example.com/team/" + id);
			teams.put(id, t);
		}
		return id;
	}

	/** Deletes the group with its team and site. */
	public void removeGroup(String id) {
		JsonObject group = groups.remove(id);
		teams.remove(id);
		members.remove(id);
		if (group != null) {
			sites.remove(group.get("siteId").getAsString());
		}
	}

	private JsonObject site(String name, String webUrl, String displayName) {
		JsonObject site = new JsonObject();
		String id = tenantId + ".sharepoint.com," + UUID.nameUUIDFromBytes((tenantId + "/" + name).getBytes(StandardCharsets.UTF_8))
				+ "," + UUID.nameUUIDFromBytes(("web/" + tenantId + "/" + name).getBytes(StandardCharsets.UTF_8));
		site.addProperty("id", id);
		site.addProperty("name", name);
		site.addProperty("displayName", displayName);
		site.addProperty("webUrl", webUrl);
		sites.put(id, site);
		return site;
	}

	private JsonObject drive(String id, String name, String driveType, JsonObject owner) {
		JsonObject drive = new JsonObject();
		drive.addProperty("id", id);
		drive.addProperty("name", name);
		drive.addProperty("driveType", driveType);
		drive.addProperty("webUrl", "https://" + tenantId + ".sharepoint.com/drives/" + id);
		JsonObject quota = new JsonObject();
		quota.addProperty("total", 1099511627776L);
		quota.addProperty("used", 1048576L);
		quota.addProperty("remaining", 1099510579200L);
		quota.addProperty("deleted", 0L);
		quota.addProperty("state", "normal");
		drive.add("quota", quota);
		drive.add("owner", owner);
		return drive;
	}

	private JsonObject userDrive(JsonObject user) {
		JsonObject identity = new JsonObject();
		identity.addProperty("id", user.get("id").getAsString());
		identity.addProperty("displayName", user.get("displayName").getAsString());
		JsonObject owner = new JsonObject();
		owner.add("user", identity);
		return drive("b!user-" + user.get("id").getAsString(), "OneDrive", "business", owner);
	}

	private JsonObject libraryDrive(String ownerId, String displayName) {
		JsonObject identity = new JsonObject();
		identity.addProperty("id", ownerId);
		identity.addProperty("displayName", displayName);
		JsonObject owner = new JsonObject();
		owner.add("group", identity);
		return drive("b!lib-" + ownerId, "Documents", "documentLibrary", owner);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		httpsServer.stop(0);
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

	/**
	 * App role ids are name-based UUIDs of the role's value, so they are not the ids that
	 * Microsoft Graph gives these permissions.
	 */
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
			} else if (path.contains("/common/userrealm/")) {
				userRealm(ex, URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), StandardCharsets.UTF_8));
			} else if (path.endsWith("/discovery/instance")) {
				instanceDiscovery(ex);
			} else if (path.startsWith("/v1.0/")) {
				graph(ex, path.substring("/v1.0".length()), ex.getRequestURI().getQuery(), body);
			} else {
				send(ex, 404, "{}");
			}
		} catch (RuntimeException e) {
			// A runtime failure answers 500 with the sign-in endpoint's error shape ({error,
			// error_description}), even on Graph paths, where Graph itself answers with an error
			// object holding a code and message.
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
		// The device code never expires here although expires_in says 900 seconds, so polling
		// after that still works. The Microsoft identity platform answers expired_token once that
		// time has passed.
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

	private void instanceDiscovery(HttpExchange ex) throws IOException {
		String host = "127.0.0.1:" + httpsPort();
		JsonObject json = new JsonObject();
		json.addProperty("tenant_discovery_endpoint", "https://" + host + "/" + tenantId + "/v2.0/.well-known/openid-configuration");
		json.addProperty("api-version", "1.1");
		JsonObject entry = new JsonObject();
		entry.addProperty("preferred_network", host);
		entry.addProperty("preferred_cache", host);
		JsonArray aliases = new JsonArray();
		aliases.add(host);
		entry.add("aliases", aliases);
		JsonArray metadata = new JsonArray();
		metadata.add(entry);
		json.add("metadata", metadata);
		send(ex, 200, json.toString());
	}

	/** An application's own sign-in: its token carries the app roles granted to it. */
	private void clientCredentials(HttpExchange ex, Map<String, String> form) throws IOException {
		String appId = String.valueOf(form.get("client_id"));
		if (!secrets.containsKey(appId) || !secrets.get(appId).equals(form.get("client_secret"))) {
			send(ex, 401, error("invalid_client", "AADSTS7000215: Invalid client secret provided.").toString());
			return;
		}
		JsonArray roles = new JsonArray();
		servicePrincipals.stream().filter(sp -> appId.equals(sp.get("appId").getAsString()))
				.flatMap(sp -> assignments.getOrDefault(sp.get("id").getAsString(), List.of()).stream())
				.forEach(a -> GRAPH_ROLE_VALUES.stream().filter(v -> roleId(v).equals(a.get("appRoleId").getAsString())).forEach(roles::add));
		JsonObject claims = new JsonObject();
		claims.addProperty("tid", tenantId);
		claims.addProperty("appid", appId);
		claims.addProperty("jti", UUID.randomUUID().toString());
		claims.add("roles", roles);
		issue(ex, claims);
	}

	private void issue(HttpExchange ex, JsonObject claims) throws IOException {
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		// Tokens are unsigned (alg none and a fixed last part) and are checked only by being in
		// the issued list. They never expire here despite expires_in, whereas the Microsoft
		// identity platform signs its tokens and lets them lapse.
		String token = b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".stand-in";
		tokens.add(token);
		JsonObject json = new JsonObject();
		json.addProperty("token_type", "Bearer");
		json.addProperty("access_token", token);
		json.addProperty("expires_in", 3600);
		json.addProperty("ext_expires_in", 3600);
		if (claims.has("upn")) {
			// a user's sign-in also names the user
			String oid = UUID.nameUUIDFromBytes(claims.get("upn").getAsString().getBytes(StandardCharsets.UTF_8)).toString();
			JsonObject id = new JsonObject();
			id.addProperty("tid", tenantId);
			id.addProperty("oid", oid);
			id.addProperty("preferred_username", claims.get("upn").getAsString());
			id.addProperty("iss", "https://127.0.0.1:" + httpsPort() + "/" + tenantId + "/v2.0");
			json.addProperty("id_token", b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
					+ b64.encodeToString(id.toString().getBytes(StandardCharsets.UTF_8)) + ".");
			json.addProperty("client_info", b64.encodeToString(("{\"uid\":\"" + oid + "\",\"utid\":\"" + tenantId + "\"}")
					.getBytes(StandardCharsets.UTF_8)));
			json.addProperty("scope", "https://graph.microsoft.com/.default");
		}
		send(ex, 200, json.toString());
	}

	private void userRealm(HttpExchange ex, String username) throws IOException {
		JsonObject json = new JsonObject();
		json.addProperty("ver", "1.0");
		json.addProperty("account_type", "Managed");
		// Every name is answered as a managed account of its domain, whatever the domain, so a
		// federated domain is never reported as the real endpoint would.
		json.addProperty("domain_name", username.substring(username.indexOf('@') + 1));
		json.addProperty("cloud_instance_name", "microsoftonline.com");
		json.addProperty("cloud_audience_urn", "urn:federation:MicrosoftOnline");
		send(ex, 200, json.toString());
	}

	/** A user's sign-in with name and password through a registered application. */
	private void password(HttpExchange ex, Map<String, String> form) throws IOException {
		String username = String.valueOf(form.get("username"));
		if (!secrets.containsKey(String.valueOf(form.get("client_id")))) {
			send(ex, 400, error("unauthorized_client", "AADSTS700016: Application with identifier '" + form.get("client_id")
					+ "' was not found in the directory.").toString());
		} else if (!String.valueOf(form.get("password")).equals(passwords.get(username))) {
			send(ex, 400, error("invalid_grant", "AADSTS50126: Error validating credentials due to invalid username or password.").toString());
		} else {
			JsonObject claims = new JsonObject();
			claims.addProperty("tid", tenantId);
			claims.addProperty("upn", username);
			claims.addProperty("jti", UUID.randomUUID().toString());
			issue(ex, claims);
		}
	}

	private void token(HttpExchange ex, Map<String, String> form) throws IOException {
		if ("client_credentials".equals(form.get("grant_type"))) {
			clientCredentials(ex, form);
			return;
		}
		if ("password".equals(form.get("grant_type"))) {
			password(ex, form);
			return;
		}
		Boolean signedIn = deviceCodes.get(String.valueOf(form.get("device_code")));
		if (!publicClientId.equals(form.get("client_id")) || signedIn == null) {
			send(ex, 400, error("expired_token", "AADSTS70019: The device code is not valid or has expired.").toString());
		} else if (!signedIn) {
			send(ex, 400, error("authorization_pending", "AADSTS70016: The user has not yet signed in.").toString());
		} else {
			deviceCodes.remove(form.get("device_code"));
			JsonObject claims = new JsonObject();
			claims.addProperty("tid", tenantId);
			claims.addProperty("jti", UUID.randomUUID().toString());
			issue(ex, claims);
		}
	}

	private void graph(HttpExchange ex, String path, String query, String body) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
			// This 401 uses the sign-in endpoint's error shape rather than Graph's
			// {error:{code,message}}, which graphError builds.
			send(ex, 401, error("InvalidAuthenticationToken", "Access token is empty or not valid.").toString());
			return;
		}
		String method = ex.getRequestMethod();
		String[] p = path.substring(1).split("/");
		JsonObject in = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
		if ("GET".equals(method) && path.equals("/servicePrincipals")) {
			// Only an appId eq '…' filter is understood. A query without one is taken whole as the
			// app id and so matches no service principal, and options such as $select or $top are
			// not applied.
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
			// Each new secret replaces the application's earlier one in secrets, so the old secret
			// stops working at once. Graph keeps several password credentials per application and
			// also returns their dates.
			applications.stream().filter(a -> a.get("id").getAsString().equals(p[1]))
					.forEach(a -> secrets.put(a.get("appId").getAsString(), secret.get("secretText").getAsString()));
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
			// An unknown service principal id gets a new empty list here instead of a 404. A POST
			// stores whatever body is sent, without checking the role id, principal or resource as
			// Graph does.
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
		} else if ("GET".equals(method) && p[0].equals("users")) {
			users(ex, p);
		} else if ("GET".equals(method) && p[0].equals("groups")) {
			groups(ex, p);
		} else if ("GET".equals(method) && p[0].equals("sites")) {
			sites(ex, p);
		} else if ("GET".equals(method) && p[0].equals("teams")) {
			teams(ex, p);
		} else if ("GET".equals(method) && p[0].equals("drives") && p.length == 2) {
			// Only users' OneDrives are found by id here. The library drives of groups and sites,
			// which libraryDrive builds, give 404 on this path.
			JsonObject drive = users.values().stream().map(this::userDrive).filter(d -> d.get("id").getAsString().equals(p[1]))
					.findFirst().orElse(null);
			sendOrNotFound(ex, drive, p[1]);
		} else {
			send(ex, 404, error("Request_ResourceNotFound", method + " " + path).toString());
		}
	}

	/** The users, one user (with its mailbox settings), a user's inbox and mail folders; a user that is gone is not found. */
	private void users(HttpExchange ex, String[] p) throws IOException {
		if (p.length == 1) {
			JsonArray value = new JsonArray();
			// Every stored field comes back, assignedLicenses included, and $select and $filter
			// are ignored. Graph returns a default property set unless other fields are selected.
			users.values().forEach(value::add);
			send(ex, 200, list(value));
			return;
		}
		JsonObject user = users.get(p[1]);
		if (user == null) {
			send(ex, 404, graphError("Request_ResourceNotFound", "Resource '" + p[1] + "' does not exist."));
		} else if (p.length == 2) {
			JsonObject answer = user.deepCopy();
			JsonObject settings = new JsonObject();
			settings.addProperty("userPurpose", "user");
			// mailboxSettings is always added, with userPurpose user. Graph returns it only when
			// it is asked for, and reports other purposes for shared or room mailboxes.
			answer.add("mailboxSettings", settings);
			send(ex, 200, answer.toString());
		} else if (p.length == 3 && p[2].equals("drive")) {
			send(ex, 200, userDrive(user).toString());
		} else if (p.length == 3 && p[2].equals("mailFolders")) {
			// Only folders added through addMailFolder are listed; the mailbox's well-known
			// folders such as Inbox are not. The Inbox answered below has a fixed id that none of
			// these folders names as a parent.
			send(ex, 200, mailFolders(p[1], "root-" + p[1]));
		} else if (p.length == 5 && p[2].equals("mailFolders") && p[4].equals("childFolders")) {
			send(ex, 200, mailFolders(p[1], p[3]));
		} else if (p.length == 4 && p[2].equals("mailFolders") && p[3].equalsIgnoreCase("inbox")) {
			JsonObject inbox = new JsonObject();
			inbox.addProperty("id", "inbox-" + p[1]);
			inbox.addProperty("displayName", "Inbox");
			send(ex, 200, inbox.toString());
		} else {
			send(ex, 404, graphError("ResourceNotFound", "The user has no " + String.join("/", java.util.Arrays.copyOfRange(p, 2, p.length))));
		}
	}

	private void groups(HttpExchange ex, String[] p) throws IOException {
		if (p.length == 1) {
			JsonArray value = new JsonArray();
			groups.values().forEach(value::add);
			send(ex, 200, list(value));
			return;
		}
		JsonObject group = groups.get(p[1]);
		if (group == null || p.length == 2) {
			sendOrNotFound(ex, group, p[1]);
		} else if (p.length == 3 && p[2].equals("members")) {
			JsonArray value = new JsonArray();
			members.get(p[1]).stream().map(users::get).filter(java.util.Objects::nonNull).forEach(u -> {
				JsonObject member = u.deepCopy();
				member.addProperty("@odata.type", "#microsoft.graph.user");
				value.add(member);
			});
			send(ex, 200, list(value));
		} else if (p.length == 3 && p[2].equals("drive")) {
			send(ex, 200, libraryDrive(p[1], group.get("displayName").getAsString()).toString());
		} else if (p.length == 4 && p[2].equals("sites") && p[3].equals("root")) {
			sendOrNotFound(ex, sites.get(group.get("siteId").getAsString()), p[1]);
		} else {
			send(ex, 404, graphError("Request_ResourceNotFound", String.join("/", p)));
		}
	}

	private void sites(HttpExchange ex, String[] p) throws IOException {
		if (p.length == 1) {
			JsonArray value = new JsonArray();
			sites.values().forEach(value::add);
			send(ex, 200, list(value));
			return;
		}
		JsonObject site = sites.get(p[1]);
		if (site == null || p.length == 2) {
			sendOrNotFound(ex, site, p[1]);
		} else if (p.length == 3 && p[2].equals("sites")) {
			// A site never has subsites here, whereas a SharePoint site can.
			send(ex, 200, list(new JsonArray()));
		} else if (p.length == 3 && p[2].equals("drive")) {
			send(ex, 200, libraryDrive(p[1], site.get("displayName").getAsString()).toString());
		} else {
			send(ex, 404, graphError("itemNotFound", String.join("/", p)));
		}
	}

	private void teams(HttpExchange ex, String[] p) throws IOException {
		if (p.length == 1) {
			JsonArray value = new JsonArray();
			teams.values().forEach(value::add);
			send(ex, 200, list(value));
			return;
		}
		JsonObject team = teams.get(p[1]);
		if (team == null || p.length == 2) {
			sendOrNotFound(ex, team, p[1]);
		} else if (p.length == 3 && p[2].equals("channels")) {
			JsonObject channel = new JsonObject();
			channel.addProperty("id", "19:general-" + p[1] + "@thread.tacv2");
			channel.addProperty("displayName", "General");
			channel.addProperty("description", "General channel of " + team.get("displayName").getAsString());
			channel.addProperty("membershipType", "standard");
			channel.addProperty("isFavoriteByDefault", true);
			channel.addProperty("email", "general." + p[1] + "@" + tenantId + ".example.com");
			channel.addProperty("webUrl", team.get("webUrl").getAsString() + "/general");
			JsonArray value = new JsonArray();
			value.add(channel);
			send(ex, 200, list(value));
		} else if (p.length == 3 && p[2].equals("members")) {
			JsonArray value = new JsonArray();
			for (String userId : members.get(p[1])) {
				JsonObject member = new JsonObject();
				member.addProperty("@odata.type", "#microsoft.graph.aadUserConversationMember");
				member.addProperty("id", UUID.nameUUIDFromBytes((p[1] + userId).getBytes(StandardCharsets.UTF_8)).toString());
				member.addProperty("userId", userId);
				JsonObject user = users.get(userId);
				member.addProperty("displayName", user == null ? userId : user.get("displayName").getAsString());
				value.add(member);
			}
			send(ex, 200, list(value));
		} else {
			send(ex, 404, graphError("NotFound", String.join("/", p)));
		}
	}

	private static void sendOrNotFound(HttpExchange ex, JsonObject item, String id) throws IOException {
		if (item == null) {
			send(ex, 404, graphError("Request_ResourceNotFound", "Resource '" + id + "' does not exist."));
		} else {
			send(ex, 200, item.toString());
		}
	}

	private static String graphError(String code, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		JsonObject json = new JsonObject();
		json.add("error", error);
		return json.toString();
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
