// Stand-in for the Intel WS-Management Hyper-V client library: the WMI class
// Msvm_StorageAllocationSettingData, a virtual hard disk file attached to a VM (see Msvm_ComputerSystem).
package intel.management.wsman.core.model.hyperv;

public class Msvm_StorageAllocationSettingData {

	private final String instanceId;
	private final String elementName;
	private final String hostResource;
	private final long maxInternalSizeBytes;
	private final long fileSizeBytes;
	private final String controller;
	private final String address;

	public Msvm_StorageAllocationSettingData(String instanceId, String elementName, String hostResource,
			long maxInternalSizeBytes, long fileSizeBytes, String controller, String address) {
		this.instanceId = instanceId;
		this.elementName = elementName;
		this.hostResource = hostResource;
		this.maxInternalSizeBytes = maxInternalSizeBytes;
		this.fileSizeBytes = fileSizeBytes;
		this.controller = controller;
		this.address = address;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public String getElementName() {
		return elementName;
	}

	/** Path of the VHD(X) file on the host (HostResource). */
	public String getHostResource() {
		return hostResource;
	}

	/** Capacity of the virtual disk (Msvm_VirtualHardDiskSettingData.MaxInternalSize). */
	public long getMaxInternalSizeBytes() {
		return maxInternalSizeBytes;
	}

	/** Size of the VHD(X) file on the host. */
	public long getFileSizeBytes() {
		return fileSizeBytes;
	}

	/** The controller the disk is attached to, e.g. "SCSI Controller 0". */
	public String getController() {
		return controller;
	}

	/** The location of the disk on its controller (AddressOnParent). */
	public String getAddress() {
		return address;
	}
}
