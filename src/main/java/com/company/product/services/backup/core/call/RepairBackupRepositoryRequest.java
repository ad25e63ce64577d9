/*
 * Immutable request to repair a whole backup repository, with three flags covering metadata
 * overwrite, recovered-object overwrite and deletion of non-recoverable objects. All four values
 * are set by the constructor, and equality covers them while ignoring superclass state.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@EqualsAndHashCode(callSuper = false)
@RequiredArgsConstructor
public class RepairBackupRepositoryRequest extends AsyncSupportedRequest {
    private final @Getter BackupRepository br;
    private final @Getter boolean overwriteRepositoryMetadata;
    private final @Getter boolean overwriteRecoveredBackupObject;
    private final @Getter boolean deleteNonRecoverableObject;

    /**
     * Lists the three flags but leaves out br, so it never touches the repository; for example,
     * flags true, false, true print as overwriteRepositoryMetadata=true,
     * overwriteRecoveredBackupObject=false, deleteNonRecoverableObject=true.
     */
    @Override
    public String toString() {
        return String.format("""
                RepairBackupRepositoryRequest{
                 overwriteRepositoryMetadata=%s,
                 overwriteRecoveredBackupObject=%s,
                 deleteNonRecoverableObject=%s}""", overwriteRepositoryMetadata, overwriteRecoveredBackupObject, deleteNonRecoverableObject);
    }
}
