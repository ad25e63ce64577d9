// Stand-in for the swagger-generated Nutanix Prism client: the networks API, answered from the
// in-memory inventory of the cluster the client points at (two VLAN networks per cluster).
package io.swagger.client.api;

import io.swagger.client.model.GetDtoUhuraNetworkConfigDTO;

import java.util.List;
import java.util.Locale;

import nutanix.v2.ApiClient2;

public class NetworksApi {

	private final ApiClient2 apiClient;

	public NetworksApi(ApiClient2 apiClient) {
		this.apiClient = apiClient;
	}

	/** GET /networks/ */
	public List<GetDtoUhuraNetworkConfigDTO> getNetworks() {
		apiClient.debug("GET /networks/");
		String cluster = apiClient.getHost().toLowerCase(Locale.ROOT);
		return List.of(new GetDtoUhuraNetworkConfigDTO(StorageContainersApi.uuidOf(cluster, "net-prod"), "Prod-VLAN10", 10),
				new GetDtoUhuraNetworkConfigDTO(StorageContainersApi.uuidOf(cluster, "net-backup"), "Backup-VLAN20", 20));
	}
}
