/*
 * Async-capable request holding one final backup object, which @Data turns into the constructor's
 * sole argument.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;

@Data
public class StopBackupObjectVerificationRequest extends AsyncSupportedRequest {

    private final BackupObject bo;

}
