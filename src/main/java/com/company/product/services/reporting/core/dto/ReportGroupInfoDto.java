/*
 * Aggregates the data for one report group: identity and last run status, header, job and storage
 * details, events, VM statistics and an optional calendar view.
 */
package com.company.product.services.reporting.core.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@NoArgsConstructor
@Getter
@Setter
@Accessors(chain = true)
@Data
public class ReportGroupInfoDto {

  private long id;
  private DateTime createDate;
  private String lastRunStatus;
  private Integer jobCount;

  private HeaderInfoDto headerInfo;
  private String processedVms;
  private String processedVmTemplates;

  private String jobObjectType;
  private Map<Object, Object> mainProps;
  /**
   * Lists of job info keyed by a Long, kept apart from the flat jobGeneralProps list.
   */
  private Map<Long, List<ReportJobInfoDto>> jobProps;
  private List<ReportJobGeneralInfoDto> jobGeneralProps;
  private List<ReportStorageInfoDto> storages;
  /**
   * A separate flag with no link to calendarView in this class, so the two can disagree.
   */
  private boolean showCalendarView;
  private ReportCalendarViewDto calendarView;
  private List<EventDto> events;
  private List<ReportVmStatsInfoDto> vmStats;
  private List<ReportVmStatsInfoDto> vmTemplateStats;

}
