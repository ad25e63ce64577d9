// Stand-in for the swagger-generated Nutanix Prism client: the storage containers API, answered
// from the in-memory inventory of the cluster the client points at.
package io.swagger.client.api;

import io.swagger.client.model.GetDtoApplianceConfigurationContainerDTO;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import nutanix.v2.ApiClient2;

public class StorageContainersApi {

	private final ApiClient2 apiClient;

	public StorageContainersApi(ApiClient2 apiClient) {
		this.apiClient = apiClient;
	}

	/**
	 * GET /storage_containers/{uuid}; any uuid the stand-in cluster does not have is not found.
	 */
	public GetDtoApplianceConfigurationContainerDTO getContainer(String uuid, Boolean includeDeleted) throws Exception {
		apiClient.debug("GET /storage_containers/" + uuid);
		for (GetDtoApplianceConfigurationContainerDTO container : getContainers()) {
			if (container.getStorageContainerUuid().equals(uuid)) {
				return container;
			}
		}
		throw new Exception("ENTITY_NOT_FOUND: storage container " + uuid);
	}

	/**
	 * GET /storage_containers/: the containers of the stand-in cluster.
	 */
	public java.util.List<GetDtoApplianceConfigurationContainerDTO> getContainers() {
		java.util.List<GetDtoApplianceConfigurationContainerDTO> result = new java.util.ArrayList<>();
		String cluster = apiClient.getHost().toLowerCase(Locale.ROOT);
		String clusterUuid = uuidOf(cluster, "cluster");
		for (Map<String, String> c : nutanix.v2.NutanixInventory.of("Container", cluster)) {
			String name = c.get("name");
			result.add(new GetDtoApplianceConfigurationContainerDTO(uuidOf(cluster, name), clusterUuid, name,
					GetDtoApplianceConfigurationContainerDTO.OnDiskDedupEnum.valueOf(c.get("dedup")), Boolean.valueOf(c.get("compression")),
					Boolean.valueOf(c.get("selfService")),
					Map.of("storage.user_capacity_bytes", c.get("capacity"),
							"storage.user_free_bytes", c.get("free"),
							"data_reduction.compression.saving_ratio_ppm", c.get("compressionRatio"),
							"data_reduction.dedup.saving_ratio_ppm", c.get("dedupRatio"))));
		}
		return result;
	}

	static String uuidOf(String cluster, String name) {
		return UUID.nameUUIDFromBytes((cluster + "/" + name).getBytes(StandardCharsets.UTF_8)).toString();
	}
}
