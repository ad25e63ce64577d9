package com.company.product.services.selfbackup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Starts a self-backup to the given repositories, encrypted with the stored password of
 * passwordId (null: not encrypted).
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class StartBackupSystemRequest extends AsyncSupportedRequest {

    private final List<BackupRepository> targets;
    private final Long passwordId;

    public StartBackupSystemRequest(List<BackupRepository> targets, Long passwordId) {
        this.targets = targets;
        this.passwordId = passwordId;
    }
}
