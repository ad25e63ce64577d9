/*
 * Serves the remote licence collection call on the installation being collected. It collects
 * licence usage for the current tenant identifier, then copies each figure into a
 * TenantLicenseInfo, which it returns in the response.
 */
package com.company.product.services.msptenantdata.tenantlicense.facade;

import com.company.product.api.services.msptenantdata.tenantlicense.TenantLicenseManagement;
import com.company.product.api.services.msptenantdata.tenantlicense.call.CollectTenantLicenseDataResponse;
import com.company.product.api.services.msptenantdata.tenantlicense.call.TenantLicenseInfo;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.msptenantdata.tenantlicense.core.call.TenantLicenseCollectedData;
import com.company.product.services.msptenantdata.tenantlicense.core.operation.CollectTenantLicenseDataService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Answers the MSP console's collection of this installation's licence usage (called over the
 * link to the console).
 */
@Service
@RemotingApiAction(TenantLicenseManagement.class)
public class TenantLicenseFacade implements TenantLicenseManagement {

    @Autowired
    private CollectTenantLicenseDataService collectTenantLicenseDataService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public CollectTenantLicenseDataResponse collectTenantLicenseData() throws Exception {
        // Collects for the tenant of the current context, as given by the multitenancy info
        // service.
        TenantLicenseCollectedData data = collectTenantLicenseDataService.doCollect(MultitenancyInfoService.getTenantIdentifier());
        // Fields are copied one by one, so a figure added to the collected data is only sent once
        // a matching setter call is added here. The Microsoft 365 allocation goes into the setter
        // named for Office 365.
        TenantLicenseInfo info = new TenantLicenseInfo()
                .setUsedWorkloads(data.getUsedWorkloads())
                .setAllocatedWorkloads(data.getAllocatedWorkloads())
                .setUsedMicrosoft365Users(data.getUsedMicrosoft365Users())
                .setAllocatedOffice365Users(data.getAllocatedMicrosoft365Users())
                .setUsedSockets(data.getUsedSockets())
                .setUsedVms(data.getUsedVms())
                .setUsedEC2Instances(data.getUsedEC2Instances())
                .setUsedPhysicalServers(data.getUsedPhysicalServers())
                .setUsedPhysicalWorkstations(data.getUsedPhysicalWorkstations())
                .setUsedOracleDatabases(data.getUsedOracleDatabases())
                .setUsedTotalNasSize(data.getUsedTotalNasSize())
                .setUsedSocketsForRtr(data.getUsedSocketsForRtr())
                .setUsedVmsForRtr(data.getUsedVmsForRtr())
                .setUsedVmsForMonitoring(data.getUsedVmsForMonitoring())
                .setUsedSocketsForMonitoring(data.getUsedSocketsForMonitoring())
                .setAllocated(data.getAllocated())
                .setAllocatedProtectedVms(data.getAllocatedProtectedVms())
                .setAllocatedEc2Instances(data.getAllocatedEc2Instances())
                .setAllocatedPhysicalServers(data.getAllocatedPhysicalServers())
                .setAllocatedPhysicalWorkstations(data.getAllocatedPhysicalWorkstations())
                .setAllocatedOracleDatabases(data.getAllocatedOracleDatabases())
                .setAllocatedMonitoring(data.getAllocatedMonitoring())
                .setAllocatedTotalNasSize(data.getAllocatedTotalNasSize())
                .setAllocatedWorkloadsForRtr(data.getAllocatedWorkloadsForRtr())
                .setAllocatedProtectedVmsForRtr(data.getAllocatedProtectedVmsForRtr())
                .setLicenseType(data.getLicenseType())
                .setLimitMode(data.getLimitMode());
        // Only the licence info is set on the response.
        return new CollectTenantLicenseDataResponse().setTenantLicenseInfo(info);
    }
}
