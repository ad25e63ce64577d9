package com.company.product.api.services.recovery.call;

import lombok.ToString;

/**
 * Recover files and folders of a file-level backup (of a physical machine's files).
 */
@ToString(callSuper = true)
public class FileLevelRecoveryRequest extends CommonRecoveryRequest {
}
