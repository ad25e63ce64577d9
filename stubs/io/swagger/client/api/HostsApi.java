// Stand-in for the swagger-generated Nutanix Prism client: the hosts API, answered from the
// in-memory inventory of the cluster the client points at (three AHV nodes per cluster).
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
		String prefix = cluster.split("\\.")[0];
		List<GetDtoApplianceConfigurationNodeDTO> hosts = new ArrayList<>();
		for (int i = 1; i <= 3; i++) {
			String name = prefix + "-node" + i;
			hosts.add(new GetDtoApplianceConfigurationNodeDTO(StorageContainersApi.uuidOf(cluster, name), name,
					StorageContainersApi.uuidOf(cluster, "cluster"), "kKvm", "Nutanix 20220304.342", name + ".local",
					16, 2, 256L * 1024 * 1024 * 1024, Boolean.FALSE));
		}
		return hosts;
	}
}
