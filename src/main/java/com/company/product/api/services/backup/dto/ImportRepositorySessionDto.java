package com.company.product.api.services.backup.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A started repository import: the session to poll and the repository being imported.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ImportRepositorySessionDto {

    private String sessionUuid;
    private Long repositoryId;
}
