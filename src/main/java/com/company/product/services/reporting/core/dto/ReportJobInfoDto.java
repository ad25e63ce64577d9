/*
 * Carries the data for one job's report: identifiers, a header, generic property maps, per-VM and
 * per-template details, site recovery actions, storages and events. Lombok generates the getters
 * and setters, and the setters are chained, so each returns the instance.
 */
package com.company.product.services.reporting.core.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ReportJobInfoDto {
    private long id;
    private String uuid;
    private String jobName;
    private HeaderInfoDto headerInfo;
    private Map<Object, Object> mainProps;
    private List<ReportVmInfoDto> vmProps;
    private List<ReportVmInfoDto> vmTemplateProps;
    private List<ReportSiteRecoveryActionInfo> actionProps;
    private String processedVms;
    private String processedVmTemplates;
    private List<ReportStorageInfoDto> storages;
    private List<EventDto> events;
    private ApiConstants.JOB_TYPE jobType;
    private Map<Object, Object> vmInfoProps;
    private Map<Object, Object> vmTemplateInfoProps;
}
