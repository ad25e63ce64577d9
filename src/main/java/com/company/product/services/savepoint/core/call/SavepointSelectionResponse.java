/*
 * Chainable result of selecting a savepoint, holding the chosen savepoint and flags saying whether
 * the latest savepoint is used and whether that was forced.
 */
package com.company.product.services.savepoint.core.call;

import com.company.product.services.savepoint.core.model.Savepoint;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class SavepointSelectionResponse {

    private Savepoint savepoint;
    private boolean useLatestSavepoint;
    private boolean latestSavepointForced;

    public SavepointSelectionResponse(Savepoint savepoint, boolean useLatestSavepoint, boolean latestSavepointForced) {
        this.savepoint = savepoint;
        this.useLatestSavepoint = useLatestSavepoint;
        this.latestSavepointForced = latestSavepointForced;
    }

    /**
     * Looks only at the savepoint reference and ignores both flags, so a result built with a null
     * savepoint reports false.
     */
    public boolean hasSavepoint() {
        return savepoint != null;
    }
}
