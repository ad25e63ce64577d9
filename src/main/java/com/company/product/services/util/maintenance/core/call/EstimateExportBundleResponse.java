package com.company.product.services.util.maintenance.core.call;

import java.math.BigInteger;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The expected size of an export bundle and whether the export folder has room for it.
 */
@Getter
@ToString
@AllArgsConstructor
public class EstimateExportBundleResponse {

	private final BigInteger estimatedSize;
	private final long freeSpace;
	private final boolean enoughSpace;
}
