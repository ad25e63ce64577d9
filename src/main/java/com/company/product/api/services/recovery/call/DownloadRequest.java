package com.company.product.api.services.recovery.call;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Download of recovered items of an open session to the browser: the item paths, the name of the
 * file to build and the client's offset to UTC (used to stamp the file name).
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@Accessors(chain = true)
public class DownloadRequest {

    private String sessionUuid;
    private List<String> paths = new ArrayList<>();
    private String fileName;
    private Integer clientTimeOffsetToUtc;
}
