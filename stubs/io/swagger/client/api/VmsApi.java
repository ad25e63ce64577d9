// Stand-in for the swagger-generated Nutanix Prism client: the VMs API, answered from the
// in-memory inventory of the cluster the client points at (see nutanix.v2.NutanixInventory); a VM's
// power state can be changed.
package io.swagger.client.api;

import io.swagger.client.model.GetDtoUhuraVmInfoDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nutanix.v2.ApiClient2;

public class VmsApi {

	private static final Map<String, Map<String, String>> POWER_STATES = new ConcurrentHashMap<>();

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
		return vms;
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
