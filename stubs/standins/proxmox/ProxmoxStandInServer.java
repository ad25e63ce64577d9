// Stand-in for a Proxmox VE server: a small HTTPS server answering the part of the Proxmox VE
// REST API (/api2/json) that the program's own client (libs.proxmox.service.ProxmoxService)
// calls, from an in-memory inventory (nodes, storages, resource pools, VMs) loaded from
// standins/proxmox-inventory.txt. It is not part of the program; start it with main(port)
// (default 8006) and add 127.0.0.1 as a Proxmox host.
package standins.proxmox;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Serves the Proxmox VE API calls from the in-memory inventory and changes that inventory in place
 * as machines are created, configured, started, snapshotted or destroyed; many replies are fixed
 * values rather than real host state.
 */
public final class ProxmoxStandInServer {

	private static final String API = "/api2/json";
	private static final Gson GSON = new Gson();

	private final Map<String, String> credentials = new ConcurrentHashMap<>();
	private final Map<String, Map<String, String>> nodes = new LinkedHashMap<>();
	private final Map<String, Map<String, String>> storages = new LinkedHashMap<>();
	private final Map<Long, Map<String, String>> vms = new ConcurrentHashMap<>();
	private final Map<String, Map<String, String>> pools = new ConcurrentHashMap<>();
	private final Map<Long, List<String>> snapshots = new ConcurrentHashMap<>();
	private final Map<String, Integer> execs = new ConcurrentHashMap<>();
	private final Map<String, String> guestFiles = new ConcurrentHashMap<>();
	/**
	 * Tickets stay valid until the server stops, unlike Proxmox VE, where a ticket expires after
	 * two hours.
	 */
	private final Map<String, String> tickets = new ConcurrentHashMap<>();
	private final AtomicInteger pids = new AtomicInteger(1000);
	private String clusterName;
	private String version = "8.2.4";
	private final List<HttpsServer> servers = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8006;
		ProxmoxStandInServer s = new ProxmoxStandInServer();
		s.start(port);
		System.out.println("Proxmox VE stand-in listening on https://127.0.0.1:" + port + API);
	}

	public ProxmoxStandInServer() throws IOException {
		load();
	}

	/**
	 * Listens on 127.0.0.1 and on every other loopback address (127.x.y.z) a node of the inventory
	 * has, so each node of the cluster is reached at its own address.
	 */
	public void start(int port) throws Exception {
		SSLContext ssl = selfSignedContext();
		java.util.Set<String> addresses = new java.util.LinkedHashSet<>();
		addresses.add("127.0.0.1");
		for (Map<String, String> node : nodes.values()) {
			String address = node.get("address");
			if (address != null && address.startsWith("127.")) {
				addresses.add(address);
			}
		}
		for (String address : addresses) {
			HttpsServer s = HttpsServer.create(new InetSocketAddress(address, port), 0);
			s.setHttpsConfigurator(new HttpsConfigurator(ssl));
			s.createContext(API, this::handle);
			s.start();
			servers.add(s);
		}
	}

	/** The server is upgraded to this Proxmox VE version. */
	public void setVersion(String version) {
		this.version = version;
	}

	/** Removes a resource pool, as an administrator does on the server; its machines stay, in no pool. */
	public void removePool(String poolid) {
		// Proxmox VE refuses to remove a pool that still has members; here the pool goes at once
		// and its machines are only detached from it.
		pools.remove(poolid);
		vms.values().forEach(vm -> vm.remove("pool", poolid));
	}

	public void stop() {
		for (HttpsServer s : servers) {
			s.stop(0);
		}
		servers.clear();
	}

	// ------------------------------------------------------------------ inventory

	private void load() throws IOException {
		InputStream in = ProxmoxStandInServer.class.getClassLoader().getResourceAsStream("standins/proxmox-inventory.txt");
		if (in == null) {
			throw new IOException("standins/proxmox-inventory.txt not on the class path");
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
					attrs.put(parts[i].substring(0, eq), URLDecoder.decode(parts[i].substring(eq + 1), StandardCharsets.UTF_8));
				}
				switch (parts[0]) {
					case "Credentials" -> credentials.put(parts[1], attrs.get("password"));
					case "Cluster" -> {
						clusterName = parts[1];
						version = attrs.getOrDefault("version", version);
					}
					case "Node" -> nodes.put(parts[1], attrs);
					case "Storage" -> storages.put(parts[1], attrs);
					case "Pool" -> pools.put(parts[1], attrs);
					case "Qemu" -> {
						attrs.put("vmid", parts[1]);
						vms.put(Long.valueOf(parts[1]), attrs);
					}
					default -> throw new IOException("unknown inventory line: " + line);
				}
			}
		}
	}

	// ------------------------------------------------------------------ HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(API.length());
			String method = ex.getRequestMethod();
			Map<String, List<String>> params = params(ex);
			if (path.equals("/access/ticket") && method.equals("POST")) {
				login(ex, params);
				return;
			}
			// Only the PVEAuthCookie ticket is accepted; an API token in the Authorization header,
			// which Proxmox VE also accepts, gets 401 here.
			String ticket = cookie(ex, "PVEAuthCookie");
			if (ticket == null || !tickets.containsKey(ticket)) {
				send(ex, 401, "authentication failure", null);
				return;
			}
			if (!method.equals("GET") && !tickets.get(ticket).equals(ex.getRequestHeaders().getFirst("CSRFPreventionToken"))) {
				send(ex, 401, "Permission denied - invalid csrf token", null);
				return;
			}
			route(ex, method, path.split("/"), params);
		} catch (RuntimeException e) {
			send(ex, 500, e.getMessage() == null ? e.toString() : e.getMessage(), null);
		}
	}

	private void login(HttpExchange ex, Map<String, List<String>> params) throws IOException {
		String user = first(params, "username");
		String password = first(params, "password");
		if (user == null || password == null || !password.equals(credentials.get(user))) {
			send(ex, 401, "authentication failure", null);
			return;
		}
		String ticket = "PVE:" + user + ":" + UUID.randomUUID();
		String csrf = UUID.randomUUID().toString();
		tickets.put(ticket, csrf);
		JsonObject data = new JsonObject();
		data.addProperty("ticket", ticket);
		data.addProperty("CSRFPreventionToken", csrf);
		data.addProperty("username", user);
		send(ex, 200, "OK", data);
	}

	/** p = "", "nodes", "pve1", "qemu", "100", ... */
	private void route(HttpExchange ex, String method, String[] p, Map<String, List<String>> params) throws IOException {
		if (p.length == 3 && p[1].equals("cluster") && p[2].equals("status")) {
			JsonArray list = new JsonArray();
			if (clusterName != null) {
				JsonObject c = new JsonObject();
				c.addProperty("id", "cluster");
				c.addProperty("name", clusterName);
				c.addProperty("type", "cluster");
				c.addProperty("nodes", nodes.size());
				c.addProperty("quorate", 1);
				c.addProperty("version", 2);
				list.add(c);
			}
			for (Map.Entry<String, Map<String, String>> n : nodes.entrySet()) {
				JsonObject o = new JsonObject();
				o.addProperty("id", "node/" + n.getKey());
				o.addProperty("name", n.getKey());
				o.addProperty("type", "node");
				o.addProperty("ip", n.getValue().get("address"));
				list.add(o);
			}
			send(ex, 200, "OK", list);
		} else if (p.length == 3 && p[1].equals("cluster") && p[2].equals("resources")) {
			JsonArray list = new JsonArray();
			// Lists QEMU machines only, and any type parameter is ignored; Proxmox VE also lists
			// nodes, storages and pools here.
			for (Map<String, String> vm : vms.values()) {
				JsonObject o = new JsonObject();
				o.addProperty("id", "qemu/" + vm.get("vmid"));
				o.addProperty("type", "qemu");
				o.addProperty("vmid", Long.valueOf(vm.get("vmid")));
				o.addProperty("node", vm.get("node"));
				o.addProperty("name", vm.get("name"));
				o.addProperty("status", vm.get("status"));
				o.addProperty("template", vm.containsKey("template") ? Integer.parseInt(vm.get("template")) : 0);
				if (vm.get("pool") != null) {
					o.addProperty("pool", vm.get("pool"));
				}
				list.add(o);
			}
			send(ex, 200, "OK", list);
		} else if (p.length == 3 && p[1].equals("cluster") && p[2].equals("nextid")) {
			long next = 100;
			while (vms.containsKey(next)) {
				next++;
			}
			send(ex, 200, "OK", new com.google.gson.JsonPrimitive(String.valueOf(next)));
		} else if (p.length == 2 && p[1].equals("pools")) {
			JsonArray list = new JsonArray();
			for (Map.Entry<String, Map<String, String>> pool : pools.entrySet()) {
				JsonObject o = new JsonObject();
				o.addProperty("poolid", pool.getKey());
				o.addProperty("comment", pool.getValue().get("comment"));
				list.add(o);
			}
			send(ex, 200, "OK", list);
		} else if (p.length == 2 && p[1].equals("nodes")) {
			JsonArray list = new JsonArray();
			for (Map.Entry<String, Map<String, String>> n : nodes.entrySet()) {
				JsonObject o = new JsonObject();
				o.addProperty("id", "node/" + n.getKey());
				o.addProperty("node", n.getKey());
				o.addProperty("status", n.getValue().get("status"));
				o.addProperty("maxcpu", Integer.parseInt(n.getValue().get("maxcpu")));
				o.addProperty("maxmem", Long.parseLong(n.getValue().get("maxmem")));
				list.add(o);
			}
			send(ex, 200, "OK", list);
		} else if (p.length >= 3 && p[1].equals("nodes")) {
			Map<String, String> node = nodes.get(p[2]);
			if (node == null) {
				send(ex, 500, "hostname lookup '" + p[2] + "' failed - failed to get address info", null);
				return;
			}
			routeNode(ex, method, p, params, p[2], node);
		} else {
			send(ex, 501, "Method '" + method + " " + String.join("/", p) + "' not implemented", null);
		}
	}

	private void routeNode(HttpExchange ex, String method, String[] p, Map<String, List<String>> params,
			String nodeName, Map<String, String> node) throws IOException {
		if (p.length == 4 && p[3].equals("version")) {
			JsonObject o = new JsonObject();
			o.addProperty("version", version);
			o.addProperty("release", version.substring(0, version.lastIndexOf('.')));
			o.addProperty("repoid", "standin");
			send(ex, 200, "OK", o);
		} else if (p.length == 4 && p[3].equals("status")) {
			JsonObject cpu = new JsonObject();
			cpu.addProperty("sockets", Long.parseLong(node.get("sockets")));
			cpu.addProperty("cores", Long.parseLong(node.get("cores")));
			cpu.addProperty("cpus", Long.parseLong(node.get("maxcpu")));
			cpu.addProperty("model", "Stand-in CPU");
			JsonObject o = new JsonObject();
			o.add("cpuinfo", cpu);
			o.addProperty("pveversion", "pve-manager/" + version);
			// Kernel string and uptime are fixed values, not read from any host.
			o.addProperty("kversion", "Linux 6.8.12-1-pve");
			o.addProperty("uptime", 86400);
			send(ex, 200, "OK", o);
		} else if (p.length == 4 && p[3].equals("network")) {
			JsonArray list = new JsonArray();
			JsonObject o = new JsonObject();
			o.addProperty("iface", "vmbr0");
			o.addProperty("type", "bridge");
			o.addProperty("address", node.get("address"));
			o.addProperty("netmask", "255.255.255.0");
			o.addProperty("active", 1);
			list.add(o);
			send(ex, 200, "OK", list);
		} else if (p.length == 4 && p[3].equals("storage")) {
			JsonArray list = new JsonArray();
			for (Map.Entry<String, Map<String, String>> st : storages.entrySet()) {
				Map<String, String> a = st.getValue();
				JsonObject o = new JsonObject();
				o.addProperty("storage", st.getKey());
				o.addProperty("type", a.getOrDefault("type", "dir"));
				o.addProperty("content", a.getOrDefault("content", "images"));
				long total = Long.parseLong(a.getOrDefault("total", "0"));
				long avail = Long.parseLong(a.getOrDefault("avail", "0"));
				o.addProperty("total", total);
				o.addProperty("avail", avail);
				o.addProperty("used", total - avail);
				o.addProperty("active", 1);
				o.addProperty("enabled", 1);
				o.addProperty("shared", Integer.parseInt(a.getOrDefault("shared", "0")));
				list.add(o);
			}
			send(ex, 200, "OK", list);
		} else if (p.length == 4 && p[3].equals("qemu") && method.equals("POST")) {
			// a new VM on this node: its options as given, a disk "storage:sizeGB" becoming "storage:vm-ID-disk-N,size=NG"
			Long vmid = Long.valueOf(first(params, "vmid"));
			if (vms.containsKey(vmid)) {
				send(ex, 500, "unable to create VM " + vmid + " - VM " + vmid + " already exists", null);
				return;
			}
			if (first(params, "pool") != null && !pools.containsKey(first(params, "pool"))) {
				send(ex, 500, "pool '" + first(params, "pool") + "' does not exist", null);
				return;
			}
			Map<String, String> vm = new ConcurrentHashMap<>();
			vm.put("vmid", String.valueOf(vmid));
			vm.put("node", nodeName);
			vm.put("status", "stopped");
			vm.put("uuid", UUID.randomUUID().toString());
			vm.put("cores", "1");
			vm.put("sockets", "1");
			vm.put("memory", "2048");
			int disk = 0;
			for (Map.Entry<String, List<String>> e : params.entrySet()) {
				String value = e.getValue().get(0);
				if (e.getKey().equals("vmid")) {
					continue;
				}
				if (e.getKey().matches("(scsi|sata|virtio|ide)\\d+") && value.matches("[^:,]+:\\d+")) {
					String[] sd = value.split(":");
					value = sd[0] + ":vm-" + vmid + "-disk-" + disk++ + ",size=" + sd[1] + "G";
				}
				vm.put(e.getKey(), value);
			}
			vms.put(vmid, vm);
			// Proxmox VE creates the machine in a background task and returns a longer UPID that
			// also carries pid, start time and user; here the machine exists before the reply, and
			// the UPID is shortened.
			send(ex, 200, "OK", new com.google.gson.JsonPrimitive("UPID:" + nodeName + ":qmcreate:" + vmid));
		} else if (p.length >= 5 && p[3].equals("qemu")) {
			Map<String, String> vm = vms.get(Long.valueOf(p[4]));
			if (vm == null || !nodeName.equals(vm.get("node"))) {
				send(ex, 500, "Configuration file 'nodes/" + nodeName + "/qemu-server/" + p[4] + ".conf' does not exist", null);
				return;
			}
			routeVm(ex, method, p, params, vm);
		} else {
			send(ex, 501, "Method '" + method + " " + String.join("/", p) + "' not implemented", null);
		}
	}

	private void routeVm(HttpExchange ex, String method, String[] p, Map<String, List<String>> params, Map<String, String> vm)
			throws IOException {
		Long vmid = Long.valueOf(vm.get("vmid"));
		String what = p.length > 5 ? String.join("/", java.util.Arrays.copyOfRange(p, 5, p.length)) : "";
		boolean running = "running".equals(vm.get("status"));
		boolean agent = "1".equals(vm.get("agent"));
		switch (method + " " + what) {
			case "DELETE " -> {
				// Removes the entry even while its status is running and deletes no disk volumes,
				// where Proxmox VE stops a destroy of a running machine.
				vms.remove(vmid);
				send(ex, 200, "OK", new com.google.gson.JsonPrimitive("UPID:" + vm.get("node") + ":qmdestroy:" + vmid));
			}
			case "GET config" -> {
				JsonObject o = new JsonObject();
				for (Map.Entry<String, String> e : vm.entrySet()) {
					switch (e.getKey()) {
						case "vmid", "node", "status", "uuid", "ip", "pool" -> { }
						case "cores", "sockets", "memory", "template" -> o.addProperty(e.getKey(), Long.parseLong(e.getValue()));
						default -> o.addProperty(e.getKey(), e.getValue());
					}
				}
				o.addProperty("smbios1", "uuid=" + vm.get("uuid"));
				// The map's hash code in hex stands in for the SHA-1 of the config file that
				// Proxmox VE sends, so equal configs need not give equal digests here.
				o.addProperty("digest", Integer.toHexString(vm.hashCode()));
				send(ex, 200, "OK", o);
			}
			case "PUT config", "POST config" -> {
				for (Map.Entry<String, List<String>> e : params.entrySet()) {
					if (e.getKey().equals("delete")) {
						for (String key : e.getValue().get(0).split(",")) {
							vm.remove(key.trim());
						}
					} else {
						vm.put(e.getKey(), e.getValue().get(0));
					}
				}
				// Both methods answer with null data, whereas Proxmox VE returns a task UPID for
				// POST.
				send(ex, 200, "OK", null);
			}
			case "GET status/current" -> {
				JsonObject o = new JsonObject();
				o.addProperty("status", vm.get("status"));
				o.addProperty("name", vm.get("name"));
				o.addProperty("vmid", vmid);
				o.addProperty("qmpstatus", vm.get("status"));
				send(ex, 200, "OK", o);
			}
			case "POST status/start" -> {
				// Status changes before the reply, while Proxmox VE starts the machine in a task
				// that can still fail afterwards.
				vm.put("status", "running");
				send(ex, 200, "OK", new com.google.gson.JsonPrimitive("UPID:" + vm.get("node") + ":qmstart:" + vmid));
			}
			case "POST status/stop" -> {
				vm.put("status", "stopped");
				send(ex, 200, "OK", new com.google.gson.JsonPrimitive("UPID:" + vm.get("node") + ":qmstop:" + vmid));
			}
			// The monitor command is ignored and the output is always empty.
			case "POST monitor" -> send(ex, 200, "OK", new com.google.gson.JsonPrimitive(""));
			case "GET snapshot" -> {
				JsonArray list = new JsonArray();
				for (String name : snapshots.getOrDefault(vmid, List.of())) {
					JsonObject o = new JsonObject();
					o.addProperty("name", name);
					// Every snapshot gets an empty parent and "current" gets none, unlike the
					// snapshot tree Proxmox VE reports.
					o.addProperty("parent", "");
					list.add(o);
				}
				JsonObject current = new JsonObject();
				current.addProperty("name", "current");
				current.addProperty("description", "You are here!");
				list.add(current);
				send(ex, 200, "OK", list);
			}
			case "POST snapshot" -> {
				snapshots.computeIfAbsent(vmid, k -> new ArrayList<>()).add(first(params, "snapname"));
				send(ex, 200, "OK", new com.google.gson.JsonPrimitive("UPID:" + vm.get("node") + ":qmsnapshot:" + vmid));
			}
			default -> {
				if (what.startsWith("snapshot/") && method.equals("DELETE")) {
					snapshots.getOrDefault(vmid, new ArrayList<>()).remove(what.substring("snapshot/".length()));
					send(ex, 200, "OK", new com.google.gson.JsonPrimitive("UPID:" + vm.get("node") + ":qmdelsnapshot:" + vmid));
				} else if (what.startsWith("agent/")) {
					if (!agent) {
						send(ex, 500, "No QEMU guest agent configured", null);
					} else if (!running) {
						send(ex, 500, "QEMU guest agent is not running", null);
					} else {
						routeAgent(ex, what.substring("agent/".length()), params, vm);
					}
				} else {
					send(ex, 501, "Method '" + method + " " + what + "' not implemented", null);
				}
			}
		}
	}

	private void routeAgent(HttpExchange ex, String command, Map<String, List<String>> params, Map<String, String> vm)
			throws IOException {
		switch (command) {
			case "ping", "fsfreeze-thaw" -> send(ex, 200, "OK", new JsonObject());
			case "network-get-interfaces" -> {
				JsonArray result = new JsonArray();
				JsonObject lo = new JsonObject();
				lo.addProperty("name", "lo");
				lo.add("ip-addresses", ip("127.0.0.1"));
				result.add(lo);
				if (vm.get("ip") != null) {
					JsonObject eth = new JsonObject();
					eth.addProperty("name", "eth0");
					eth.add("ip-addresses", ip(vm.get("ip")));
					result.add(eth);
				}
				JsonObject o = new JsonObject();
				o.add("result", result);
				send(ex, 200, "OK", o);
			}
			case "exec" -> {
				// Nothing runs in a guest: each exec is recorded as already finished with exit
				// code 0, so exec-status reports it as exited at once.
				int pid = pids.incrementAndGet();
				execs.put(vm.get("vmid") + "/" + pid, 0);
				JsonObject o = new JsonObject();
				o.addProperty("pid", pid);
				send(ex, 200, "OK", o);
			}
			case "exec-status" -> {
				Integer code = execs.get(vm.get("vmid") + "/" + first(params, "pid"));
				JsonObject o = new JsonObject();
				o.addProperty("exited", code == null ? 0 : 1);
				if (code != null) {
					o.addProperty("exitcode", code);
				}
				send(ex, 200, "OK", o);
			}
			case "file-write" -> {
				guestFiles.put(vm.get("vmid") + ":" + first(params, "file"),
						new String(Base64.getDecoder().decode(first(params, "content")), StandardCharsets.UTF_8));
				send(ex, 200, "OK", null);
			}
			case "file-read" -> {
				String content = guestFiles.get(vm.get("vmid") + ":" + first(params, "file"));
				if (content == null) {
					send(ex, 500, "guest-file-open failed: No such file or directory", null);
					return;
				}
				JsonObject o = new JsonObject();
				o.addProperty("content", content);
				o.addProperty("bytes-read", content.length());
				send(ex, 200, "OK", o);
			}
			default -> send(ex, 501, "agent command '" + command + "' not implemented", null);
		}
	}

	private static JsonArray ip(String address) {
		JsonArray list = new JsonArray();
		JsonObject o = new JsonObject();
		o.addProperty("ip-address", address);
		o.addProperty("ip-address-type", "ipv4");
		o.addProperty("prefix", 24);
		list.add(o);
		return list;
	}

	// ------------------------------------------------------------------ helpers

	private static void send(HttpExchange ex, int status, String reason, Object data) throws IOException {
		JsonObject root = new JsonObject();
		if (data instanceof com.google.gson.JsonElement e) {
			root.add("data", e);
		} else {
			root.add("data", com.google.gson.JsonNull.INSTANCE);
		}
		if (status >= 400) {
			// pveproxy puts the error text in the status line; this server cannot set the reason
			// phrase, so the text goes in the body's "message".
			root.addProperty("message", reason);
		}
		byte[] body = GSON.toJson(root).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, List<String>> params(HttpExchange ex) throws IOException {
		Map<String, List<String>> result = new LinkedHashMap<>();
		addParams(result, ex.getRequestURI().getRawQuery());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			in.transferTo(body);
		}
		addParams(result, body.toString(StandardCharsets.UTF_8));
		return result;
	}

	private static void addParams(Map<String, List<String>> result, String encoded) {
		if (encoded == null || encoded.isEmpty()) {
			return;
		}
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			result.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
		}
	}

	private static String first(Map<String, List<String>> params, String key) {
		List<String> values = params.get(key);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	private static String cookie(HttpExchange ex, String name) {
		String header = ex.getRequestHeaders().getFirst("Cookie");
		if (header == null) {
			return null;
		}
		for (String part : header.split(";")) {
			String p = part.trim();
			if (p.startsWith(name + "=")) {
				return p.substring(name.length() + 1);
			}
		}
		return null;
	}

	/** TLS with a freshly generated self-signed certificate, as a new Proxmox VE node has. */
	private static SSLContext selfSignedContext() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair pair = gen.generateKeyPair();
		X500Name subject = new X500Name("CN=pve-standin, O=PVE Cluster Node");
		Date from = new Date(System.currentTimeMillis() - 86400000L);
		Date to = new Date(System.currentTimeMillis() + 3650L * 86400000L);
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE)),
				from, to, subject, pair.getPublic());
		X509Certificate cert = new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		char[] pw = "standin".toCharArray();
		ks.setKeyEntry("pve", pair.getPrivate(), pw, new X509Certificate[]{cert});
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, new SecureRandom());
		return ctx;
	}
}
