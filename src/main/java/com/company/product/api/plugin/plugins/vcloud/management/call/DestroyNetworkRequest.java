/*
 * Request to remove one network by name on the given host; Lombok supplies getters and setters
 * that return this for chaining.
 */
package com.company.product.api.plugin.plugins.vcloud.management.call;

import com.company.product.api.plugin.plugins.vcloud.job.common.TargetHostInfo;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Removes a network created for a recovery.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class DestroyNetworkRequest {

	private TargetHostInfo host;

	private String name;
}
