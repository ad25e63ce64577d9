// Stand-in for the Intel WS-Management Hyper-V client library: a session with a Hyper-V host.
// There is no real host behind it: the accounts the hosts accept, the facts of a host and the switches and VMs each
// host starts with are read from the file standins/hyperv-inventory.txt (stubs/standins), and the calls the program
// makes are answered from that in-memory inventory.
package intel.management.wsman.core.services;

import intel.management.wsman.constants.HypervJavaConstants.HYPERV_VERSION;
import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_GuestNetworkAdapterConfiguration;
import intel.management.wsman.core.model.hyperv.Msvm_StorageAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_SyntheticEthernetPortSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualEthernetSwitch;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualEthernetSwitchManagementService;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemManagementService;
import intel.management.wsman.core.system.WsmanConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class HypervService implements AutoCloseable {

	/** Classpath resource with the accounts, host facts and VMs, one a line (format in the file). */
	public static final String INVENTORY_RESOURCE = "standins/hyperv-inventory.txt";
	private static final long GUEST_BOOT_MILLIS = 20_000L;

	private static final Map<String, String> ACCOUNTS = new LinkedHashMap<>();
	private static final List<String[]> HOST_LINES = new ArrayList<>();
	private static final List<String[]> VM_LINES = new ArrayList<>();
	private static final List<String[]> SWITCH_LINES = new ArrayList<>();
	private static final Map<String, Map<String, Msvm_ComputerSystem>> HOSTS = new ConcurrentHashMap<>();
	private static final Map<String, Map<String, Msvm_VirtualEthernetSwitch>> SWITCHES = new ConcurrentHashMap<>();

	static {
		try (InputStream in = HypervService.class.getClassLoader().getResourceAsStream(INVENTORY_RESOURCE)) {
			if (in == null) {
				throw new IOException(INVENTORY_RESOURCE + " not on the class path");
			}
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			for (String line; (line = r.readLine()) != null;) {
				String[] parts = line.trim().split("\\s+");
				if (parts[0].isEmpty() || parts[0].startsWith("#")) {
					continue;
				}
				parts[1] = URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
				switch (parts[0]) {
					case "Account" -> ACCOUNTS.put(parts[1].toLowerCase(Locale.ROOT), attributes(parts, "").get("password"));
					case "Host" -> HOST_LINES.add(parts);
					case "Vm" -> VM_LINES.add(parts);
					case "Switch" -> SWITCH_LINES.add(parts);
					default -> throw new IOException("unknown inventory line: " + line);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private final String host;
	private final Map<String, Msvm_ComputerSystem> vms;
	private final Map<String, String> facts;

	public HypervService(String host, Integer port, String username, String password) throws HypervException {
		if (host == null || host.isBlank()) {
			throw new HypervException("No host given");
		}
		if (username == null || password == null || !password.equals(ACCOUNTS.get(username.toLowerCase(Locale.ROOT)))) {
			throw new HypervException("Access denied: wrong user name or password");
		}
		this.host = host.toLowerCase(Locale.ROOT);
		this.vms = HOSTS.computeIfAbsent(this.host, HypervService::createInventory);
		this.facts = facts(this.host);
		WsmanConnection.debug("connected to " + this.host + ":" + port + " as " + username);
	}

	/** The key=value attributes of an inventory line, "{host}" replaced by the host's short name. */
	private static Map<String, String> attributes(String[] parts, String shortName) {
		Map<String, String> attributes = new LinkedHashMap<>();
		attributes.put("name", parts[1].replace("{host}", shortName));
		for (int i = 2; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			attributes.put(parts[i].substring(0, eq), URLDecoder.decode(parts[i].substring(eq + 1), StandardCharsets.UTF_8).replace("{host}", shortName));
		}
		return attributes;
	}

	/** The facts of the first Host line whose name (a prefix before "*") the host's short name starts with. */
	private static Map<String, String> facts(String host) {
		String shortName = host.split("\\.")[0];
		for (String[] line : HOST_LINES) {
			if (shortName.startsWith(line[1].replace("*", ""))) {
				return attributes(line, shortName);
			}
		}
		throw new IllegalStateException(INVENTORY_RESOURCE + " has no Host line for " + host);
	}

	private static Map<String, Msvm_ComputerSystem> createInventory(String host) {
		String shortName = host.split("\\.")[0];
		Map<String, Msvm_ComputerSystem> vms = new ConcurrentHashMap<>();
		for (String[] line : VM_LINES) {
			Map<String, String> a = attributes(line, shortName);
			String name = a.get("name");
			String guid = UUID.nameUUIDFromBytes((host + "/" + name).getBytes(StandardCharsets.UTF_8)).toString().toUpperCase(Locale.ROOT);
			Map<String, String> kvp = Map.of(
					"FullyQualifiedDomainName", name + ".local",
					"OSName", a.get("os"),
					"OSVersion", a.get("osVersion"),
					"IntegrationServicesVersion", a.get("integration"));
			Msvm_ComputerSystem vm = newVm(guid, name, Boolean.parseBoolean(a.get("running")), kvp,
					Long.parseLong(a.get("disk")), Long.parseLong(a.get("used")));
			String adapter = UUID.nameUUIDFromBytes((guid + "/nic0").getBytes(StandardCharsets.UTF_8)).toString().toUpperCase(Locale.ROOT);
			vm.addGuestNetworkAdapterConfiguration(new Msvm_GuestNetworkAdapterConfiguration()
					.setInstanceId("Microsoft:GuestNetwork\\" + guid + "\\" + adapter)
					.setIpAddresses(a.get("ip")).setSubnets(a.get("subnet"))
					.setDefaultGateways(a.get("gateway")).setDnsServers(a.get("dns")));
			vm.addNetworkAdapter(new Msvm_SyntheticEthernetPortSettingData("Microsoft:" + guid + "\\" + adapter, "Network Adapter",
					"00155D" + guid.substring(guid.length() - 6), switchId(host, a.get("switch"))));
			vms.put(guid, vm);
		}
		return vms;
	}

	/** The switches of the Switch lines, each with a GUID of its own on each host. */
	private static Map<String, Msvm_VirtualEthernetSwitch> createSwitches(String host) {
		Map<String, Msvm_VirtualEthernetSwitch> switches = new ConcurrentHashMap<>();
		for (String[] line : SWITCH_LINES) {
			String name = attributes(line, host.split("\\.")[0]).get("name");
			switches.put(switchId(host, name), new Msvm_VirtualEthernetSwitch(switchId(host, name), name));
		}
		return switches;
	}

	private static String switchId(String host, String name) {
		return UUID.nameUUIDFromBytes((host + "/switch/" + name).getBytes(StandardCharsets.UTF_8)).toString().toUpperCase(Locale.ROOT);
	}

	/** A VM with one virtual hard disk (of the size given, the bytes used) in the host's VM folder. */
	private static Msvm_ComputerSystem newVm(String guid, String name, boolean running, Map<String, String> kvp, long size, long used) {
		return newVm(guid, name, running, kvp, size, used, "C:\\Hyper-V");
	}

	/** As above, its files in a folder of its name in the folder given. */
	private static Msvm_ComputerSystem newVm(String guid, String name, boolean running, Map<String, String> kvp, long size, long used,
			String folder) {
		Msvm_ComputerSystem vm = new Msvm_ComputerSystem(guid, name, running, GUEST_BOOT_MILLIS, true, kvp);
		vm.addVirtualHardDisk(new Msvm_StorageAllocationSettingData("Microsoft:" + guid + "\\disk0", "Hard Drive",
				folder.replaceAll("\\\\+$", "") + "\\" + name + "\\" + name + ".vhdx", size, used, "SCSI Controller 0", "0"));
		return vm;
	}

	/**
	 * Makes a VM on the host named so in the Hyper-V inventory (its DNS host name or address), as a
	 * replication, recovery or boot by the host's transporter does; the host must have been connected before.
	 */
	public static Msvm_ComputerSystem createVirtualMachine(String hostName, String guid, String name, boolean running,
			Map<String, String> kvp) throws HypervException {
		Msvm_ComputerSystem vm = newVm(guid.toUpperCase(Locale.ROOT), name, running, kvp, 40L << 30, 12L << 30);
		inventoryOf(hostName).put(vm.getInstanceId(), vm);
		return vm;
	}

	/**
	 * As above, with the network adapters of the VM it was made from (GUID, on the host named so) when the stand-in
	 * knows that one: an adapter the mapping names (by its MAC) goes on the switch (GUID) it maps to, or is not
	 * connected when it maps to null; the others stay on the switch of the VM it was made from.
	 */
	public static Msvm_ComputerSystem createVirtualMachine(String hostName, String guid, String name, boolean running,
			Map<String, String> kvp, String madeFromHost, String madeFrom, Map<String, String> nicMapping) throws HypervException {
		return createVirtualMachine(hostName, guid, name, running, kvp, madeFromHost, madeFrom, nicMapping, null);
	}

	/** As above, its files in the folder given (null: the host's VM folder). */
	public static Msvm_ComputerSystem createVirtualMachine(String hostName, String guid, String name, boolean running,
			Map<String, String> kvp, String madeFromHost, String madeFrom, Map<String, String> nicMapping, String folder) throws HypervException {
		Msvm_ComputerSystem vm = newVm(guid.toUpperCase(Locale.ROOT), name, running, kvp, 40L << 30, 12L << 30,
				folder == null ? "C:\\Hyper-V" : folder);
		inventoryOf(hostName).put(vm.getInstanceId(), vm);
		Msvm_ComputerSystem from;
		try {
			from = findVirtualMachine(madeFromHost, madeFrom);
		} catch (HypervException e) {
			from = null; // a host the stand-in was never connected to
		}
		for (Msvm_SyntheticEthernetPortSettingData nic : from == null ? List.<Msvm_SyntheticEthernetPortSettingData>of() : from.getNetworkAdapters()) {
			vm.addNetworkAdapter(new Msvm_SyntheticEthernetPortSettingData(nic.getInstanceId().replace(from.getInstanceId(), vm.getInstanceId()),
					nic.getElementName(), nic.getAddress(),
					nicMapping != null && nicMapping.containsKey(nic.getAddress()) ? nicMapping.get(nic.getAddress()) : nic.getSwitchId()));
		}
		return vm;
	}

	/**
	 * As the first, as a recovery by the host's transporter makes it: its disk under the folder given (the host's VM
	 * folder when null), and for each entry of the NIC mapping an adapter of that MAC (with dynamicMacs, of a MAC of the
	 * host's pool, made from the VM's GUID) on the switch (GUID) it maps to, not connected when it maps to null.
	 */
	public static Msvm_ComputerSystem createVirtualMachine(String hostName, String guid, String name, boolean running,
			String folder, Map<String, String> nicMapping, boolean dynamicMacs) throws HypervException {
		Msvm_ComputerSystem vm = newVm(guid.toUpperCase(Locale.ROOT), name, running, Map.of(), 40L << 30, 12L << 30,
				folder == null || folder.isBlank() ? "C:\\Hyper-V" : folder);
		int n = 0;
		for (Map.Entry<String, String> nic : nicMapping == null ? Map.<String, String>of().entrySet() : nicMapping.entrySet()) {
			vm.addNetworkAdapter(new Msvm_SyntheticEthernetPortSettingData("Microsoft:" + vm.getInstanceId() + "\\nic" + n++,
					"Network Adapter", dynamicMacs ? "00155D" + vm.getInstanceId().substring(vm.getInstanceId().length() - 4) + String.format("%02X", n)
					: nic.getKey(), nic.getValue()));
		}
		inventoryOf(hostName).put(vm.getInstanceId(), vm);
		return vm;
	}

	/** The VM with this GUID on the named host; null when the host has no such VM. */
	public static Msvm_ComputerSystem findVirtualMachine(String hostName, String guid) throws HypervException {
		return guid == null ? null : inventoryOf(hostName).get(guid.toUpperCase(Locale.ROOT));
	}

	/** Deletes the VM from the named host; false when the host has no such VM. */
	public static boolean removeVirtualMachine(String hostName, String guid) throws HypervException {
		return guid != null && inventoryOf(hostName).remove(guid.toUpperCase(Locale.ROOT)) != null;
	}

	private static Map<String, Msvm_ComputerSystem> inventoryOf(String hostName) throws HypervException {
		String name = hostName == null ? "" : hostName.toLowerCase(Locale.ROOT);
		for (Map.Entry<String, Map<String, Msvm_ComputerSystem>> host : HOSTS.entrySet()) {
			if (host.getKey().equals(name) || host.getKey().startsWith(name + ".")) {
				return host.getValue();
			}
		}
		throw new HypervException("Host " + hostName + " not found");
	}

	/** The Hyper-V release of the host. */
	public HYPERV_VERSION extractVersion() {
		return HypervHostService.getHypervVersion(getHostOsVersion());
	}

	public Msvm_VirtualSystemManagementService getVirtualSystemManagementService() {
		return new Msvm_VirtualSystemManagementService(vms);
	}

	public Msvm_VirtualEthernetSwitchManagementService getVirtualEthernetSwitchManagementService() {
		return new Msvm_VirtualEthernetSwitchManagementService(switches());
	}

	/** The virtual switches of the host. */
	public java.util.List<Msvm_VirtualEthernetSwitch> getVirtualEthernetSwitches() {
		return new java.util.ArrayList<>(switches().values());
	}

	private Map<String, Msvm_VirtualEthernetSwitch> switches() {
		return SWITCHES.computeIfAbsent(host, HypervService::createSwitches);
	}

	/**
	 * The VM with this GUID (case-insensitive).
	 * @throws HypervException when the host has no such VM
	 */
	public Msvm_ComputerSystem getComputerSystem(String guid) throws HypervException {
		Msvm_ComputerSystem vm = guid == null ? null : vms.get(guid.toUpperCase(Locale.ROOT));
		if (vm == null) {
			throw new HypervException("VM " + guid + " not found on host " + host);
		}
		return vm;
	}

	/** All VMs of the host. */
	public java.util.List<Msvm_ComputerSystem> getVirtualMachines() {
		return new java.util.ArrayList<>(vms.values());
	}

	/** Deletes the VM from the host (Msvm_VirtualSystemManagementService.DestroySystem). */
	public void destroyVirtualMachine(String guid) throws HypervException {
		Msvm_ComputerSystem vm = getComputerSystem(guid);
		vms.remove(vm.getInstanceId());
	}

	/** Host name of the host (Win32_ComputerSystem.DNSHostName). */
	public String getHostName() {
		return host.split("\\.")[0];
	}

	/** BIOS GUID of the host (Win32_ComputerSystemProduct.UUID). */
	public String getHostBiosGuid() {
		return UUID.nameUUIDFromBytes(("bios/" + host).getBytes(StandardCharsets.UTF_8)).toString().toUpperCase(Locale.ROOT);
	}

	/** Windows version of the host, e.g. "10.0.17763". */
	public String getHostOsVersion() {
		return facts.get("version");
	}

	public int getHostCoreCount() {
		return Integer.parseInt(facts.get("cores"));
	}

	public int getHostSocketCount() {
		return Integer.parseInt(facts.get("sockets"));
	}

	public long getHostMemoryBytes() {
		return Long.parseLong(facts.get("memory"));
	}

	/** Name of the failover cluster the host belongs to (its Host line's "cluster"); null for a stand-alone host. */
	public String getClusterName() {
		return facts.get("cluster");
	}

	@Override
	public void close() {
		WsmanConnection.debug("disconnected from " + host);
	}
}
