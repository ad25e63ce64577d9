package com.company.product.services.licensing.allocation.integration;

import com.company.product.services.licensing.allocation.call.AddJobStateRequest;
import com.company.product.services.licensing.allocation.call.AddMonitoringStateRequest;

/**
 * Records with the licensed units management which units a job (or a monitored tenant) uses, in
 * the unit kinds of one hypervisor type. LicensedUnitsManagementService calls it while holding
 * its lock.
 */
public interface ResourceUsageInfoManagementIntegration {

    void addJobResourceUsage(AddJobStateRequest request);

    void addMonitoringResourceUsage(AddMonitoringStateRequest request);
}
