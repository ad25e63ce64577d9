// Stand-in for the Intel WS-Management Hyper-V client library: host helpers.
package intel.management.wsman.core.services;

import intel.management.wsman.constants.HypervJavaConstants.HYPERV_VERSION;

public final class HypervHostService {

	private HypervHostService() {
	}

	/**
	 * The Hyper-V release of a Windows version string such as "10.0.17763"; UNKNOWN when it cannot
	 * be read.
	 */
	public static HYPERV_VERSION getHypervVersion(String version) {
		if (version == null) {
			return HYPERV_VERSION.UNKNOWN;
		}
		String[] parts = version.trim().split("\\.");
		int build;
		try {
			build = parts.length >= 3 ? Integer.parseInt(parts[2].replaceAll("\\D.*$", "")) : -1;
		} catch (NumberFormatException e) {
			build = -1;
		}
		HYPERV_VERSION result = HYPERV_VERSION.UNKNOWN;
		for (HYPERV_VERSION v : HYPERV_VERSION.values()) {
			if (v != HYPERV_VERSION.UNKNOWN && build >= v.getBuild()) {
				result = v;
			}
		}
		return result;
	}
}
