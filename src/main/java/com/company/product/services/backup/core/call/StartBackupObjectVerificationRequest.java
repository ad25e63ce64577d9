/*
 * Async-capable request holding one backup object; its setters return the request, so calls chain.
 * The resume request reuses it unchanged.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class StartBackupObjectVerificationRequest extends AsyncSupportedRequest {

    private BackupObject bo;

}
