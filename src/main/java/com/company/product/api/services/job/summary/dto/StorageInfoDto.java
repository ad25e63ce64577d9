package com.company.product.api.services.job.summary.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A storage a job uses (repository, datastore, tape device...): identity, state, location and
 * space in bytes.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class StorageInfoDto {

    private String vid;
    private String name;
    private ApiConstants.STATE state;
    private String location;
    private Long size;
    private Long free;
}
