// Stand-in for the Intel WS-Management Hyper-V client library: the WMI class
// Msvm_VirtualSystemSettingData (here: a snapshot / checkpoint of a VM).
package intel.management.wsman.core.model.hyperv;

public class Msvm_VirtualSystemSettingData {

	private final String instanceID;
	private final String elementName;

	public Msvm_VirtualSystemSettingData(String instanceID, String elementName) {
		this.instanceID = instanceID;
		this.elementName = elementName;
	}

	public String getInstanceID() {
		return instanceID;
	}

	public String getElementName() {
		return elementName;
	}
}
