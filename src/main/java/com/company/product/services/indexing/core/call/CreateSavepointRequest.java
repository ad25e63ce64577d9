/*
 * Mutable request carrying job, index, backup and savepoint details plus disk volume info. Lombok
 * makes the fields private and adds getters, setters that return the instance for chaining, and
 * equals, hashCode and toString over every field.
 */
package com.company.product.services.indexing.core.call;

import com.company.product.services.indexing.core.dto.FileIndexingDiskVolumeInfoDto;

import java.util.List;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.joda.time.DateTime;

@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
@ToString
@EqualsAndHashCode
@Accessors(chain = true)
public class CreateSavepointRequest {
    /**
     * The primitive fields (this one, savepointId and fileIndexingDataSize) read as 0 when never
     * set, while unset reference fields stay null.
     */
    long jobId;
    String jobName;

    String indexUuid;
    //Backup Object UUID
    String backupObjectUuid;
    //Backup Repository UUID
    String backupRepositoryUuid;
    long savepointId;
    //savepoint created
    DateTime savepointCreated;
    long fileIndexingDataSize;
    //diskMetaInfo
    List<FileIndexingDiskVolumeInfoDto> fileIndexingDiskVolumeInfoDtos;
}
