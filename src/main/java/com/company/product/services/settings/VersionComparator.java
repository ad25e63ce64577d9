package com.company.product.services.settings;

import com.company.product.services.core.annotations.N;

/**
 * Compares dotted version numbers ("10.11.0.12345") part by part, numerically; missing parts
 * count as 0 and non-numeric parts compare as text.
 */
public final class VersionComparator {

	private VersionComparator() {
	}

	/**
	 * Negative, zero or positive as v1 is lower than, equal to or higher than v2. Null is lower
	 * than any version.
	 */
	public static int compare(@N String v1, @N String v2) {
		return compare(v1, v2, Integer.MAX_VALUE);
	}

	/**
	 * Like compare, looking only at the first "parts" parts.
	 */
	public static int compare(@N String v1, @N String v2, int parts) {
		if (v1 == null || v2 == null) {
			return v1 == null ? (v2 == null ? 0 : -1) : 1;
		}
		String[] a = v1.trim().split("[.\\-_ ]");
		String[] b = v2.trim().split("[.\\-_ ]");
		int length = Math.min(parts, Math.max(a.length, b.length));
		for (int i = 0; i < length; i++) {
			String pa = i < a.length ? a[i] : "0";
			String pb = i < b.length ? b[i] : "0";
			int result;
			try {
				result = Long.compare(Long.parseLong(pa), Long.parseLong(pb));
			} catch (NumberFormatException e) {
				result = pa.compareTo(pb);
			}
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}
}
