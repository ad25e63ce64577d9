/*
 * Holds one site recovery action as a job summary lists it: its identity, type, position, name,
 * enabled state and object count.
 */
package com.company.product.api.services.job.summary.dto;

import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * An action of a site recovery job in its summary.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class SiteRecoveryActionInfoDto {

    private Long id;
    /**
     * Same enum type as the editor's SiteRecoveryActionDto, so a type is copied across as is.
     */
    private SiteRecoveryActionDto.TYPE type;
    private Integer position;
    private String name;
    private Boolean enabled;
    private int objectCount;
}
