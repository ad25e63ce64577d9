// Stand-in for the swagger-generated Nutanix Prism client model: a disk specification of a VM to create, a clone of an
// image's disk on a storage container.
package io.swagger.client.model;

public class CreateDtoUhuraVMDiskDTO {

	private String cloneFromVmDiskUuid;
	private String storageContainerUuid;

	public String getCloneFromVmDiskUuid() {
		return cloneFromVmDiskUuid;
	}

	public CreateDtoUhuraVMDiskDTO cloneFromVmDiskUuid(String cloneFromVmDiskUuid) {
		this.cloneFromVmDiskUuid = cloneFromVmDiskUuid;
		return this;
	}

	public String getStorageContainerUuid() {
		return storageContainerUuid;
	}

	public CreateDtoUhuraVMDiskDTO storageContainerUuid(String storageContainerUuid) {
		this.storageContainerUuid = storageContainerUuid;
		return this;
	}

	@Override
	public String toString() {
		return "{cloneFromVmDiskUuid=" + cloneFromVmDiskUuid + ", storageContainerUuid=" + storageContainerUuid + "}";
	}
}
