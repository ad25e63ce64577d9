/*
 * Bundles the statistics gathered for one tenant into one object, with one ItemStatistics per
 * area, a RepositoryStatistics for repositories and an int of running activities. The two
 * constructors fill different subsets of areas. Fields a constructor skips stay null, or 0 for the
 * activity count, until they are set through the chained setters. It implements
 * TenantDataCollectedSingle, so it can be passed wherever that type is expected.
 */
package com.company.product.services.msptenantdata.tenantstatistic.core.call;

import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSingle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
public class TenantStatisticsCollectedData implements TenantDataCollectedSingle {

  /**
   * Primitive, so it reads 0 rather than null when the second constructor is used.
   */
  private int runningActivityCount;

  private ItemStatistics jobStatistics;
  private ItemStatistics otherStatistics;
  private ItemStatistics tenantStatistics;
  private ItemStatistics inventoryStatistics;
  private ItemStatistics transporterStatistics;
  /**
   * Typed as the subclass, so the storage figures are reachable without a cast.
   */
  private RepositoryStatistics repositoryStatistics;
  private ItemStatistics monitoringStatistics;
  private ItemStatistics licensingStatistics;
  private ItemStatistics authStatistics;
  private ItemStatistics autoUpdateStatistics;
  private ItemStatistics multiTenancyStatistics;
  private ItemStatistics externalDatabaseStatistics;

  /**
   * Fills the tenant, inventory, transporter, repository, job and other groups plus the activity
   * count; monitoring, licensing, auth, autoUpdate, multiTenancy and externalDatabase stay null.
   */
  public TenantStatisticsCollectedData(ItemStatistics tenantStatistics,
                                       ItemStatistics inventoryStatistics,
                                       ItemStatistics transporterStatistics,
                                       RepositoryStatistics repositoryStatistics,
                                       ItemStatistics jobStatistics,
                                       ItemStatistics otherStatistics,
                                       int runningActivityCount
  ) {
    this.tenantStatistics = tenantStatistics;
    this.inventoryStatistics = inventoryStatistics;
    this.transporterStatistics = transporterStatistics;
    this.repositoryStatistics = repositoryStatistics;
    this.jobStatistics = jobStatistics;
    this.otherStatistics = otherStatistics;
    this.runningActivityCount = runningActivityCount;
  }

  /**
   * Fills ten groups but leaves tenantStatistics and jobStatistics null and runningActivityCount
   * 0; the two constructors overlap only on inventory, transporter, repository and other.
   */
  public TenantStatisticsCollectedData(ItemStatistics inventoryStatistics, ItemStatistics transporterStatistics,
                                       RepositoryStatistics repositoryStatistics, ItemStatistics monitoringStatistics,
                                       ItemStatistics licensingStatistics, ItemStatistics authStatistics,
                                       ItemStatistics autoUpdateStatistics, ItemStatistics multiTenancyStatistics,
                                       ItemStatistics externalDatabaseStatistics, ItemStatistics otherStatistics) {
    this.inventoryStatistics = inventoryStatistics;
    this.transporterStatistics = transporterStatistics;
    this.repositoryStatistics = repositoryStatistics;
    this.monitoringStatistics = monitoringStatistics;
    this.licensingStatistics = licensingStatistics;
    this.authStatistics = authStatistics;
    this.autoUpdateStatistics = autoUpdateStatistics;
    this.multiTenancyStatistics = multiTenancyStatistics;
    this.externalDatabaseStatistics = externalDatabaseStatistics;
    this.otherStatistics = otherStatistics;
  }

  @Override
  public String toString() {
    // String concatenation writes null for unset groups, and each group's own toString supplies
    // its nested text; for example the repository entry shows storage first, then the counts.
    return "TenantStatisticsCollectedData{" +
        "tenantStatistics=" + tenantStatistics +
        ", inventoryStatistics=" + inventoryStatistics +
        ", transporterStatistics=" + transporterStatistics +
        ", repositoryStatistics=" + repositoryStatistics +
        ", monitoringStatistics=" + monitoringStatistics +
        ", licensingStatistics=" + licensingStatistics +
        ", authStatistics=" + authStatistics +
        ", autoUpdateStatistics=" + autoUpdateStatistics +
        '}';
  }
}
