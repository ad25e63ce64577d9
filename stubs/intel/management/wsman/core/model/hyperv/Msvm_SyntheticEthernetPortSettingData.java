// Stand-in for the Intel WS-Management Hyper-V client library: the WMI class Msvm_SyntheticEthernetPortSettingData,
// a network adapter of a VM of the in-memory Hyper-V host (see Msvm_ComputerSystem), with the switch its
// Msvm_EthernetPortAllocationSettingData connects it to.
package intel.management.wsman.core.model.hyperv;

public class Msvm_SyntheticEthernetPortSettingData {

	private final String instanceId;
	private final String elementName;
	private final String address;
	private final String switchId;

	public Msvm_SyntheticEthernetPortSettingData(String instanceId, String elementName, String address, String switchId) {
		this.instanceId = instanceId;
		this.elementName = elementName;
		this.address = address;
		this.switchId = switchId;
	}

	/** "Microsoft:<VM GUID>\<adapter id>". */
	public String getInstanceId() {
		return instanceId;
	}

	public String getElementName() {
		return elementName;
	}

	/** The MAC address, e.g. "00155D0A0B0C". */
	public String getAddress() {
		return address;
	}

	/**
	 * The GUID of the switch the adapter is connected to (the HostResource of its
	 * Msvm_EthernetPortAllocationSettingData); null when it is not connected.
	 */
	public String getSwitchId() {
		return switchId;
	}
}
