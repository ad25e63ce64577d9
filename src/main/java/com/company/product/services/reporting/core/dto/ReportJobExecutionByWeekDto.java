/*
 * Represents one week of a calendar view: a column label, the day labels, and a map from a string
 * key to each item's line of states.
 */
package com.company.product.services.reporting.core.dto;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
public class ReportJobExecutionByWeekDto {

  private String itemColumnName;
  private List<String> daysInWeek;
  private Map<String, ReportJobExecutionItemLineDto> sourceVidItemLineMap;

}
