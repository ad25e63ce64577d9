package com.company.product.services.reporting.core.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * One job's line in a group (overview) report: its name and type and its general properties
 * (label key to rendered value, in display order).
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ReportJobGeneralInfoDto {

    private long id;
    private String jobName;
    private ApiConstants.JOB_TYPE jobType;
    private Map<Object, Object> mainProps;
}
