/*
 * Plain value holder for one disk's placement, built either empty through chained setters or all
 * at once through the three-argument constructor; Lombok adds getters, equals, hashCode and
 * toString.
 */
package com.company.product.api.plugin.plugins.physical.job.recovery.backup;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Where one disk of a physical machine goes on the VMware target.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class DiskMappingInfo {

	private String sourceDiskIdentifier;

	private String targetStorageMorId;

	/**
	 * Boxed, so it stays null until set, where a primitive would read 0.
	 */
	private Long capacityKb;

	public DiskMappingInfo(final String sourceDiskIdentifier, final String targetStorageMorId, final Long capacityKb) {
		this.sourceDiskIdentifier = sourceDiskIdentifier;
		this.targetStorageMorId = targetStorageMorId;
		this.capacityKb = capacityKb;
	}
}
