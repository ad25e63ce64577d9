/*
 * Immutable request to repair one backup object against a repository, with a flag for deleting
 * objects that cannot be recovered. All three values come from the constructor, and equality
 * covers them while ignoring superclass state.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

@EqualsAndHashCode(callSuper = false)
@RequiredArgsConstructor
public class RepairBackupObjectRequest extends AsyncSupportedRequest {
    private final @Getter BackupObject bo;
    private final @Getter BackupRepository br;
    private final @Getter boolean deleteNonRecoverableObject;

    /**
     * Prints the repository name and delete flag but not bo. The two overwrite entries are fixed
     * text, false and true, since this class has no such fields. A null br makes this throw
     * NullPointerException.
     */
    @Override
    public String toString() {
        return String.format("""
                RepairBackupObjectRequest{
                 br=%s
                 overwriteRepositoryMetadata=false,
                 overwriteRecoveredBackupObject=true,
                 deleteNonRecoverableObject=%s}""", br.getName(), deleteNonRecoverableObject);
    }
}
