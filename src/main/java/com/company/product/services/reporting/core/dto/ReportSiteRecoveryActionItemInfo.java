package com.company.product.services.reporting.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * This class provides information about VM recovery.
 */
@Accessors(chain = true)
@Setter
public class ReportSiteRecoveryActionItemInfo {

  /**
   * Name of the VM.
   */
  @Getter
  private String name;

  /**
   * Item state.
   */
  @Getter
  private String state;

  /**
   * Start date of the recovery step.
   */
  @Getter
  private String started;

  /**
   * Finish date of the recovery step.
   */
  @Getter
  private String finished;

  /**
   * Duration of the recovery step.
   */
  @Getter
  private String duration;

}
