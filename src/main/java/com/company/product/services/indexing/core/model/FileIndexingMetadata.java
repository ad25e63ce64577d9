/*
 * Mutable holder for a savepoint uuid, job id and name, VM name and version, with chainable
 * setters.
 */
package com.company.product.services.indexing.core.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class FileIndexingMetadata {
    private String savepointUuid;
    private long jobId;
    private String jobName;
    private String vmName;
    private String version;
}
