// Stand-in for the Intel WS-Management Hyper-V client library: the WMI class Msvm_ComputerSystem,
// one VM of the in-memory Hyper-V host (see HypervService).
package intel.management.wsman.core.model.hyperv;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Msvm_ComputerSystem {

	/** EnabledState values of CIM_EnabledLogicalElement. */
	public static final int ENABLED_STATE_ENABLED = 2;
	public static final int ENABLED_STATE_DISABLED = 3;

	/** OperationalStatus of the heartbeat integration component: 2 = OK. */
	public static final int HEARTBEAT_OK = 2;
	public static final int HEARTBEAT_NO_CONTACT = 12;

	private final String instanceId;
	private final String elementName;
	private volatile int enabledState;
	private volatile long poweredOnAt;
	private final long bootMillis;
	private final boolean integrationServicesInstalled;
	private final Map<String, String> kvpExchangeComponents = new LinkedHashMap<>();
	private final List<Msvm_VirtualSystemSettingData> snapshots = new ArrayList<>();
	private final List<Msvm_VideoHead> videoHeads = new ArrayList<>();
	private final List<Msvm_GuestNetworkAdapterConfiguration> guestNetworkAdapterConfigurations = new ArrayList<>();
	private final List<Msvm_StorageAllocationSettingData> virtualHardDisks = new ArrayList<>();
	private final List<Msvm_SyntheticEthernetPortSettingData> networkAdapters = new ArrayList<>();
	private final int numberOfProcessors = 2;
	private final long memoryMb = 4096L;
	private final String configVersion = "9.0";
	private final int generation = 2;
	private int snapshotCounter;

	public Msvm_ComputerSystem(String instanceId, String elementName, boolean running, long bootMillis,
			boolean integrationServicesInstalled, Map<String, String> kvp) {
		this.instanceId = instanceId;
		this.elementName = elementName;
		this.enabledState = running ? ENABLED_STATE_ENABLED : ENABLED_STATE_DISABLED;
		this.poweredOnAt = running ? 0L : -1L;
		this.bootMillis = bootMillis;
		this.integrationServicesInstalled = integrationServicesInstalled;
		this.kvpExchangeComponents.putAll(kvp);
		this.videoHeads.add(new Msvm_VideoHead(640L, 480L));
	}

	/** The VM GUID (Msvm_ComputerSystem.Name). */
	public String getInstanceId() {
		return instanceId;
	}

	public String getElementName() {
		return elementName;
	}

	public int getEnabledState() {
		return enabledState;
	}

	public synchronized void requestStateChange(int state) {
		if (state == ENABLED_STATE_ENABLED && enabledState != ENABLED_STATE_ENABLED) {
			poweredOnAt = System.currentTimeMillis();
		}
		enabledState = state;
	}

	/**
	 * Heartbeat of the guest: OK once the guest has booted (bootMillis after power-on) and has
	 * integration services; no contact otherwise.
	 */
	public int getHeartbeatStatus() {
		if (enabledState != ENABLED_STATE_ENABLED || !integrationServicesInstalled) {
			return HEARTBEAT_NO_CONTACT;
		}
		return System.currentTimeMillis() - poweredOnAt >= bootMillis ? HEARTBEAT_OK : HEARTBEAT_NO_CONTACT;
	}

	/**
	 * Whether the guest OS is up, as the host sees it (video output and guest KVP data present).
	 */
	public boolean isGuestOsRunning() {
		return enabledState == ENABLED_STATE_ENABLED && System.currentTimeMillis() - poweredOnAt >= bootMillis;
	}

	/** Guest KVP exchange data (FullyQualifiedDomainName, OSName, ...). */
	public Map<String, String> getKvpExchangeComponentsMap() {
		return isGuestOsRunning() && integrationServicesInstalled ? new LinkedHashMap<>(kvpExchangeComponents) : new LinkedHashMap<>();
	}

	public List<Msvm_VirtualSystemSettingData> getSnapshots() {
		return new ArrayList<>(snapshots);
	}

	/** The virtual hard disks attached to the VM. */
	public synchronized List<Msvm_StorageAllocationSettingData> getVirtualHardDisks() {
		return new ArrayList<>(virtualHardDisks);
	}

	public synchronized void addVirtualHardDisk(Msvm_StorageAllocationSettingData disk) {
		virtualHardDisks.add(disk);
	}

	/** The network adapters of the VM. */
	public synchronized List<Msvm_SyntheticEthernetPortSettingData> getNetworkAdapters() {
		return new ArrayList<>(networkAdapters);
	}

	public synchronized void addNetworkAdapter(Msvm_SyntheticEthernetPortSettingData adapter) {
		networkAdapters.add(adapter);
	}

	/**
	 * Connects each adapter the mapping names (by its MAC) to the switch (GUID) it maps to, or leaves it not connected
	 * when it maps to null (ModifyResourceSettings of its Msvm_EthernetPortAllocationSettingData); the others stay.
	 */
	public synchronized void connectNetworkAdapters(Map<String, String> nicMapping) {
		networkAdapters.replaceAll(nic -> nicMapping == null || !nicMapping.containsKey(nic.getAddress()) ? nic
				: new Msvm_SyntheticEthernetPortSettingData(nic.getInstanceId(), nic.getElementName(), nic.getAddress(), nicMapping.get(nic.getAddress())));
	}

	public List<Msvm_VideoHead> getVideoHeads() {
		return new ArrayList<>(videoHeads);
	}
	/** Virtual processors of the VM (Msvm_ProcessorSettingData.VirtualQuantity). */
	public int getNumberOfProcessors() {
		return numberOfProcessors;
	}

	/** Startup memory in MB (Msvm_MemorySettingData.VirtualQuantity). */
	public long getMemoryMb() {
		return memoryMb;
	}

	/** Configuration version (Msvm_VirtualSystemSettingData.Version), e.g. "9.0". */
	public String getConfigVersion() {
		return configVersion;
	}

	/** 1 for BIOS, 2 for UEFI VMs. */
	public int getGeneration() {
		return generation;
	}

	/**
	 * The IP settings of the guest's network adapters, which the integration services report only
	 * while the guest OS runs (empty otherwise).
	 */
	public synchronized List<Msvm_GuestNetworkAdapterConfiguration> getGuestNetworkAdapterConfigurations() {
		return isGuestOsRunning() && integrationServicesInstalled ? new ArrayList<>(guestNetworkAdapterConfigurations) : new ArrayList<>();
	}

	public synchronized void addGuestNetworkAdapterConfiguration(Msvm_GuestNetworkAdapterConfiguration configuration) {
		guestNetworkAdapterConfigurations.add(configuration);
	}

	/**
	 * Replaces the settings of the adapter with the configuration's instance id inside the guest.
	 * @throws intel.management.wsman.core.exception.HypervException when the guest OS does not run or has no such adapter
	 */
	public synchronized void applyGuestNetworkAdapterConfiguration(Msvm_GuestNetworkAdapterConfiguration configuration)
			throws intel.management.wsman.core.exception.HypervException {
		if (!isGuestOsRunning() || !integrationServicesInstalled) {
			throw new intel.management.wsman.core.exception.HypervException("The guest of " + elementName + " does not run with integration services");
		}
		for (int i = 0; i < guestNetworkAdapterConfigurations.size(); i++) {
			if (guestNetworkAdapterConfigurations.get(i).getInstanceId().equals(configuration.getInstanceId())) {
				guestNetworkAdapterConfigurations.set(i, configuration);
				return;
			}
		}
		throw new intel.management.wsman.core.exception.HypervException("Network adapter " + configuration.getInstanceId() + " not found in " + elementName);
	}

	/** Creates a checkpoint (Msvm_VirtualSystemSnapshotService.CreateSnapshot). */
	public synchronized Msvm_VirtualSystemSettingData createSnapshot(String name) {
		String id = "Microsoft:" + instanceId + ":" + (++snapshotCounter);
		Msvm_VirtualSystemSettingData snapshot = new Msvm_VirtualSystemSettingData(id, name);
		snapshots.add(snapshot);
		return snapshot;
	}

	/** Applies a checkpoint; the VM is off afterwards. */
	public synchronized void applySnapshot(String snapshotId) throws intel.management.wsman.core.exception.HypervException {
		findSnapshot(snapshotId);
		requestStateChange(ENABLED_STATE_DISABLED);
	}

	/** Deletes a checkpoint. */
	public synchronized void destroySnapshot(String snapshotId) throws intel.management.wsman.core.exception.HypervException {
		snapshots.remove(findSnapshot(snapshotId));
	}

	private Msvm_VirtualSystemSettingData findSnapshot(String snapshotId) throws intel.management.wsman.core.exception.HypervException {
		for (Msvm_VirtualSystemSettingData snapshot : snapshots) {
			if (snapshot.getInstanceID().equals(snapshotId)) {
				return snapshot;
			}
		}
		throw new intel.management.wsman.core.exception.HypervException("Snapshot not found: " + snapshotId);
	}
}
