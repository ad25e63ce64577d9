// Stand-in for the swagger-generated Nutanix Prism client: the VMs API, answered from the
// in-memory inventory of the cluster the client points at. Each cluster starts with three VMs
// (two running); a VM's power state can be changed.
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
		String prefix = cluster.split("\\.")[0];
		Map<String, String> states = POWER_STATES.computeIfAbsent(cluster, c -> new ConcurrentHashMap<>());
		List<GetDtoUhuraVmInfoDTO> vms = new ArrayList<>();
		String[][] specs = { { "app", "on", "1" }, { "db", "on", "2" }, { "test", "off", "3" } };
		for (String[] spec : specs) {
			String name = prefix + "-" + spec[0] + "-vm";
			String uuid = StorageContainersApi.uuidOf(cluster, "vm/" + name);
			int node = Integer.parseInt(spec[2]);
			String mac = String.format("50:6b:8d:00:%02x:%02x", Math.abs(cluster.hashCode()) % 256, node);
			vms.add(new GetDtoUhuraVmInfoDTO(uuid, name, StorageContainersApi.uuidOf(cluster, prefix + "-node" + node), 2, 1,
					4096L * node, states.getOrDefault(uuid, spec[1]),
					List.of(new GetDtoUhuraVmInfoDTO.Disk(StorageContainersApi.uuidOf(cluster, "disk/" + name + "/0"), "scsi", 0,
							32L * 1024 * 1024 * 1024 * node, StorageContainersApi.uuidOf(cluster, "default-container"), false)),
					List.of(new GetDtoUhuraVmInfoDTO.Nic(mac, StorageContainersApi.uuidOf(cluster, "net-prod"),
							"on".equals(states.getOrDefault(uuid, spec[1])) ? "10.10.0." + (10 + node) : null))));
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
