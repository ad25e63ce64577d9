// Stand-in for the Intel WS-Management Hyper-V client library: the WMI class
// Msvm_VirtualSystemManagementService of the in-memory Hyper-V host.
package intel.management.wsman.core.model.hyperv.services;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;

import java.util.Map;

public class Msvm_VirtualSystemManagementService {

	private final Map<String, Msvm_ComputerSystem> vms;

	public Msvm_VirtualSystemManagementService(Map<String, Msvm_ComputerSystem> vms) {
		this.vms = vms;
	}

	/**
	 * GetVirtualSystemThumbnailImage: the console picture as RGB565, 2 bytes per pixel, little
	 * endian. A running guest shows a blue desktop with a light title bar, a stopped one black.
	 */
	public byte[] getVirtualSystemThumbnailImage(String instanceId, int width, int height) throws HypervException {
		Msvm_ComputerSystem vm = vms.get(instanceId);
		if (vm == null) {
			throw new HypervException("VM not found: " + instanceId);
		}
		byte[] image = new byte[width * height * 2];
		boolean on = vm.isGuestOsRunning();
		for (int y = 0; y < height; y++) {
			int color = !on ? 0x0000 : (y < height / 10 ? 0xCE79 : 0x2A7F);
			for (int x = 0; x < width; x++) {
				int i = (y * width + x) * 2;
				image[i] = (byte) (color & 0xFF);
				image[i + 1] = (byte) ((color >> 8) & 0xFF);
			}
		}
		return image;
	}

	/** SetGuestNetworkAdapterConfiguration: applies the IP settings to an adapter inside the VM's guest. */
	public void setGuestNetworkAdapterConfiguration(String instanceId, intel.management.wsman.core.model.hyperv.Msvm_GuestNetworkAdapterConfiguration configuration)
			throws HypervException {
		Msvm_ComputerSystem vm = vms.get(instanceId);
		if (vm == null) {
			throw new HypervException("VM not found: " + instanceId);
		}
		vm.applyGuestNetworkAdapterConfiguration(configuration);
	}
}
