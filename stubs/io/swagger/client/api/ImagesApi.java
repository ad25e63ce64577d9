// Stand-in for the swagger-generated Nutanix Prism client: the images API. An image uploaded to a storage container of
// the cluster the client points at is kept in memory (its disk, sized as the uploaded file) for VMs to clone.
package io.swagger.client.api;

import io.swagger.client.model.GetDtoAcropolisImageInfoDTO;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import nutanix.v2.ApiClient2;

public class ImagesApi {

	private static final Map<String, Map<String, GetDtoAcropolisImageInfoDTO>> IMAGES = new ConcurrentHashMap<>();

	private final ApiClient2 apiClient;

	public ImagesApi(ApiClient2 apiClient) {
		this.apiClient = apiClient;
	}

	/** POST /images/ with a disk image uploaded to the container; fails for a container the cluster does not have. */
	public GetDtoAcropolisImageInfoDTO createImage(String name, String storageContainerUuid, File imageFile) throws Exception {
		apiClient.debug("POST /images/ " + name + " on " + storageContainerUuid);
		new StorageContainersApi(apiClient).getContainer(storageContainerUuid, false);
		if (imageFile == null || !imageFile.isFile()) {
			throw new Exception("INVALID_ARGUMENT: no image file to upload");
		}
		GetDtoAcropolisImageInfoDTO image = new GetDtoAcropolisImageInfoDTO(UUID.randomUUID().toString(), name, storageContainerUuid,
				UUID.randomUUID().toString(), imageFile.length());
		images().put(image.uuid(), image);
		return image;
	}

	/** GET /images/ */
	public java.util.List<GetDtoAcropolisImageInfoDTO> getImages() {
		apiClient.debug("GET /images/");
		return new java.util.ArrayList<>(images().values());
	}

	private Map<String, GetDtoAcropolisImageInfoDTO> images() {
		return IMAGES.computeIfAbsent(apiClient.getHost().toLowerCase(Locale.ROOT), c -> new ConcurrentHashMap<>());
	}
}
