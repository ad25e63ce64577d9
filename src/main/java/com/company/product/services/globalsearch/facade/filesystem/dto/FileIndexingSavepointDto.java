/*
 * Lombok data holder with chained setters for one file-indexing savepoint record.
 */
package com.company.product.services.globalsearch.facade.filesystem.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class FileIndexingSavepointDto {

    /**
     * The generated equals and hashCode use only this id, the index UUID and the repository and
     * object UUIDs; the created time and the numeric repository, object and savepoint ids are
     * excluded.
     */
    private long fileIndexingSavepointId;
    @EqualsAndHashCode.Exclude
    private long fileIndexingSavepointCreated;
    private String indexUuid;
    @EqualsAndHashCode.Exclude
    private long backupObjectId;
    @EqualsAndHashCode.Exclude
    private long backupRepositoryId;
    private String backupRepositoryUuid;
    private String backupObjectUuid;
    @EqualsAndHashCode.Exclude
    private long savepointId;

}
