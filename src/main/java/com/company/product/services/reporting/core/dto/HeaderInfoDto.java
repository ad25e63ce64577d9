/*
 * Carries report header values (logo, report name, icon position, timestamp and two text lines),
 * filled through chained Lombok setters on a no-argument instance.
 */
package com.company.product.services.reporting.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
public class HeaderInfoDto {

  private String logo;
  private String reportName;
  private Integer iconPos;
  private String timestamp;
  private String line1;
  private String line2;

}
