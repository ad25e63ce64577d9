package com.company.product.services.hypervisor.core.call;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The outcome of a snapshot action: the id of the snapshot created (or acted on).
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@Accessors(chain = true)
public class DoVmSnapshotActionResponse {

    private String snapshotId;
}
