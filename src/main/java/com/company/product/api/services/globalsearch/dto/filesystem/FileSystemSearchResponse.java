package com.company.product.api.services.globalsearch.dto.filesystem;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A search of the file index as the console sees it: its progress (disk volumes read of the total) and the files and
 * folders found so far.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class FileSystemSearchResponse {

    private int total;
    private int processed;
    private boolean finished;
    private List<FileSystemInfoItemDto> list;
}
