package com.company.product.services.reporting.core.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * This class provides detailed information about recovered VMs.
 */
@Accessors(chain = true)
@Setter
public class ReportSiteRecoveryActionInfo {

  /**
   * Name of the action.
   */
  @Getter
  private String name;

  /**
   * Execution state of the action.
   */
  @Getter
  private String state;

  /**
   * Start date of the action execution.
   */
  @Getter
  private String started;

  /**
   * Finish date of the action execution.
   */
  @Getter
  private String finished;

  /**
   * Duration of the action execution.
   */
  @Getter
  private String duration;
  /**
   * Information about recovered VMs.
   */
  @Getter
  private List<ReportSiteRecoveryActionItemInfo> items;

}
