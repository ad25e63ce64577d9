package com.company.product.api.hypervisors.nas.globalsearch.dto.item.vm;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * What the global search shows of a found file share.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class FileShareInfoDto {
    private String name;
    private String path;
    /** CIFS or NFS. */
    private String connectionType;
}
