/*
 * Describes the result of cloning a volume: the owning discovery item plus the clone's identifiers
 * and target name.
 */
package com.company.product.hypervisors.nimble.discovery.core.dto;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CloneHpeNimbleVolumeResponse {
	private HpeNimbleDiscoveryItem discoveryItem;
	private String apiVolumeId;
	private String name;
	private String serialNumber;
	/**
	 * Starts at 0 rather than null, so a response whose count is never set still reads as a
	 * number.
	 */
	private Integer snapshotCount = 0;
	private String targetName;
}
