/*
 * Reports a tenant's license usage and allocation through the generic tenant-data collection
 * contract. For a local tenant it delegates to CollectTenantLicenseDataService. For a remote
 * tenant it asks MspPreLoadService to run "collectTenantLicenseData" on TenantLicenseManagement,
 * waits up to a configured time, and maps the reply into TenantLicenseCollectedData with the
 * static converter. Both collect paths turn any Throwable into a failed response instead of
 * throwing, while save passes the request straight to SaveCollectedTenantLicenseService. The bean
 * is prototype-scoped, so each lookup yields a fresh instance whose only state is its injected
 * services.
 */
package com.company.product.services.msptenantdata.tenantlicense.core.operation;

import com.company.product.api.services.msptenantdata.tenantlicense.TenantLicenseManagement;
import com.company.product.api.services.msptenantdata.tenantlicense.call.CollectTenantLicenseDataResponse;
import com.company.product.api.services.msptenantdata.tenantlicense.call.TenantLicenseInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.msptenantdata.core.integration.CollectTenantDataOperationIntegration;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectResponse;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveResponse;
import com.company.product.services.msptenantdata.tenantlicense.core.call.TenantLicenseCollectedData;
import com.company.product.services.settings.core.SettingsService;

import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Registered under BEAN_NAME, so code that looks the operation up by name must use that constant;
 * prototype scope creates a new instance per lookup.
 */
@Component(CollectTenantLicenseDataOperation.BEAN_NAME)
@Scope("prototype")
public class CollectTenantLicenseDataOperation implements CollectTenantDataOperationIntegration {
    public static final String BEAN_NAME = "CollectTenantLicenseDataOperation";

    @Autowired private CollectTenantLicenseDataService collectTenantLicenseDataService;
    @Autowired private SaveCollectedTenantLicenseService saveCollectedTenantLicenseService;
    @Autowired private MspPreLoadService mspPreLoadService;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Dependencies arrive by field injection after construction, so every injected field is still
     * null inside this constructor.
     */
    public CollectTenantLicenseDataOperation() {
    }

    @Override
    public TenantDataCollectResponse collectLocalTenant(TenantDataCollectRequest rq) {
        // Catching Throwable covers Errors as well as exceptions, so callers always get a response
        // object, with the cause carried inside it on failure.
        try {
            return collectTenantLicenseDataService.collect(rq.getTenantId());
        } catch (Throwable t) {
            return TenantDataCollectResponse.failedWithException(t);
        }
    }

    @Override
    public TenantDataCollectResponse collectRemoteTenant(TenantDataCollectRequest rq) {
        // The wait setting is in minutes and is turned into milliseconds here; if the key is
        // unset, the CommonConstants default is used, e.g. a value of 5 gives 60000 * 5 = 300000
        // ms.
        try {

            // Wait time setting is in minutes
            TenantLicenseCollectedData data = mspPreLoadService.getDataFrom(
                    TenantLicenseManagement.class.getSimpleName(),
                    "collectTenantLicenseData",
                    rq.getTenantId(),
                    60000 * settingsService.getIntegerValue(
                            "services.mt.data.collect.remote.max.wait.time.config",
                            CommonConstants.TENANT_DATA_COLLECT_REMOTE_MAX_WAIT_TIME),
                    converter);

            // Any failure in the remote call or in the conversion jumps to the catch below, so
            // finish is reached only with mapped data.
            return TenantDataCollectResponse.finish(data);
        } catch (Throwable t) {
            return TenantDataCollectResponse.failedWithException(t);
        }
    }

    /**
     * Unlike the two collect methods, nothing is caught here, so an exception from the save
     * service reaches the caller.
     */
    @Override
    public TenantDataCollectedSaveResponse save(TenantDataCollectedSaveRequest rq) {
        return saveCollectedTenantLicenseService.save(rq);
    }

    /**
     * Stateless and static, so one instance is shared by every bean instance; it turns the remote
     * reply into the same data type the local path builds.
     */
    private static final Function<CollectTenantLicenseDataResponse, TenantLicenseCollectedData> converter =
            new Function<CollectTenantLicenseDataResponse, TenantLicenseCollectedData>() {
                @Override
                public TenantLicenseCollectedData apply(CollectTenantLicenseDataResponse response) {
                    // The reply's TenantLicenseInfo is dereferenced without a check, so a reply
                    // without it throws NullPointerException during mapping.
                    return convertToTenantLicensesCollectedData(response.getTenantLicenseInfo());
                }

                // Copies each field across one to one, except that the remote allocated Office 365
                // user count is stored as the allocated Microsoft 365 user count.
                private TenantLicenseCollectedData convertToTenantLicensesCollectedData(TenantLicenseInfo data) {
                    return new TenantLicenseCollectedData()
                            .setUsedWorkloads(data.getUsedWorkloads())
                            .setUsedMicrosoft365Users(data.getUsedMicrosoft365Users())
                            .setUsedSockets(data.getUsedSockets())
                            .setUsedVms(data.getUsedVms())
                            .setUsedEC2Instances(data.getUsedEC2Instances())
                            .setUsedPhysicalServers(data.getUsedPhysicalServers())
                            .setUsedPhysicalWorkstations(data.getUsedPhysicalWorkstations())
                            .setUsedOracleDatabases(data.getUsedOracleDatabases())
                            .setUsedTotalNasSize(data.getUsedTotalNasSize())
                            .setUsedVmsForRtr(data.getUsedVmsForRtr())
                            .setUsedSocketsForRtr(data.getUsedSocketsForRtr())
                            .setUsedVmsForMonitoring(data.getUsedVmsForMonitoring())
                            .setUsedSocketsForMonitoring(data.getUsedSocketsForMonitoring())
                            .setAllocatedWorkloads(data.getAllocatedWorkloads())
                            .setAllocatedMicrosoft365Users(data.getAllocatedOffice365Users())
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
                            .setLimitMode(data.getLimitMode())
                            .setLicenseType(data.getLicenseType())
                    ;
                }
            };
}
