package com.company.product.services.selfbackup.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Stops the running self-backup. With secondsToWait above 0 the stop waits (resending the stop
 * signal) until the run has ended, and fails when it has not ended in time.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class StopBackupSystemRequest extends AsyncSupportedRequest {

    private int secondsToWait;
}
