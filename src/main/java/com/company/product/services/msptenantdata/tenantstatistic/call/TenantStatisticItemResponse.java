/*
 * Mutable response holder for one item's error, warning and total issue counts, whose chained
 * setters return the object itself.
 */
package com.company.product.services.msptenantdata.tenantstatistic.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
public class TenantStatisticItemResponse {
  private int errorCount;
  private int warningCount;
  private int totalIssues;

}
