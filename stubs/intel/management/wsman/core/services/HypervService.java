// Stand-in for the Intel WS-Management Hyper-V client library: a session with a Hyper-V host.
// There is no real host behind it: each host name gets a small in-memory inventory (a Windows
// Server 2019 host with two running VMs that have integration services; a host named "hvc-..." is a
// failover-cluster node; each VM has one virtual hard disk), and the calls the program makes are answered from it.
package intel.management.wsman.core.services;

import intel.management.wsman.constants.HypervJavaConstants.HYPERV_VERSION;
import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_GuestNetworkAdapterConfiguration;
import intel.management.wsman.core.model.hyperv.Msvm_StorageAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualEthernetSwitch;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualEthernetSwitchManagementService;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemManagementService;
import intel.management.wsman.core.system.WsmanConnection;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class HypervService implements AutoCloseable {

	private static final String DEFAULT_OS_VERSION = "10.0.17763";
	private static final long GUEST_BOOT_MILLIS = 20_000L;

	private static final Map<String, Map<String, Msvm_ComputerSystem>> HOSTS = new ConcurrentHashMap<>();
	private static final Map<String, Map<String, Msvm_VirtualEthernetSwitch>> SWITCHES = new ConcurrentHashMap<>();

	private final String host;
	private final Map<String, Msvm_ComputerSystem> vms;

	public HypervService(String host, Integer port, String username, String password) throws HypervException {
		if (host == null || host.isBlank()) {
			throw new HypervException("No host given");
		}
		if (username == null || username.isBlank()) {
			throw new HypervException("Access denied: no user name");
		}
		this.host = host.toLowerCase(Locale.ROOT);
		this.vms = HOSTS.computeIfAbsent(this.host, HypervService::createInventory);
		WsmanConnection.debug("connected to " + this.host + ":" + port + " as " + username);
	}

	private static Map<String, Msvm_ComputerSystem> createInventory(String host) {
		Map<String, Msvm_ComputerSystem> vms = new ConcurrentHashMap<>();
		for (int i = 1; i <= 2; i++) {
			String name = host.split("\\.")[0] + "-vm" + i;
			String guid = UUID.nameUUIDFromBytes((host + "/" + name).getBytes(StandardCharsets.UTF_8)).toString().toUpperCase(Locale.ROOT);
			Map<String, String> kvp = Map.of(
					"FullyQualifiedDomainName", name + ".local",
					"OSName", "Windows Server 2019 Datacenter",
					"OSVersion", DEFAULT_OS_VERSION,
					"IntegrationServicesVersion", "10.0.17763.1");
			Msvm_ComputerSystem vm = newVm(host, guid, name, true, kvp);
			vm.addGuestNetworkAdapterConfiguration(new Msvm_GuestNetworkAdapterConfiguration()
					.setInstanceId("Microsoft:GuestNetwork\\" + guid + "\\" + UUID.nameUUIDFromBytes((guid + "/nic0").getBytes(StandardCharsets.UTF_8)).toString().toUpperCase(Locale.ROOT))
					.setIpAddresses("192.168.10." + (10 + i)).setSubnets("255.255.255.0")
					.setDefaultGateways("192.168.10.1").setDnsServers("192.168.10.2"));
			vms.put(guid, vm);
		}
		return vms;
	}

	/** A VM with one 40 GB virtual hard disk in the host's VM folder. */
	private static Msvm_ComputerSystem newVm(String host, String guid, String name, boolean running, Map<String, String> kvp) {
		Msvm_ComputerSystem vm = new Msvm_ComputerSystem(guid, name, running, GUEST_BOOT_MILLIS, true, kvp);
		vm.addVirtualHardDisk(new Msvm_StorageAllocationSettingData("Microsoft:" + guid + "\\disk0", "Hard Drive",
				"C:\\Hyper-V\\" + name + "\\" + name + ".vhdx", 40L << 30, 12L << 30, "SCSI Controller 0", "0"));
		return vm;
	}

	/**
	 * Makes a VM on the host named so in the Hyper-V inventory (its DNS host name or address), as a
	 * replication, recovery or boot by the host's transporter does; the host must have been connected before.
	 */
	public static Msvm_ComputerSystem createVirtualMachine(String hostName, String guid, String name, boolean running,
			Map<String, String> kvp) throws HypervException {
		Msvm_ComputerSystem vm = newVm(hostName, guid.toUpperCase(Locale.ROOT), name, running, kvp);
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
		return HypervHostService.getHypervVersion(DEFAULT_OS_VERSION);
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
		return SWITCHES.computeIfAbsent(host, h -> new ConcurrentHashMap<>());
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
		return DEFAULT_OS_VERSION;
	}

	public int getHostCoreCount() {
		return 16;
	}

	public int getHostSocketCount() {
		return 2;
	}

	public long getHostMemoryBytes() {
		return 128L * 1024 * 1024 * 1024;
	}

	/**
	 * Name of the failover cluster the host belongs to; null for a stand-alone host. A host whose name starts with
	 * "hvc-" (e.g. hvc-01.lab.local) is a node of the failover cluster named after it.
	 */
	public String getClusterName() {
		String name = getHostName();
		return name.startsWith("hvc-") ? name + "-cluster" : null;
	}

	@Override
	public void close() {
		WsmanConnection.debug("disconnected from " + host);
	}
}
