package com.company.product.services.tape;

import java.util.Collections;
import java.util.List;

/**
 * Constants of the tape services.
 */
public final class TapeConstants {

	/**
	 * Kind of tape device, by the name of {@code TapeDevice.TYPE}.
	 */
	public enum DEVICE_TYPE {
		TAPE_STANDALONE_DRIVE,
		TAPE_LIBRARY
	}

	/**
	 * Barcodes of cleaning cartridges start with one of these prefixes ("CLN" as in "CLN001CU")...
	 */
	public static final List<String> CLEANING_CARTRIDGE_BARCODE_PREFIX = Collections.unmodifiableList(List.of("CLN"));

	/**
	 * ...and end with one of these media suffixes: "CU" for universal cleaning cartridges, "L1" to
	 * "L9" for cleaning cartridges of one LTO generation.
	 */
	public static final List<String> CLEANING_CARTRIDGE_BARCODE_SUFFIX = Collections.unmodifiableList(List.of(
			"CU", "L1", "L2", "L3", "L4", "L5", "L6", "L7", "L8", "L9"));

	private TapeConstants() {
	}
}
