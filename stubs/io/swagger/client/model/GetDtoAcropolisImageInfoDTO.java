// Stand-in for the swagger-generated Nutanix Prism client model: an image as GET /images/{uuid} gives it (its disk, the
// container holding it and its size).
package io.swagger.client.model;

public record GetDtoAcropolisImageInfoDTO(String uuid, String name, String storageContainerUuid, String vmDiskId, long vmDiskSize) {
}
