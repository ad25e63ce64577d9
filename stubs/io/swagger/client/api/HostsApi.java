// Stand-in for the swagger-generated Nutanix Prism client: the hosts API, answered from the
// in-memory inventory of the cluster the client points at (see nutanix.v2.NutanixInventory).
package io.swagger.client.api;

import io.swagger.client.model.GetDtoApplianceConfigurationNodeDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nutanix.v2.ApiClient2;

public class HostsApi {

	private final ApiClient2 apiClient;

	public HostsApi(ApiClient2 apiClient) {
		this.apiClient = apiClient;
	}

	/** GET /hosts/ */
	public List<GetDtoApplianceConfigurationNodeDTO> getHosts() {
		apiClient.debug("GET /hosts/");
		String cluster = apiClient.getHost().toLowerCase(Locale.ROOT);
		List<GetDtoApplianceConfigurationNodeDTO> hosts = new ArrayList<>();
		for (java.util.Map<String, String> h : nutanix.v2.NutanixInventory.of("Host", cluster)) {
			String name = h.get("name");
			hosts.add(new GetDtoApplianceConfigurationNodeDTO(StorageContainersApi.uuidOf(cluster, name), name,
					StorageContainersApi.uuidOf(cluster, "cluster"), h.get("hypervisor"), h.get("version"), name + ".local",
					Integer.valueOf(h.get("cores")), Integer.valueOf(h.get("sockets")), Long.valueOf(h.get("memory")),
					Boolean.valueOf(h.get("maintenance"))));
		}
		return hosts;
	}
}
