/*
 * Outcome of a revert: a success flag, false until set, and an exception that stays null unless
 * set.
 */
package com.company.product.api.plugin.plugins.vcloud.management.call;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Outcome of a revert request.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class RevertVmFromSnapshotResponse {

	private boolean success;

	private Exception exception;
}
