/*
 * Lombok-generated mutable data holder whose setters return this for chaining. It identifies a
 * clone from a source savepoint, repository and backup object to a target job, savepoint,
 * repository and backup object.
 */
package com.company.product.services.indexing.core.call;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
@EqualsAndHashCode
@ToString
public class CloneIndexRequest {
    private long targetJobId;
    private String targetJobName;

    private String vmName;
    private DateTime targetSavepointCreated;
    private long targetSavepointId;

    private long sourceSavepointId;
    private String sourceBackupRepositoryUuid;
    private String sourceBackupObjectUuid;
    private String targetBackupRepositoryUuid;
    private String targetBackupObjectUuid;
}
