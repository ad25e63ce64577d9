package com.company.product.api.services.backup.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Changes the retention (policy and, for PROTECT_UNTIL, the date) and description of one recovery
 * point.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class UpdateSavePointRequestDto {

    private Long savePointId;
    private ApiConstants.SAVEPOINT_PROTECTED_POLICY protectedPolicy;
    private DateTime expired;
    private String description;
}
