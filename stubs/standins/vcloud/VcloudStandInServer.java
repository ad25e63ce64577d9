// Stand-in for a VMware Cloud Director server: a small HTTPS server answering the part of the Cloud
// Director REST API (/api, JSON) that the program's own client (libs.vcloud.service.VcloudService)
// calls - sign-in and sign-out, record queries of vCenters, organization VDCs, their networks and
// storage policies, vApps and their VMs, storage policy details, provider hosts, vApp status and
// removal, composing an empty vApp and importing a vCenter VM into a vApp, and the list of API versions
// it offers - from an in-memory inventory loaded from standins/vcloud-inventory.txt (an item of it can be
// removed, and the API versions changed, as in Cloud Director itself). It is not part of the program; start it with
// main(port) and add 127.0.0.1:port as a Cloud Director discovery item.
package standins.vcloud;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class VcloudStandInServer {

	private static final String API = "/api";
	private static final String TOKEN_HEADER = "x-vcloud-authorization";
	private static final Gson GSON = new Gson();

	private final Map<String, String> credentials = new ConcurrentHashMap<>();
	/** type -> uuid -> attributes (with "name"). */
	private final Map<String, Map<String, Map<String, String>>> entities = new ConcurrentHashMap<>();
	/**
	 * Tokens stay valid until the client deletes its session, with no idle or absolute timeout,
	 * unlike Cloud Director, whose sessions expire.
	 */
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private HttpsServer server;
	private String base;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
		new VcloudStandInServer().start(port);
		System.out.println("Cloud Director stand-in listening on https://127.0.0.1:" + port + API);
	}

	public VcloudStandInServer() throws IOException {
		load();
	}

	public void start(int port) throws Exception {
		base = "https://127.0.0.1:" + port + API;
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
		server.createContext(API, this::handle);
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Cloud Director's API versions change (an upgrade). */
	public void setApiVersions(String versions) {
		all("ApiVersions").get("offered").put("versions", versions);
	}

	/** An item (e.g. a storage policy or a network) is deleted in Cloud Director. */
	public void remove(String type, String uuid) {
		all(type).remove(uuid);
	}

	private void load() throws IOException {
		InputStream in = VcloudStandInServer.class.getClassLoader().getResourceAsStream("standins/vcloud-inventory.txt");
		if (in == null) {
			throw new IOException("standins/vcloud-inventory.txt not on the class path");
		}
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] parts = line.split("\\s+");
				Map<String, String> attrs = new LinkedHashMap<>();
				for (int i = 2; i < parts.length; i++) {
					int eq = parts[i].indexOf('=');
					attrs.put(parts[i].substring(0, eq), parts[i].substring(eq + 1).replace("%20", " "));
				}
				if (parts[0].equals("Credentials")) {
					credentials.put(parts[1], attrs.get("password"));
				} else {
					entities.computeIfAbsent(parts[0], t -> new LinkedHashMap<>()).put(parts[1], attrs);
				}
			}
		}
	}

	private Map<String, Map<String, String>> all(String type) {
		return entities.getOrDefault(type, Map.of());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath().substring(API.length());
			if (path.equals("/sessions") && method.equals("POST")) {
				login(ex);
				return;
			}
			if (path.equals("/versions") && method.equals("GET")) {
				versions(ex);
				return;
			}
			String token = ex.getRequestHeaders().getFirst(TOKEN_HEADER);
			if (token == null || !tokens.contains(token)) {
				send(ex, 401, error("Not authenticated", 401));
				return;
			}
			if (path.equals("/session") && method.equals("DELETE")) {
				tokens.remove(token);
				send(ex, 204, null);
			} else if (path.equals("/query") && method.equals("GET")) {
				query(ex);
			} else if (path.startsWith("/admin/vdcStorageProfile/")) {
				storageProfile(ex, path.substring("/admin/vdcStorageProfile/".length()));
			} else if (path.startsWith("/admin/pvdcStorageProfile/")) {
				providerStorageProfile(ex, path.substring("/admin/pvdcStorageProfile/".length()));
			} else if (path.startsWith("/admin/extension/host/")) {
				host(ex, path.substring("/admin/extension/host/".length()));
			} else if (path.startsWith("/vApp/vapp-")) {
				vapp(ex, method, path.substring("/vApp/vapp-".length()));
			} else if (path.startsWith("/vdc/") && path.endsWith("/action/composeVApp") && method.equals("POST")) {
				composeVapp(ex, path.substring("/vdc/".length(), path.length() - "/action/composeVApp".length()));
			} else if (path.startsWith("/admin/extension/vimServer/") && path.endsWith("/importVmIntoExistingVApp") && method.equals("POST")) {
				importVm(ex, path.substring("/admin/extension/vimServer/".length(), path.length() - "/importVmIntoExistingVApp".length()));
			} else {
				send(ex, 404, error("No resource " + method + " " + path, 404));
			}
		} catch (RuntimeException e) {
			send(ex, 500, error(String.valueOf(e), 500));
		}
	}

	private void login(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String user = null;
		String password = null;
		if (auth != null && auth.startsWith("Basic ")) {
			String decoded = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
			int colon = decoded.indexOf(':');
			user = colon < 0 ? decoded : decoded.substring(0, colon);
			password = colon < 0 ? "" : decoded.substring(colon + 1);
		}
		if (user == null || !password.equals(credentials.get(user))) {
			send(ex, 401, error("Invalid username or password", 401));
			return;
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.add(token);
		ex.getResponseHeaders().set(TOKEN_HEADER, token);
		JsonObject session = new JsonObject();
		session.addProperty("user", user);
		send(ex, 200, session);
	}

	private void versions(HttpExchange ex) throws IOException {
		JsonArray infos = new JsonArray();
		// Every offered version is reported as not deprecated and without a login URL, whereas
		// Cloud Director marks deprecated versions and gives each version its login URL.
		for (String version : all("ApiVersions").get("offered").get("versions").split(",")) {
			JsonObject info = new JsonObject();
			info.addProperty("version", version);
			info.addProperty("deprecated", false);
			infos.add(info);
		}
		JsonObject answer = new JsonObject();
		answer.add("versionInfo", infos);
		send(ex, 200, answer);
	}

	/** type=...&filter=key==value (only "vdc==href" and "id==..." filters are applied). */
	private void query(HttpExchange ex) throws IOException {
		Map<String, String> params = new LinkedHashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String filter = params.get("filter");
		String vdcFilter = filter != null && filter.startsWith("vdc==") ? filter.substring(5) : null;
		JsonArray records = new JsonArray();
		// There is no paging: every matching record comes back in one answer and page or pageSize
		// parameters are ignored, while Cloud Director pages query results. The vdc filter narrows
		// only networks and storage policies, and the id filter only VDCs; other types return all
		// their records.
		switch (String.valueOf(params.get("type"))) {
			case "virtualCenter" -> all("VirtualCenter").forEach((uuid, a) -> {
				JsonObject o = new JsonObject();
				o.addProperty("name", a.get("name"));
				o.addProperty("href", base + "/admin/extension/vimServer/" + uuid);
				o.addProperty("vcId", uuid);
				o.addProperty("url", a.get("url"));
				o.addProperty("isEnabled", "true");
				records.add(o);
			});
			case "adminOrgVdc" -> all("Vdc").forEach((uuid, a) -> {
				Map<String, String> org = all("Org").get(a.get("org"));
				Map<String, String> vc = all("VirtualCenter").get(a.get("vc"));
				JsonObject o = new JsonObject();
				o.addProperty("name", a.get("name"));
				o.addProperty("href", base + "/admin/vdc/" + uuid);
				o.addProperty("orgName", org == null ? null : org.get("name"));
				o.addProperty("org", base + "/admin/org/" + a.get("org"));
				o.addProperty("vcName", vc == null ? null : vc.get("name"));
				o.addProperty("vc", base + "/admin/extension/vimServer/" + a.get("vc"));
				o.addProperty("allocationModel", a.get("allocationModel"));
				o.addProperty("isEnabled", "true");
				o.addProperty("isBusy", "false");
				o.addProperty("isFastProvisioned", "false");
				o.addProperty("isThinProvisioned", "true");
				o.addProperty("isVCEnabled", "true");
				o.addProperty("status", "1");
				o.addProperty("numberOfNetworks", String.valueOf(all("Network").values().stream().filter(n -> uuid.equals(n.get("vdc"))).count()));
				o.addProperty("maxSupportedHardwareVersion", a.get("hw"));
				o.addProperty("resourcePoolMoref", a.get("resourcePool"));
				if (filter == null || filter.equals("id==" + uuid) || !filter.startsWith("id==")) {
					records.add(o);
				}
			});
			case "orgVdcNetwork" -> all("Network").forEach((uuid, a) -> {
				if (vdcFilter == null || vdcFilter.equals(base + "/admin/vdc/" + a.get("vdc"))) {
					JsonObject o = new JsonObject();
					o.addProperty("name", a.get("name"));
					o.addProperty("href", base + "/admin/network/" + uuid);
					o.addProperty("defaultGateway", a.get("gateway"));
					o.addProperty("netmask", a.get("netmask"));
					o.addProperty("subnetPrefixLength", a.get("prefix"));
					o.addProperty("dns1", a.get("dns1"));
					o.addProperty("totalIpCount", a.get("total"));
					o.addProperty("usedIpCount", a.get("used"));
					records.add(o);
				}
			});
			case "adminOrgVdcStorageProfile" -> all("StorageProfile").forEach((uuid, a) -> {
				if (vdcFilter == null || vdcFilter.equals(base + "/admin/vdc/" + a.get("vdc"))) {
					JsonObject o = new JsonObject();
					o.addProperty("name", a.get("name"));
					o.addProperty("href", base + "/admin/vdcStorageProfile/" + uuid);
					o.addProperty("id", "urn:vcloud:vdcstorageProfile:" + uuid);
					records.add(o);
				}
			});
			case "adminVApp" -> all("Vapp").forEach((uuid, a) -> {
				JsonObject o = new JsonObject();
				o.addProperty("name", a.get("name"));
				o.addProperty("href", base + "/vApp/vapp-" + uuid);
				o.addProperty("vdc", base + "/admin/vdc/" + a.get("vdc"));
				o.addProperty("ownerName", a.getOrDefault("owner", "system"));
				o.addProperty("status", a.get("status"));
				// The enabled, busy, expired, maintenance and hardware-version fields are fixed
				// values here, where Cloud Director reports the vApp's actual state.
				o.addProperty("isEnabled", "true");
				o.addProperty("isBusy", "false");
				o.addProperty("isDeployed", String.valueOf("4".equals(a.get("status"))));
				o.addProperty("isExpired", "false");
				o.addProperty("isInMaintenanceMode", "false");
				o.addProperty("isVdcEnabled", "true");
				o.addProperty("lowestHardwareVersionInVApp", "19");
				o.addProperty("memoryAllocationMB", a.getOrDefault("memory", "0"));
				records.add(o);
			});
			case "adminVM" -> all("Vm").forEach((uuid, a) -> {
				JsonObject o = new JsonObject();
				o.addProperty("name", a.get("name"));
				o.addProperty("href", base + "/vApp/vm-" + uuid);
				o.addProperty("container", base + "/vApp/vapp-" + a.get("vapp"));
				o.addProperty("moref", a.get("moref"));
				o.addProperty("guestOs", a.get("guestOs"));
				o.addProperty("status", a.get("status"));
				o.addProperty("numberOfCpus", a.get("cpus"));
				o.addProperty("memoryMB", a.get("memory"));
				o.addProperty("hardwareVersion", "19");
				o.addProperty("ipAddress", a.get("ip"));
				o.addProperty("storageProfileName", a.get("storageProfile"));
				o.addProperty("isVAppTemplate", "false");
				records.add(o);
			});
			default -> {
				send(ex, 400, error("Unknown query type " + params.get("type"), 400));
				return;
			}
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("total", records.size());
		answer.add("record", records);
		send(ex, 200, answer);
	}

	private void storageProfile(HttpExchange ex, String id) throws IOException {
		String uuid = id.substring(id.lastIndexOf(':') + 1);
		Map<String, String> a = all("StorageProfile").get(uuid);
		if (a == null) {
			send(ex, 404, error("No storage policy " + id, 404));
			return;
		}
		Map<String, String> provider = all("ProviderStorageProfile").get(a.get("provider"));
		JsonObject o = new JsonObject();
		o.addProperty("id", "urn:vcloud:vdcstorageProfile:" + uuid);
		o.addProperty("name", a.get("name"));
		o.addProperty("enabled", "true");
		o.addProperty("limit", a.get("limit"));
		o.addProperty("storageUsedMB", a.get("used"));
		if (provider != null) {
			JsonObject ref = new JsonObject();
			ref.addProperty("href", base + "/admin/pvdcStorageProfile/" + a.get("provider"));
			ref.addProperty("id", "urn:vcloud:providervdcstorageprofile:" + a.get("provider"));
			ref.addProperty("name", provider.get("name"));
			o.add("providerVdcStorageProfile", ref);
		}
		send(ex, 200, o);
	}

	private void providerStorageProfile(HttpExchange ex, String id) throws IOException {
		String uuid = id.substring(id.lastIndexOf(':') + 1);
		Map<String, String> a = all("ProviderStorageProfile").get(uuid);
		if (a == null) {
			send(ex, 404, error("No provider storage policy " + id, 404));
			return;
		}
		JsonObject o = new JsonObject();
		o.addProperty("id", "urn:vcloud:providervdcstorageprofile:" + uuid);
		o.addProperty("name", a.get("name"));
		o.addProperty("capacityTotal", a.get("capacityTotal"));
		o.addProperty("capacityUsed", a.get("capacityUsed"));
		send(ex, 200, o);
	}

	private void host(HttpExchange ex, String uuid) throws IOException {
		Map<String, String> a = all("Host").get(uuid);
		if (a == null) {
			send(ex, 404, error("No host " + uuid, 404));
			return;
		}
		JsonObject o = new JsonObject();
		a.forEach(o::addProperty);
		o.addProperty("href", base + "/admin/extension/host/" + uuid);
		send(ex, 200, o);
	}

	private void vapp(HttpExchange ex, String method, String uuid) throws IOException {
		Map<String, String> a = all("Vapp").get(uuid);
		if (a == null) {
			send(ex, 404, error("No vApp " + uuid, 404));
		} else if (method.equals("DELETE")) {
			all("Vapp").remove(uuid);
			send(ex, 202, new JsonObject());
		} else {
			JsonObject o = new JsonObject();
			o.addProperty("name", a.get("name"));
			o.addProperty("href", base + "/vApp/vapp-" + uuid);
			o.addProperty("status", a.get("status"));
			send(ex, 200, o);
		}
	}

	/** A new empty vApp (powered off, status 8) in the VDC. */
	private synchronized void composeVapp(HttpExchange ex, String vdc) throws IOException {
		JsonObject params = body(ex);
		if (!all("Vdc").containsKey(vdc) || !params.has("name")) {
			send(ex, 400, error("No VDC " + vdc + " or no vApp name", 400));
			return;
		}
		String uuid = UUID.randomUUID().toString();
		Map<String, String> attrs = new LinkedHashMap<>();
		attrs.put("vdc", vdc);
		attrs.put("name", params.get("name").getAsString());
		attrs.put("status", "8");
		entities.computeIfAbsent("Vapp", t -> new LinkedHashMap<>()).put(uuid, attrs);
		JsonObject o = new JsonObject();
		o.addProperty("name", attrs.get("name"));
		o.addProperty("href", base + "/vApp/vapp-" + uuid);
		o.addProperty("status", attrs.get("status"));
		send(ex, 201, o);
	}

	/** A VM of the vCenter becomes a VM of the vApp the body names (a VM already in a vApp moves). */
	private synchronized void importVm(HttpExchange ex, String vimServer) throws IOException {
		JsonObject params = body(ex);
		String href = params.has("vAppHref") ? params.get("vAppHref").getAsString() : "";
		String vapp = href.contains("/vApp/vapp-") ? href.substring(href.lastIndexOf("/vApp/vapp-") + "/vApp/vapp-".length()) : null;
		if (!all("VirtualCenter").containsKey(vimServer) || vapp == null || !all("Vapp").containsKey(vapp) || !params.has("vmMoRef")) {
			send(ex, 400, error("No vim server " + vimServer + ", vApp " + vapp + " or VM", 400));
			return;
		}
		// The moref is not checked against the vCenter, and the answer is a task already marked
		// success, where Cloud Director returns a running task that the client must poll.
		String moref = params.get("vmMoRef").getAsString();
		Map<String, Map<String, String>> vms = entities.computeIfAbsent("Vm", t -> new LinkedHashMap<>());
		vms.values().removeIf(a -> moref.equals(a.get("moref")));
		Map<String, String> attrs = new LinkedHashMap<>();
		attrs.put("vapp", vapp);
		attrs.put("name", params.has("vmName") ? params.get("vmName").getAsString() : moref);
		attrs.put("moref", moref);
		attrs.put("status", "8");
		vms.put(UUID.randomUUID().toString(), attrs);
		JsonObject task = new JsonObject();
		task.addProperty("status", "success");
		task.addProperty("operationName", "jobImport");
		send(ex, 202, task);
	}

	private static JsonObject body(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return text.isBlank() ? new JsonObject() : GSON.fromJson(text, JsonObject.class);
		}
	}

	private static JsonObject error(String message, int code) {
		JsonObject o = new JsonObject();
		o.addProperty("message", message);
		o.addProperty("majorErrorCode", code);
		o.addProperty("minorErrorCode", code == 401 ? "ACCESS_TO_RESOURCE_IS_FORBIDDEN" : "BAD_REQUEST");
		return o;
	}

	private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
		if (body == null) {
			ex.sendResponseHeaders(status, -1);
			ex.close();
			return;
		}
		byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
		// The content type always names version 37.0, whatever version the request asked for,
		// whereas Cloud Director answers in the version the request's Accept header names.
		ex.getResponseHeaders().set("Content-Type", "application/*+json;version=37.0");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * A new key pair and self-signed certificate are made on each start, so clients must accept an
	 * untrusted certificate that changes every run, unlike a Cloud Director installation with its
	 * configured certificate.
	 */
	private static SSLContext selfSignedContext() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair pair = gen.generateKeyPair();
		X500Name subject = new X500Name("CN=vcd-standin, O=Cloud Director");
		Date from = new Date(System.currentTimeMillis() - 86400000L);
		Date to = new Date(System.currentTimeMillis() + 3650L * 86400000L);
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE)),
				from, to, subject, pair.getPublic());
		X509Certificate cert = new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		char[] pw = "standin".toCharArray();
		ks.setKeyEntry("vcd", pair.getPrivate(), pw, new X509Certificate[]{cert});
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, new SecureRandom());
		return ctx;
	}
}
