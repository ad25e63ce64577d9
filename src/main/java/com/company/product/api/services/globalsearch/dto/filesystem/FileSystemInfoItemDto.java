package com.company.product.api.services.globalsearch.dto.filesystem;

import java.util.Comparator;
import java.util.Objects;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A file (or folder) found in the file index of recovery points; found files are kept ordered by
 * path, name and id.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class FileSystemInfoItemDto implements Comparable<FileSystemInfoItemDto> {

    private static final Comparator<FileSystemInfoItemDto> ORDER = Comparator
            .comparing(FileSystemInfoItemDto::getPath, Comparator.nullsFirst(String::compareTo))
            .thenComparing(FileSystemInfoItemDto::getName, Comparator.nullsFirst(String::compareTo))
            .thenComparing(FileSystemInfoItemDto::getId, Comparator.nullsFirst(Long::compareTo));

    /**
     * The id of the indexed recovery point entry (the key of its details).
     */
    private Long id;
    private String name;
    private String path;
    private boolean directory;
    private Long size;
    private Long modified;
    private Long savepointId;
    private String savepointName;
    private String hvType;

    @Override
    public int compareTo(FileSystemInfoItemDto other) {
        return ORDER.compare(this, other);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof FileSystemInfoItemDto other && Objects.equals(id, other.id)
                && Objects.equals(path, other.path) && Objects.equals(name, other.name));
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, path, name);
    }
}
