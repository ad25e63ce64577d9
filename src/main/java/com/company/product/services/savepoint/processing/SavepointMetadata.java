package com.company.product.services.savepoint.processing;

import com.company.product.services.savepoint.core.model.Savepoint;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * What a hypervisor integration reads from a savepoint's metadata: the job and schedule that made
 * it and its retention as recorded in the repository.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class SavepointMetadata {

    private String jobUuid;
    private String jobName;
    private String jobScheduleName;
    private DateTime expired;
    private Boolean useJobRetention;
    private Savepoint.PROTECTED_POLICY protectedPolicy;
}
