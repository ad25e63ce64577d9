/*
 * Holds a target lookup result: a backup object, custom state bytes and a custom target backup
 * uuid, with chainable Lombok accessors.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.call;

import com.company.product.services.backup.object.model.BackupObject;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
public class GetTargetInfoResponse {

    private BackupObject target;

    private byte[] customState;

    private String customTargetBackupUuid;

}
