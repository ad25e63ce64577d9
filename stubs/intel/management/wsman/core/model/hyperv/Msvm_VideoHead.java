// Stand-in for the Intel WS-Management Hyper-V client library: the WMI class Msvm_VideoHead.
package intel.management.wsman.core.model.hyperv;

public class Msvm_VideoHead {

	private final Long currentHorizontalResolution;
	private final Long currentVerticalResolution;

	public Msvm_VideoHead(Long currentHorizontalResolution, Long currentVerticalResolution) {
		this.currentHorizontalResolution = currentHorizontalResolution;
		this.currentVerticalResolution = currentVerticalResolution;
	}

	public Long getCurrentHorizontalResolution() {
		return currentHorizontalResolution;
	}

	public Long getCurrentVerticalResolution() {
		return currentVerticalResolution;
	}
}
