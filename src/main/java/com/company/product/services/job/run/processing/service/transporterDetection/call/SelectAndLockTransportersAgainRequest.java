package com.company.product.services.job.run.processing.service.transporterDetection.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A repeated selection for a job object that already ran once: the transporters chosen then are
 * tried first.
 */
@Getter
@Setter
@Accessors(chain = true)
public class SelectAndLockTransportersAgainRequest extends SelectAndLockTransportersRequest {
    private Long sourceTransporterId;
    private Long targetTransporterId;
}
