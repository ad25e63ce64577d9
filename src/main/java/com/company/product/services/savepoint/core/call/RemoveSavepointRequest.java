/*
 * Request with chained setters that names a target object, the savepoint UUIDs to remove and the
 * removal action.
 */
package com.company.product.services.savepoint.core.call;

import com.company.product.services.backup.object.model.BackupObject;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RemoveSavepointRequest {
    private String targetObjectVid;
    private List<String> savePointUuid;
    private BackupObject.REMOVE_ACTION removeAction;

    /**
     * This is the only constructor, and it sets only removeAction; the target and UUID list stay
     * null until set.
     */
    public RemoveSavepointRequest(BackupObject.REMOVE_ACTION removeAction) {
        this.removeAction = removeAction;
    }
}
