/*
 * Turns calls on Proxmox VE nodes, VMs, snapshots and the guest agent into REST requests through
 * one ProxmoxConnection. Each method builds a path under /cluster or /nodes, sends it with
 * requestData (status already checked, "data" member returned) or with request (raw answer). It
 * then maps the JSON onto model classes, either with the shared Gson instance or field by field.
 * The connection signs in on the first request, so callers construct the service, call methods in
 * any order, and close it to drop the ticket. The proxy transporter info is only stored and handed
 * back; no request here uses it.
 */
package com.company.product.libs.proxmox.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.company.product.libs.proxmox.exception.ProxmoxException;
import com.company.product.libs.proxmox.exception.ProxmoxNotFoundException;
import com.company.product.libs.proxmox.model.Cluster;
import com.company.product.libs.proxmox.model.ClusterResourceVmsResponse;
import com.company.product.libs.proxmox.model.ClusterResponse;
import com.company.product.libs.proxmox.model.ExecStatus;
import com.company.product.libs.proxmox.model.GetNetworksRequest;
import com.company.product.libs.proxmox.model.GetNetworksResponse;
import com.company.product.libs.proxmox.model.GetNodeRequest;
import com.company.product.libs.proxmox.model.GetNodeResponse;
import com.company.product.libs.proxmox.model.GetNodeStatusRequest;
import com.company.product.libs.proxmox.model.GetNodeStatusResponse;
import com.company.product.libs.proxmox.model.GetVersionResponse;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.GetVirtualMachineNetworkInterfaceRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineNetworkInterfaceResponse;
import com.company.product.libs.proxmox.model.NetWork;
import com.company.product.libs.proxmox.model.NetworkInterface;
import com.company.product.libs.proxmox.model.Node;
import com.company.product.libs.proxmox.model.Pool;
import com.company.product.libs.proxmox.model.Snapshot;
import com.company.product.libs.proxmox.model.Storage;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.model.VirtualNic;
import com.company.product.libs.proxmox.proxy.ProxyTransporterHostInfo;
import com.company.product.libs.proxmox.service.connection.ProxmoxConnection;
import com.company.product.libs.proxmox.service.connection.ProxmoxHttpResponse;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

/**
 * The program's client of one Proxmox VE server (or cluster member) REST API. One instance holds
 * one signed-in session; close it when done. When a proxy transporter is given, it is kept for the
 * data path of the plugins; the API itself is called directly.
 */
public class ProxmoxService implements AutoCloseable {

	/**
	 * One instance is shared by every mapping below; Gson keeps no per-call state, so concurrent
	 * calls can use it.
	 */
	private static final Gson GSON = new Gson();

	private final ProxmoxConnection connection;
	private final ProxyTransporterHostInfo proxyTransporterHostInfo;

	public ProxmoxService(String host, Integer port, String username, String password,
			ProxyTransporterHostInfo proxyTransporterHostInfo) {
		// Constructing sends nothing; the connection signs in lazily when the first request is
		// made.
		this.connection = new ProxmoxConnection(host, port, username, password);
		this.proxyTransporterHostInfo = proxyTransporterHostInfo;
	}

	public ProxyTransporterHostInfo getProxyTransporterHostInfo() {
		return proxyTransporterHostInfo;
	}

	@Override
	public void close() {
		// Only forgets the ticket and CSRF token locally, with no request to the server; a later
		// call on this service would simply sign in again.
		connection.logout();
	}

	public boolean isErrorCode(int statusCode) {
		// Anything outside 2xx counts as an error, e.g. 199 and 300 do while 204 does not; this is
		// the same range checkStatus accepts.
		return statusCode < 200 || statusCode >= 300;
	}

	// ------------------------------------------------------------------ cluster and nodes

	/**
	 * GET /cluster/status: the cluster entry (null for a stand-alone server) and the node entries.
	 */
	public ClusterResponse getCluster() throws ProxmoxException {
		ClusterResponse response = new ClusterResponse();
		JsonElement data = connection.requestData("GET", "/cluster/status", null);
		// A missing or non-array data member leaves the response as created, so setCluster is
		// never called and no nodes are added.
		if (data != null && data.isJsonArray()) {
			for (JsonElement e : data.getAsJsonArray()) {
				Cluster entry = GSON.fromJson(e, Cluster.class);
				// Entries typed "cluster" in any letter case set the cluster, and every other
				// entry goes to the node list. If more than one cluster entry came, the last one
				// would win.
				if ("cluster".equalsIgnoreCase(entry.getType())) {
					response.setCluster(entry);
				} else {
					response.getNodes().add(entry);
				}
			}
		}
		return response;
	}

	public ClusterResourceVmsResponse getClusterResourceVms() throws ProxmoxException {
		ClusterResourceVmsResponse response = new ClusterResourceVmsResponse();
		// The type=vm filter travels in the query string, since send only puts POST and PUT
		// parameters in the body.
		JsonElement data = connection.requestData("GET", "/cluster/resources", Map.of("type", "vm"));
		if (data != null && data.isJsonArray()) {
			for (JsonElement e : data.getAsJsonArray()) {
				JsonObject o = e.getAsJsonObject();
				// An entry whose type is present and not qemu is skipped; an entry without a type
				// member is kept as a VM.
				if (o.has("type") && !"qemu".equals(o.get("type").getAsString())) {
					continue;
				}
				VirtualMachineConfig vm = new VirtualMachineConfig();
				// A missing vmid or template stays null rather than 0. Only these few fields are
				// filled, so cores and sockets keep 1 and the NIC and disk lists stay empty.
				vm.setVmId(o.has("vmid") ? o.get("vmid").getAsLong() : null);
				vm.setNode(string(o, "node"));
				vm.setName(string(o, "name"));
				vm.setPool(string(o, "pool"));
				vm.setStatus(string(o, "status"));
				Integer template = o.has("template") ? o.get("template").getAsInt() : null;
				vm.setTemplate(template);
				response.getClusterVMs().add(vm);
			}
		}
		return response;
	}

	public List<Node> getNodes() throws ProxmoxException {
		JsonElement data = connection.requestData("GET", "/nodes", null);
		// A missing or non-array data member gives a new empty list rather than null.
		return data == null || !data.isJsonArray() ? new ArrayList<>()
				: GSON.fromJson(data, new TypeToken<List<Node>>() { }.getType());
	}

	/** The resource pools of the server (GET /pools). */
	public List<Pool> getPools() throws ProxmoxException {
		JsonElement data = connection.requestData("GET", "/pools", null);
		return data == null || !data.isJsonArray() ? new ArrayList<>()
				: GSON.fromJson(data, new TypeToken<List<Pool>>() { }.getType());
	}

	/**
	 * The storages the node sees (GET /nodes/{node}/storage), with their content types, size and
	 * whether they are shared between the nodes of a cluster.
	 */
	public List<Storage> getStorages(String node) throws ProxmoxException {
		// The node name goes into the path as given, without URL encoding.
		JsonElement data = connection.requestData("GET", "/nodes/" + node + "/storage", null);
		return data == null || !data.isJsonArray() ? new ArrayList<>()
				: GSON.fromJson(data, new TypeToken<List<Storage>>() { }.getType());
	}

	public GetNodeResponse getNode(GetNodeRequest request) throws ProxmoxException, ProxmoxNotFoundException {
		// Each call fetches the whole node list and compares names exactly, case-sensitive. No
		// match gives ProxmoxNotFoundException rather than null.
		for (Node node : getNodes()) {
			if (node.getNode().equals(request.getNode())) {
				return new GetNodeResponse(node);
			}
		}
		throw new ProxmoxNotFoundException("Node not found: " + request.getNode());
	}

	public GetVersionResponse getNodeVersion(String node) throws ProxmoxException {
		JsonElement data = connection.requestData("GET", "/nodes/" + node + "/version", null);
		// Unlike the list methods, this returns null, not an empty object, when data is absent or
		// not an object.
		return data == null || !data.isJsonObject() ? null : GSON.fromJson(data, GetVersionResponse.class);
	}

	public GetNodeStatusResponse getNodeStatus(GetNodeStatusRequest request) throws ProxmoxException {
		JsonElement data = connection.requestData("GET", "/nodes/" + request.getNode() + "/status", null);
		GetNodeStatusResponse response = new GetNodeStatusResponse();
		// Only pveversion, kversion, uptime and cpuinfo are read. uptime stays null when absent,
		// and cpuinfo is mapped with Gson into the nested CpuInfo type only when present.
		if (data != null && data.isJsonObject()) {
			JsonObject o = data.getAsJsonObject();
			response.setPveversion(string(o, "pveversion"));
			response.setKversion(string(o, "kversion"));
			response.setUptime(o.has("uptime") ? o.get("uptime").getAsLong() : null);
			if (o.has("cpuinfo")) {
				response.setCpuInfo(GSON.fromJson(o.get("cpuinfo"), GetNodeStatusResponse.CpuInfo.class));
			}
		}
		return response;
	}

	public GetNetworksResponse getNetworks(GetNetworksRequest request) throws ProxmoxException {
		JsonElement data = connection.requestData("GET", "/nodes/" + request.getNode() + "/network", null);
		GetNetworksResponse response = new GetNetworksResponse();
		if (data != null && data.isJsonArray()) {
			response.setNetWorks(GSON.fromJson(data, new TypeToken<List<NetWork>>() { }.getType()));
		}
		return response;
	}

	// ------------------------------------------------------------------ virtual machines

	/**
	 * Config and current status of a VM.
	 * @throws ProxmoxNotFoundException when the node has no such VM
	 */
	public GetVirtualMachineConfigResponse getVirtualMachineConfig(GetVirtualMachineConfigRequest request)
			throws ProxmoxException, ProxmoxNotFoundException {
		// The prefix /nodes/{node}/qemu/{vmid} serves both the config request and the status
		// request below.
		String base = vmPath(request.getNode(), String.valueOf(request.getVmId()));
		// Uses request rather than requestData, so the status can be inspected before checkStatus
		// turns it into a generic exception.
		ProxmoxHttpResponse http = connection.request("GET", base + "/config", null);
		// An unknown VM comes back either as 404 or as 500 with "does not exist" in the reason
		// (which errorReason may have joined with the body message); both become
		// ProxmoxNotFoundException. Any other non-2xx status is then mapped by checkStatus.
		if (http.getStatusCode() == 404 || (http.getStatusCode() == 500 && http.getReason().contains("does not exist"))) {
			throw new ProxmoxNotFoundException("VM " + request.getVmId() + " not found on node " + request.getNode());
		}
		ProxmoxConnection.checkStatus(http, base + "/config");
		// getAsJsonObject("data") yields null when the member is missing, which leaves only vmId,
		// node and status filled.
		JsonObject config = JsonParser.parseString(http.getBody()).getAsJsonObject().getAsJsonObject("data");
		VirtualMachineConfig vm = new VirtualMachineConfig();
		vm.setVmId(request.getVmId());
		vm.setNode(request.getNode());
		if (config != null) {
			vm.setName(string(config, "name"));
			vm.setSmbios1(string(config, "smbios1"));
			// The uuid is the value after "uuid=" in smbios1, e.g. "uuid=abc,manufacturer=x" gives
			// "abc"; no smbios1 or no uuid part gives null.
			vm.setUuid(VirtualMachineConfig.uuidOfSmbios(vm.getSmbios1()));
			// cores and sockets are only overwritten when present, so missing keys keep the
			// default 1 set in VirtualMachineConfig.
			if (config.has("cores")) {
				vm.setCores(config.get("cores").getAsInt());
			}
			if (config.has("sockets")) {
				vm.setSockets(config.get("sockets").getAsInt());
			}
			vm.setMemory(config.has("memory") ? config.get("memory").getAsLong() : null);
			vm.setOsType(string(config, "ostype"));
			vm.setAgent(string(config, "agent"));
			vm.setLock(string(config, "lock"));
			vm.setTemplate(config.has("template") ? config.get("template").getAsInt() : null);
			// Every config key is tested. net0 or net12 match NIC_KEY and are parsed into
			// VirtualNic; scsi0, virtio3 or efidisk0 match DISK_KEY and keep their raw string.
			// Keys such as cores match neither and are skipped, and entries keep the JSON object's
			// order.
			for (Map.Entry<String, JsonElement> e : config.entrySet()) {
				if (VirtualMachineConfig.NIC_KEY.matcher(e.getKey()).matches()) {
					vm.getNetworks().add(VirtualNic.parse(e.getKey(), e.getValue().getAsString()));
				} else if (VirtualMachineConfig.DISK_KEY.matcher(e.getKey()).matches()) {
					vm.getDisks().put(e.getKey(), e.getValue().getAsString());
				}
			}
		}
		// A second request fills the status. A non-2xx answer here throws through requestData, so
		// the method fails even though the config was already read.
		JsonElement status = connection.requestData("GET", base + "/status/current", null);
		if (status != null && status.isJsonObject()) {
			vm.setStatus(string(status.getAsJsonObject(), "status"));
		}
		return new GetVirtualMachineConfigResponse(vm);
	}

	/**
	 * Sets config options; configJson is a JSON object of option name to value.
	 */
	public void updateVirtualMachine(String node, String vmId, String configJson) throws ProxmoxException {
		Map<String, String> params = new LinkedHashMap<>();
		// Every value is sent as its string form, so {"cores": 4} becomes cores=4. A nested object
		// or a JSON null value throws, because getAsString does not support them.
		JsonObject o = JsonParser.parseString(configJson).getAsJsonObject();
		for (Map.Entry<String, JsonElement> e : o.entrySet()) {
			params.put(e.getKey(), e.getValue().getAsString());
		}
		// PUT sends the parameters as a form body; the answer's data is discarded.
		connection.requestData("PUT", vmPath(node, vmId) + "/config", params);
	}

	/**
	 * GET /cluster/nextid: the lowest VM id not in use in the cluster.
	 */
	public Long getNextVmId() throws ProxmoxException {
		JsonElement data = connection.requestData("GET", "/cluster/nextid", null);
		// getAsString accepts data as a JSON string or number, so "105" or 105 both give 105. A
		// missing data member gives null.
		return data == null || data.isJsonNull() ? null : Long.valueOf(data.getAsString());
	}

	/**
	 * POST /nodes/{node}/qemu: makes the VM vmId on the node with the given config options (name, cores, memory,
	 * disks as "storage:size" ...); returns the task id.
	 */
	public String createVm(String node, Long vmId, Map<String, String> options) throws ProxmoxException {
		// Copies options so the caller's map is left untouched; vmid is put afterwards and
		// overrides any vmid already present.
		Map<String, String> params = new LinkedHashMap<>(options);
		params.put("vmid", String.valueOf(vmId));
		JsonElement data = connection.requestData("POST", "/nodes/" + node + "/qemu", params);
		return data == null || data.isJsonNull() ? null : data.getAsString();
	}

	public void powerOnVm(VirtualMachineRequest request) throws ProxmoxException {
		// Start and stop send a POST with no parameters and return once the API accepts it; the
		// returned data is discarded.
		connection.requestData("POST", vmPath(request.getNode(), request.getVmId()) + "/status/start", null);
	}

	public void powerOffVm(VirtualMachineRequest request) throws ProxmoxException {
		connection.requestData("POST", vmPath(request.getNode(), request.getVmId()) + "/status/stop", null);
	}

	/**
	 * Deletes the VM; purge also removes it from backup and replication jobs, destroyUnreferencedDisks
	 * removes disks not referenced in its config.
	 */
	public void destroyVm(VirtualMachineRequest request, boolean purge, boolean destroyUnreferencedDisks) throws ProxmoxException {
		Map<String, String> params = new HashMap<>();
		// Both flags are always sent, as 1 or 0. Because send puts only POST and PUT parameters in
		// the body, for DELETE they go in the query string.
		params.put("purge", purge ? "1" : "0");
		params.put("destroy-unreferenced-disks", destroyUnreferencedDisks ? "1" : "0");
		connection.requestData("DELETE", vmPath(request.getNode(), request.getVmId()), params);
	}

	/**
	 * Runs a QEMU monitor (HMP) command, e.g. "screendump /tmp/a.ppm -f ppm"; returns its output.
	 */
	public String executeMonitorCommand(String node, String vmId, String command) throws ProxmoxException {
		// Map.of rejects a null command with NullPointerException before any request is sent.
		JsonElement data = connection.requestData("POST", vmPath(node, vmId) + "/monitor", Map.of("command", command));
		return data == null || data.isJsonNull() ? null : data.getAsString();
	}

	/**
	 * Snapshots of the VM, without the "current" pseudo entry.
	 */
	public List<Snapshot> getSnapshots(String node, String vmId) throws ProxmoxException {
		JsonElement data = connection.requestData("GET", vmPath(node, vmId) + "/snapshot", null);
		List<Snapshot> result = new ArrayList<>();
		if (data != null && data.isJsonArray()) {
			for (JsonElement e : data.getAsJsonArray()) {
				Snapshot snapshot = GSON.fromJson(e, Snapshot.class);
				// Drops the entry named "current", the running state; an entry with a null name is
				// kept.
				if (!Snapshot.CURRENT.equals(snapshot.getName())) {
					result.add(snapshot);
				}
			}
		}
		return result;
	}

	public void deleteSnapshot(String node, String vmId, String snapshotName) throws ProxmoxException {
		// The snapshot name is appended to the path without encoding.
		connection.requestData("DELETE", vmPath(node, vmId) + "/snapshot/" + snapshotName, null);
	}

	/**
	 * Clears a lock left on the VM config (backup, snapshot, ...).
	 */
	public void unlockVm(VirtualMachineRequest request) throws ProxmoxException {
		// The delete option names config keys to remove, here lock, so the VM config ends up
		// without its lock entry.
		connection.requestData("PUT", vmPath(request.getNode(), request.getVmId()) + "/config", Map.of("delete", "lock"));
	}

	// ------------------------------------------------------------------ guest agent

	/**
	 * Thaws guest file systems frozen through the agent.
	 */
	public void vmAgentThawFilesystems(VirtualMachineRequest request) throws ProxmoxException {
		connection.requestData("POST", vmPath(request.getNode(), request.getVmId()) + "/agent/fsfreeze-thaw", null);
	}

	/**
	 * Pings the guest agent; the raw answer tells OK, no agent configured, or agent not running.
	 */
	public ProxmoxHttpResponse qemuGuestAgentStatus(VirtualMachineRequest request) throws ProxmoxException {
		// Returns the raw answer without checkStatus, so an error status reaches the caller as a
		// response instead of an exception; the caller reads status and reason to tell the cases
		// apart.
		return connection.request("POST", vmPath(request.getNode(), request.getVmId()) + "/agent/ping", null);
	}

	public GetVirtualMachineNetworkInterfaceResponse getVirtualMachineNetworkInterfaces(
			GetVirtualMachineNetworkInterfaceRequest request) throws ProxmoxException {
		JsonElement data = connection.requestData("GET",
				vmPath(request.getNode(), String.valueOf(request.getVmId())) + "/agent/network-get-interfaces", null);
		GetVirtualMachineNetworkInterfaceResponse response = new GetVirtualMachineNetworkInterfaceResponse();
		// Only the "result" array inside data is mapped; without it the interface list is never
		// set.
		if (data != null && data.isJsonObject() && data.getAsJsonObject().has("result")) {
			JsonArray result = data.getAsJsonObject().getAsJsonArray("result");
			List<NetworkInterface> list = GSON.fromJson(result, new TypeToken<List<NetworkInterface>>() { }.getType());
			response.setNetworkInterfaces(list);
		}
		return response;
	}

	/**
	 * Starts a process in the guest; returns its pid.
	 */
	public String vmAgentExecuteCommand(String node, String vmId, String[] commands) throws ProxmoxException {
		Map<String, String> params = new LinkedHashMap<>();
		// The API takes the program and its arguments as repeated "command" values.
		for (int i = 0; i < commands.length; i++) {
			// With commands {"ls", "-l"} the keys are "command" and repeatedKey("command", 1).
			// encode strips the suffix and sends command=ls&command=-l, in the insertion order the
			// LinkedHashMap keeps. An empty array sends no command at all.
			params.put(ProxmoxConnection.repeatedKey("command", i), commands[i]);
		}
		JsonElement data = connection.requestData("POST", vmPath(node, vmId) + "/agent/exec", params);
		// A numeric pid is returned as text, e.g. 42 gives "42"; data without a pid gives null.
		return data != null && data.isJsonObject() && data.getAsJsonObject().has("pid")
				? data.getAsJsonObject().get("pid").getAsString() : null;
	}

	public ExecStatus vmAgentCheckExecutionStatus(String node, String vmId, String pid) throws ProxmoxException {
		JsonElement data = connection.requestData("GET", vmPath(node, vmId) + "/agent/exec-status", Map.of("pid", pid));
		// No null check: a missing data member makes Gson return null rather than an empty
		// ExecStatus.
		return GSON.fromJson(data, ExecStatus.class);
	}

	/**
	 * Writes a file in the guest; content is base64 encoded already.
	 */
	public void vmAgentFileWrite(String node, String vmId, String path, String base64Content) throws ProxmoxException {
		Map<String, String> params = new LinkedHashMap<>();
		params.put("file", path);
		params.put("content", base64Content);
		// encode=0 goes with content that the caller has already base64 encoded, so it is passed
		// on unchanged.
		params.put("encode", "0");
		connection.requestData("POST", vmPath(node, vmId) + "/agent/file-write", params);
	}

	/**
	 * Reads a guest file; encodedPath is URL-encoded already. Returns its content, or null.
	 */
	public String vmAgentFileRead(String node, String vmId, String encodedPath) throws ProxmoxException {
		// The path is decoded first because the connection URL-encodes every parameter again;
		// passing the encoded form would turn %2F into %252F.
		String path = java.net.URLDecoder.decode(encodedPath, java.nio.charset.StandardCharsets.UTF_8);
		JsonElement data = connection.requestData("GET", vmPath(node, vmId) + "/agent/file-read", Map.of("file", path));
		return data != null && data.isJsonObject() && data.getAsJsonObject().has("content")
				? data.getAsJsonObject().get("content").getAsString() : null;
	}

	// ------------------------------------------------------------------ helpers

	private static String vmPath(String node, String vmId) {
		// Node and vmId are joined into the path unencoded.
		return "/nodes/" + node + "/qemu/" + vmId;
	}

	private static String string(JsonObject o, String name) {
		JsonElement e = o.get(name);
		// A missing member and JSON null both give null. Numbers and booleans come back as their
		// text, e.g. template 1 as "1".
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}
}
