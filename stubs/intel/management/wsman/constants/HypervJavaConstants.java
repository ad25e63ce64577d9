// Stand-in for the Intel WS-Management Hyper-V client library (no registry serves it): constants.
package intel.management.wsman.constants;

public final class HypervJavaConstants {

	private HypervJavaConstants() {
	}

	/**
	 * Hyper-V releases in ascending order, with the Windows build they start at.
	 */
	public enum HYPERV_VERSION {
		UNKNOWN("Unknown", 0),
		V2012("Hyper-V 2012", 9200),
		V2012R2("Hyper-V 2012 R2", 9600),
		V2016("Hyper-V 2016", 14393),
		V2019("Hyper-V 2019", 17763),
		V2022("Hyper-V 2022", 20348),
		V2025("Hyper-V 2025", 26100);

		private final String name;
		private final int build;

		HYPERV_VERSION(String name, int build) {
			this.name = name;
			this.build = build;
		}

		public String getName() {
			return name;
		}

		public int getBuild() {
			return build;
		}
	}
}
