package com.company.product.api.services.recovery.call;

import lombok.ToString;

/**
 * Recover files and folders of a file share backup (NAS item recovery session).
 */
@ToString(callSuper = true)
public class NasRecoveryRequest extends CommonRecoveryRequest {
}
