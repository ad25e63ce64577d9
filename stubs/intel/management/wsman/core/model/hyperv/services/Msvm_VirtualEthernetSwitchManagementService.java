// Stand-in for the Intel WS-Management Hyper-V client library: the WMI class
// Msvm_VirtualEthernetSwitchManagementService of the in-memory Hyper-V host.
package intel.management.wsman.core.model.hyperv.services;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualEthernetSwitch;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class Msvm_VirtualEthernetSwitchManagementService {

	private final Map<String, Msvm_VirtualEthernetSwitch> switches;

	public Msvm_VirtualEthernetSwitchManagementService(Map<String, Msvm_VirtualEthernetSwitch> switches) {
		this.switches = switches;
	}

	/**
	 * DefineSystem with no port settings: a private switch, reaching neither the host nor an
	 * external adapter.
	 * @throws HypervException when the host has a switch of that name
	 */
	public synchronized Msvm_VirtualEthernetSwitch definePrivateSystem(String elementName) throws HypervException {
		for (Msvm_VirtualEthernetSwitch existing : switches.values()) {
			if (existing.getElementName().equalsIgnoreCase(elementName)) {
				throw new HypervException("A virtual switch named " + elementName + " exists");
			}
		}
		Msvm_VirtualEthernetSwitch created = new Msvm_VirtualEthernetSwitch(UUID.randomUUID().toString().toUpperCase(Locale.ROOT), elementName);
		switches.put(created.getInstanceId(), created);
		return created;
	}

	/** DestroySystem of a switch. */
	public synchronized void destroySystem(String instanceId) throws HypervException {
		if (instanceId == null || switches.remove(instanceId.toUpperCase(Locale.ROOT)) == null) {
			throw new HypervException("Virtual switch " + instanceId + " not found");
		}
	}
}
