package com.company.product.services.reporting.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Counts start at 0 until set; nothing here keeps successCount at or below runCount.
 */
@Accessors(chain = true)
@Setter
public class ReportVmStatsInfoDto {

  @Getter
  private String name;

  /**
   * Number of run drills.
   */
  @Getter
  private int runCount;

  /**
   * Number of success drills.
   */
  @Getter
  private int successCount;

  /**
   * Date of last recover point.
   */
  @Getter
  private String lastRecoverPoint;

}
