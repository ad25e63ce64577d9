// Stand-in for the swagger-generated Nutanix Prism client: the networks API, answered from the
// in-memory inventory of the cluster the client points at (see nutanix.v2.NutanixInventory).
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
		List<GetDtoUhuraNetworkConfigDTO> networks = new java.util.ArrayList<>();
		for (java.util.Map<String, String> n : nutanix.v2.NutanixInventory.of("Network", cluster)) {
			networks.add(new GetDtoUhuraNetworkConfigDTO(StorageContainersApi.uuidOf(cluster, n.get("name")), n.get("name"),
					Integer.valueOf(n.get("vlan"))));
		}
		return networks;
	}
}
