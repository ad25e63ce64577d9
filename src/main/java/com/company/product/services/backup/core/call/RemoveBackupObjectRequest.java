/*
 * Request to remove one backup object, built with its required remove action; the object and flags
 * are then set through chained setters. Equality and hashing cover only these fields, not
 * superclass state.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.request.VolatileObjectAwareRequest;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = false)
@RequiredArgsConstructor
@Accessors(chain = true)
public class RemoveBackupObjectRequest extends VolatileObjectAwareRequest {
    private BackupObject bo;
    /**
     * With only the constructor, destroy is true and the other two flags are false.
     */
    private boolean destroy = true;
    /**
     * Lombok drops the is prefix for a primitive boolean, so the accessors are isBulkRemoval() and
     * setBulkRemoval(boolean).
     */
    private boolean isBulkRemoval = false;
    private boolean ignoreStateChecks = false;
    private final BackupObject.REMOVE_ACTION removeAction;
}
