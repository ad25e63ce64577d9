package com.company.product.services.job.management.core.call;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

/**
 * A merge of two jobs of one type: the objects of the source job join the target job. When
 * applyToTargetJob is set the target job stays and the source job is removed, otherwise the
 * target's objects join the source job and the target is removed. fromSlot marks a merge that was
 * parked while one of the jobs ran and is applied after that run.
 */
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
@Accessors(chain = true)
public class MergeJobRequest {

    Long sourceJobId;
    Long targetJobId;
    boolean applyToTargetJob = true;
    boolean fromSlot;
}
