// Stand-in for the Intel WS-Management Hyper-V client library: the WMI class Msvm_VirtualEthernetSwitch,
// a virtual switch of the in-memory Hyper-V host (see HypervService).
package intel.management.wsman.core.model.hyperv;

public class Msvm_VirtualEthernetSwitch {

	private final String instanceId;
	private final String elementName;

	public Msvm_VirtualEthernetSwitch(String instanceId, String elementName) {
		this.instanceId = instanceId;
		this.elementName = elementName;
	}

	/** The switch GUID (Msvm_VirtualEthernetSwitch.Name). */
	public String getInstanceId() {
		return instanceId;
	}

	public String getElementName() {
		return elementName;
	}
}
