/*
 * Holds how many full savepoints are corrupted or healthy, plus the latest savepoint of each kind.
 * With chained Lombok accessors, only the two counts get setters that return this, because the
 * savepoint fields are final.
 */
package com.company.product.services.savepoint.core.call;

import com.company.product.services.savepoint.core.model.Savepoint;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Corruption state response
 */
@Data
@Accessors(chain = true)
public class CollectFullSavepointsCorruptionStateResponse {

    private int corrupted;

    private int healthy;

    private final Savepoint lastCorruptedSp;

    private final Savepoint lastUncorruptedSp;

    public CollectFullSavepointsCorruptionStateResponse(int corrupted, int healthy, Savepoint lastCorruptedSp, Savepoint lastUncorruptedSp) {
        this.corrupted = corrupted;
        this.healthy = healthy;
        this.lastCorruptedSp = lastCorruptedSp;
        this.lastUncorruptedSp = lastUncorruptedSp;
    }

}
