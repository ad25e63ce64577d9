package com.company.product.services.aptare.core.log;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A data collector log row could not be built, refreshed or removed.
 */
public class JobExecutionStepLogServiceException extends GenericServiceException {

    public JobExecutionStepLogServiceException(final Throwable cause) {
        super(cause);
    }
}
