/*
 * Mutable holder that pairs a source and a target index UUID and data folder with a metadata file;
 * Lombok adds chained setters, getters, equality and toString.
 */
package com.company.product.services.indexing.core.call;

import java.io.File;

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
public class FileIndexingArchiveCloneRequest {
    File metadata;

    /**
     * Nothing in this class checks that these folders exist or that they differ.
     */
    File sourceFileIndexingDataFolder;
    File targetFileIndexingDataFolder;

    String sourceIndexUuid;
    String targetIndexUuid;
}
