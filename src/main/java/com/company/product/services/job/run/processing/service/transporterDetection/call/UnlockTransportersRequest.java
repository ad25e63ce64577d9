package com.company.product.services.job.run.processing.service.transporterDetection.call;

import com.company.product.services.transporter.core.dto.LoadResult;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Releases the transporter locks and load taken by a selection.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UnlockTransportersRequest {
    private LoadResult transporterLoadResult;
    private SelectAndLockTransportersResponse transporterLockResponse;
}
