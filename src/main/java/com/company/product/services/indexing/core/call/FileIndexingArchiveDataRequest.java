/*
 * Mutable request naming an indexing folder, repository, object and index UUIDs and a list of
 * files; Lombok adds private-field accessors, chained setters and value equality.
 */
package com.company.product.services.indexing.core.call;

import java.io.File;
import java.util.List;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
@ToString
@EqualsAndHashCode
@Accessors(chain = true)
public class FileIndexingArchiveDataRequest {
    File fileIndexingFolder;

    String backupRepositoryUuid;
    String backupObjectUuid;
    String indexUuid;

    /**
     * Equality and hashing include this list, so two requests match only when their files are
     * equal in the same order.
     */
    List<File> files;

}
