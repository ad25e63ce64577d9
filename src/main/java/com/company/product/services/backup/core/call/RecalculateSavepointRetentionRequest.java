/*
 * Mutable request naming backup objects by VID and savepoints by id, plus a flag for recomputing
 * explicit retention; Lombok chained setters return this.
 */
package com.company.product.services.backup.core.call;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@Accessors(chain = true)
public class RecalculateSavepointRetentionRequest {

    private List<String> backupObjectVids;
    private List<Long> savepointIds;
    private boolean recomputeExplicitRetention;
}
