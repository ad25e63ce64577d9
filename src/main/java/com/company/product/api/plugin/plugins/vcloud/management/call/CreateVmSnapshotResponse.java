/*
 * Returned by EsxManagementService.createVmSnapshot, whose failures come back in this object;
 * success is primitive, so it reads false until set.
 */
package com.company.product.api.plugin.plugins.vcloud.management.call;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Outcome of a snapshot request.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class CreateVmSnapshotResponse {

	private boolean success;

	private String snapshotMorId;

	private Exception exception;
}
