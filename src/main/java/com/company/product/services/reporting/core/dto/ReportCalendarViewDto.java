/*
 * Groups a titled calendar view as a list of per-week job execution blocks, each a
 * ReportJobExecutionByWeekDto.
 */
package com.company.product.services.reporting.core.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
public class ReportCalendarViewDto {

  private String title;
  private List<ReportJobExecutionByWeekDto> jobExecutionByWeeks;

}
