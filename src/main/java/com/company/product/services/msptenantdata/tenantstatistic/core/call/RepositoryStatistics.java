/*
 * Extends the four inherited counts with four storage totals and a local cloud repository count.
 * The storage values are BigInteger, so they have no fixed upper bound, while the repository count
 * is a plain int. Both constructors pass the counts up to the parent.
 */
package com.company.product.services.msptenantdata.tenantstatistic.core.call;

import java.math.BigInteger;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
public class RepositoryStatistics extends ItemStatistics {
  private BigInteger totalStorage;
  private BigInteger usedStorage;
  private BigInteger allocatedTotalStorage;
  private BigInteger allocatedUsedStorage;
  private int localCloudRepositoryCount;

  /**
   * Counts-only form: the four storage fields stay null and localCloudRepositoryCount stays 0, so
   * readers of storage values must expect null here.
   */
  public RepositoryStatistics(Integer count, Integer errorCount, Integer warningCount, Integer totalIssues) {
    super(count, errorCount, warningCount, totalIssues);
  }

  /**
   * Full form: sets all four counts through the parent, then every storage field and the local
   * cloud repository count.
   */
  public RepositoryStatistics(Integer count, Integer errorCount, Integer warningCount, Integer totalIssues, BigInteger totalStorage, BigInteger usedStorage, BigInteger allocatedTotalStorage, BigInteger allocatedUsedStorage, int localCloudRepositoryCount) {
    super(count, errorCount, warningCount, totalIssues);
    this.totalStorage = totalStorage;
    this.usedStorage = usedStorage;
    this.allocatedTotalStorage = allocatedTotalStorage;
    this.allocatedUsedStorage = allocatedUsedStorage;
    this.localCloudRepositoryCount = localCloudRepositoryCount;
  }

  @Override
  public String toString() {
    // Prints the storage fields and the four counts, then appends the inherited text, so the
    // counts appear twice; for example count=3 shows in both brace blocks.
    return "RepositoryStatistics{" +
        "totalStorage=" + totalStorage +
        ", usedStorage=" + usedStorage +
        ", allocatedTotalStorage=" + allocatedTotalStorage +
        ", allocatedUsedStorage=" + allocatedUsedStorage +
        ", count=" + count +
        ", errorCount=" + errorCount +
        ", warningCount=" + warningCount +
        ", totalIssues=" + totalIssues +
        "} " + super.toString();
  }
}
