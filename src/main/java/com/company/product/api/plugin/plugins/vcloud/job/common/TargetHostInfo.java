/*
 * Placement of a recovered machine, given as connection details plus six MorId strings from
 * datacenter down to network; all accessors come from Lombok, with chained setters.
 */
package com.company.product.api.plugin.plugins.vcloud.job.common;

import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Where a recovered Cloud Director machine goes.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class TargetHostInfo {

	private VcloudHypervisorHostInfo hostInfo;

	private String datacenterMorId;

	private String hostMorId;

	private String resourcePoolMorId;

	private String folderMorId;

	private String datastoreMorId;

	private String networkMorId;
}
