/*
 * Immutable request pairing each backup object with the savepoints to remove from it, plus a flag
 * to skip dependency checks. Both values are fixed by the constructor and read through getters,
 * since there are no setters.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@Getter
@ToString
@RequiredArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class RemoveBulkBackupObjectSavepointsRequest extends AsyncSupportedRequest {
    /**
     * Keyed by BackupObject, so lookups rely on that type's equals and hashCode.
     */
    private final Map<BackupObject, List<Savepoint>> boSavepointsMap;
    private final boolean skipDependencyChecks;
}
