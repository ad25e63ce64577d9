/*
 * Immutable request carrying the backup objects to remove together. The list is set only by the
 * constructor and read through a getter, and equality ignores superclass state.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.request.AsyncSupportedRequest;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode(callSuper = false)
@RequiredArgsConstructor
public class RemoveBulkBackupObjectsRequest extends AsyncSupportedRequest {
    private final List<BackupObject> backupObjects;
}
