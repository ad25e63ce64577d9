/*
 * Holds four nullable counts for one group of items, set through the constructor or through
 * chained setters, and renders them as brace-wrapped text.
 */
package com.company.product.services.msptenantdata.tenantstatistic.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
public class ItemStatistics {

  protected Integer count;
  protected Integer errorCount;
  protected Integer warningCount;
  protected Integer totalIssues;

  /**
   * This is the only constructor, so every instance, subclasses included, must pass all four
   * values up front; null is accepted for any of them.
   */
  public ItemStatistics(Integer count, Integer errorCount, Integer warningCount, Integer totalIssues) {
    this.count = count;
    this.errorCount = errorCount;
    this.warningCount = warningCount;
    this.totalIssues = totalIssues;
  }

  @Override
  public String toString() {
    return "{" +
        "count=" + count +
        ", errorCount=" + errorCount +
        ", warningCount=" + warningCount +
        ", totalIssues=" + totalIssues +
        '}';
  }
}
