// Stand-in for the swagger-generated Nutanix Prism client: the VMs API, answered from the
// in-memory inventory of the cluster the client points at (see nutanix.v2.NutanixInventory); a VM's
// power state can be changed, and VMs can be created (on the cluster's first node, their disks cloned from images of
// ImagesApi; a NIC given an address has it while the VM is on, one without gets none) and deleted.
package io.swagger.client.api;

import io.swagger.client.model.CreateDtoAcropolisVMNicSpecDTO;
import io.swagger.client.model.CreateDtoUhuraVMDiskDTO;
import io.swagger.client.model.GetDtoAcropolisImageInfoDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;
import io.swagger.client.model.GetDtoUhuraVmInfoDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import nutanix.v2.ApiClient2;

public class VmsApi {

	private static final Map<String, Map<String, String>> POWER_STATES = new ConcurrentHashMap<>();
	/** The VMs created on each cluster, by uuid. */
	private static final Map<String, Map<String, GetDtoUhuraVmInfoDTO>> CREATED = new ConcurrentHashMap<>();

	private final ApiClient2 apiClient;

	public VmsApi(ApiClient2 apiClient) {
		this.apiClient = apiClient;
	}

	/** GET /vms/?include_vm_disk_config=true&amp;include_vm_nic_config=true */
	public List<GetDtoUhuraVmInfoDTO> getVMs() {
		apiClient.debug("GET /vms/");
		String cluster = apiClient.getHost().toLowerCase(Locale.ROOT);
		Map<String, String> states = POWER_STATES.computeIfAbsent(cluster, c -> new ConcurrentHashMap<>());
		List<GetDtoUhuraVmInfoDTO> vms = new ArrayList<>();
		for (Map<String, String> spec : nutanix.v2.NutanixInventory.of("Vm", cluster)) {
			String name = spec.get("name");
			String uuid = StorageContainersApi.uuidOf(cluster, "vm/" + name);
			String power = states.getOrDefault(uuid, spec.get("power"));
			// a MAC of the cluster's own range, numbered in the order of the inventory
			String mac = String.format("50:6b:8d:00:%02x:%02x", Math.abs(cluster.hashCode()) % 256, vms.size() + 1);
			vms.add(new GetDtoUhuraVmInfoDTO(uuid, name, StorageContainersApi.uuidOf(cluster, spec.get("host")),
					Integer.valueOf(spec.get("vcpus")), Integer.valueOf(spec.get("cores")), Long.valueOf(spec.get("memory")), power,
					List.of(new GetDtoUhuraVmInfoDTO.Disk(StorageContainersApi.uuidOf(cluster, "disk/" + name + "/0"), "scsi", 0,
							Long.parseLong(spec.get("disk")), StorageContainersApi.uuidOf(cluster, spec.get("container")), false)),
					List.of(new GetDtoUhuraVmInfoDTO.Nic(mac, StorageContainersApi.uuidOf(cluster, spec.get("network")),
							"on".equals(power) ? spec.get("ip") : null))));
		}
		for (GetDtoUhuraVmInfoDTO created : CREATED.getOrDefault(cluster, Map.of()).values()) {
			String power = states.getOrDefault(created.getUuid(), "off");
			List<GetDtoUhuraVmInfoDTO.Nic> nics = new ArrayList<>();
			for (GetDtoUhuraVmInfoDTO.Nic nic : created.getVmNics()) {
				nics.add(new GetDtoUhuraVmInfoDTO.Nic(nic.macAddress(), nic.networkUuid(), "on".equals(power) ? nic.ipAddress() : null));
			}
			vms.add(new GetDtoUhuraVmInfoDTO(created.getUuid(), created.getName(), created.getHostUuid(), created.getNumVcpus(),
					created.getNumCoresPerVcpu(), created.getMemoryMb(), power, created.getVmDiskInfo(), nics));
		}
		return vms;
	}

	/**
	 * POST /vms/: a VM, powered off, on the cluster's first node, with its disks cloned from images and its NICs on
	 * networks of the cluster.
	 */
	public GetDtoUhuraVmConfigDTO createVm(String name, Long memoryMb, Integer numVcpus, Integer numCoresPerVcpu,
			List<CreateDtoAcropolisVMNicSpecDTO> nics, List<CreateDtoUhuraVMDiskDTO> disks) throws Exception {
		apiClient.debug("POST /vms/ " + name + " nics=" + nics + " disks=" + disks);
		String cluster = apiClient.getHost().toLowerCase(Locale.ROOT);
		List<GetDtoUhuraVmInfoDTO.Disk> vmDisks = new ArrayList<>();
		for (CreateDtoUhuraVMDiskDTO disk : disks == null ? List.<CreateDtoUhuraVMDiskDTO>of() : disks) {
			GetDtoAcropolisImageInfoDTO image = new ImagesApi(apiClient).getImages().stream()
					.filter(i -> i.vmDiskId().equals(disk.getCloneFromVmDiskUuid())).findFirst()
					.orElseThrow(() -> new Exception("ENTITY_NOT_FOUND: vm disk " + disk.getCloneFromVmDiskUuid()));
			String container = disk.getStorageContainerUuid() != null ? disk.getStorageContainerUuid() : image.storageContainerUuid();
			new StorageContainersApi(apiClient).getContainer(container, false);
			vmDisks.add(new GetDtoUhuraVmInfoDTO.Disk(UUID.randomUUID().toString(), "scsi", vmDisks.size(), image.vmDiskSize(), container, false));
		}
		List<GetDtoUhuraVmInfoDTO.Nic> vmNics = new ArrayList<>();
		for (CreateDtoAcropolisVMNicSpecDTO nic : nics == null ? List.<CreateDtoAcropolisVMNicSpecDTO>of() : nics) {
			if (new NetworksApi(apiClient).getNetworks().stream().noneMatch(n -> n.getUuid().equals(nic.getNetworkUuid()))) {
				throw new Exception("ENTITY_NOT_FOUND: network " + nic.getNetworkUuid());
			}
			String mac = String.format("50:6b:8d:01:%02x:%02x", Math.abs(cluster.hashCode()) % 256, created().size() % 256);
			vmNics.add(new GetDtoUhuraVmInfoDTO.Nic(mac, nic.getNetworkUuid(), nic.getRequestedIpAddress()));
		}
		String host = StorageContainersApi.uuidOf(cluster, nutanix.v2.NutanixInventory.of("Host", cluster).get(0).get("name"));
		GetDtoUhuraVmInfoDTO vm = new GetDtoUhuraVmInfoDTO(UUID.randomUUID().toString(), name, host, numVcpus, numCoresPerVcpu, memoryMb,
				"off", vmDisks, vmNics);
		created().put(vm.getUuid(), vm);
		return new GetDtoUhuraVmConfigDTO(vm.getUuid(), name);
	}

	/** DELETE /vms/{uuid}: only a VM created through this API can be deleted. */
	public void deleteVm(String uuid) throws Exception {
		apiClient.debug("DELETE /vms/" + uuid);
		if (created().remove(uuid) == null) {
			throw new Exception("ENTITY_NOT_FOUND: VM " + uuid);
		}
	}

	private Map<String, GetDtoUhuraVmInfoDTO> created() {
		return CREATED.computeIfAbsent(apiClient.getHost().toLowerCase(Locale.ROOT), c -> new ConcurrentHashMap<>());
	}

	/** POST /vms/{uuid}/set_power_state/ with "ON" or "OFF". */
	public void setPowerState(String uuid, String transition) throws Exception {
		apiClient.debug("POST /vms/" + uuid + "/set_power_state/ " + transition);
		for (GetDtoUhuraVmInfoDTO vm : getVMs()) {
			if (vm.getUuid().equals(uuid)) {
				POWER_STATES.get(apiClient.getHost().toLowerCase(Locale.ROOT)).put(uuid, "ON".equalsIgnoreCase(transition) ? "on" : "off");
				return;
			}
		}
		throw new Exception("ENTITY_NOT_FOUND: VM " + uuid);
	}
}
