package com.company.product.api.services.backup.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Sets the retention of many recovery points. PROTECT_UNTIL takes either an absolute date
 * (expired) or a relative one (keepCount of keepType units from each point's creation).
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class UpdateSavepointsRetentionRequestDto {

    private List<Long> savepointIds;
    private ApiConstants.SAVEPOINT_PROTECTED_POLICY protectedPolicy;
    private DateTime expired;
    private Integer keepCount;
    private ApiConstants.CUSTOM_KEEP_SAVEPOINT_TYPE keepType;
}
