// Stand-in for the swagger-generated Nutanix Prism client: the clusters API, answered from the
// in-memory inventory of the cluster the client points at (see nutanix.v2.NutanixInventory).
package io.swagger.client.api;

import io.swagger.client.model.GetDtoApplianceConfigurationClusterDTO;

import java.util.List;
import java.util.Locale;

import nutanix.v2.ApiClient2;

public class ClustersApi {

	private final ApiClient2 apiClient;

	public ClustersApi(ApiClient2 apiClient) {
		this.apiClient = apiClient;
	}

	/** GET /cluster/ */
	public List<GetDtoApplianceConfigurationClusterDTO> getClusters() {
		apiClient.debug("GET /cluster/");
		String cluster = apiClient.getHost().toLowerCase(Locale.ROOT);
		List<GetDtoApplianceConfigurationClusterDTO> clusters = new java.util.ArrayList<>();
		for (java.util.Map<String, String> c : nutanix.v2.NutanixInventory.of("Cluster", cluster)) {
			clusters.add(new GetDtoApplianceConfigurationClusterDTO(StorageContainersApi.uuidOf(cluster, "cluster"), c.get("name"), c.get("version")));
		}
		return clusters;
	}
}
