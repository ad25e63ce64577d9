package com.company.product.api.services.globalsearch.dto.repository;


import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The details of a found backup repository.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class BackupRepositoryDetailResponse {

    private BackupRepositoryInfoDto backupRepositoryInfo;
}
