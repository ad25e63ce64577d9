package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsResponse;
import com.company.product.services.backup.core.exception.BackupServiceException;

import org.springframework.stereotype.Component;

/**
 * Removes savepoints of one backup object (destroys their data in the repository, then deletes
 * them from the database). A bulk removal runs the same steps per backup object but reports one
 * summary event instead of one per object.
 */
@Component
public class RemoveBackupObjectSavepointOperation extends AbstractRemoveBackupObjectSavepointOperation {

    public RemoveSavepointsResponse run(RemoveSavepointsRequest request) throws BackupServiceException {
        return runInternal(request, false);
    }

    public RemoveSavepointsResponse runBulk(RemoveSavepointsRequest request) throws BackupServiceException {
        return runInternal(request, true);
    }
}
