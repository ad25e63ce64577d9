// Stand-in for the program maker's controller library (not served by any registry):
// compares Proxmox VE version strings.
package com.nakivo.nbr.controller.proxmox.utils;

public final class VersionComparator {

	private VersionComparator() {
	}

	/**
	 * Compares dotted versions component by component, numerically, up to and including the
	 * component at index lastIndex (0 = major, 1 = minor, ...). Missing or non-numeric parts count
	 * as 0, so compare("8.2.4", "8.0", 1) &gt; 0 and compare("9.0.3", "9.0", 1) == 0.
	 */
	public static int compare(String v1, String v2, int lastIndex) {
		String[] a = v1 == null ? new String[0] : v1.trim().split("[.\\-]");
		String[] b = v2 == null ? new String[0] : v2.trim().split("[.\\-]");
		for (int i = 0; i <= lastIndex; i++) {
			int c = Integer.compare(part(a, i), part(b, i));
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	/**
	 * True when the version is below 9.1; a null version counts as below.
	 */
	public static boolean isBelow91(String version) {
		return version == null || compare(version, "9.1", 1) < 0;
	}

	private static int part(String[] parts, int i) {
		if (i >= parts.length) {
			return 0;
		}
		String digits = parts[i].replaceAll("^(\\d*).*$", "$1");
		try {
			return digits.isEmpty() ? 0 : Integer.parseInt(digits);
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}
}
