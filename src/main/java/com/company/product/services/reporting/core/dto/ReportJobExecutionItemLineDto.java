/*
 * Represents one item row of a weekly calendar: the item name and its list of state strings.
 */
package com.company.product.services.reporting.core.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
public class ReportJobExecutionItemLineDto {

  private String itemName;
  private List<String> states;
}
