/*
 * Request to remove savepoints from one backup object: the remove action is fixed at construction,
 * while the object and savepoint list arrive later through chained setters. isValid reports
 * whether both have been supplied.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;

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
public class RemoveSavepointsRequest extends AsyncSupportedRequest {
    private BackupObject bo;
    private List<Savepoint> spList;
    private final BackupObject.REMOVE_ACTION removeAction;

    /**
     * True only when bo is set and spList is non-null and non-empty; for example, a set bo with an
     * empty list still gives false.
     */
    public boolean isValid() {
        return spList != null && !spList.isEmpty() && bo != null;
    }
}
