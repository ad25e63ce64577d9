/*
 * Plugs tenant-figure collection into the generic tenant data collection. For a local tenant it
 * calls CollectTenantStatisticDataService.read directly. For a remote tenant it asks that tenant,
 * through MspPreLoadService, to run the remote method collectTenantStatisticData, then converts
 * the answer the same way. Both paths therefore yield TenantStatisticsCollectedData, and storing
 * it is left to the service's save.
 */
package com.company.product.services.msptenantdata.tenantstatistic.core.operation;

import com.company.product.api.services.msptenantdata.tenantstatistic.TenantStatisticManagement;
import com.company.product.api.services.msptenantdata.tenantstatistic.call.CollectTenantStatisticDataResponse;
import com.company.product.constants.CommonConstants;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.msptenantdata.core.integration.CollectTenantDataOperationIntegration;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectResponse;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveResponse;
import com.company.product.services.msptenantdata.tenantstatistic.core.call.TenantStatisticsCollectedData;
import com.company.product.services.settings.core.SettingsService;

import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Collects a tenant's figures (counts and open alarms per area) for the MSP console.
 */
@Component(CollectTenantStatisticDataOperation.BEAN_NAME)
@Scope("prototype")
public class CollectTenantStatisticDataOperation implements CollectTenantDataOperationIntegration {

    public static final String BEAN_NAME = "CollectTenantStatisticDataOperation";

    /**
     * The same conversion as the local path, so remote and local collections produce data of one
     * shape.
     */
    private static final Function<CollectTenantStatisticDataResponse, TenantStatisticsCollectedData> CONVERTER =
            CollectTenantStatisticDataService::toCollectedData;

    @Autowired
    private CollectTenantStatisticDataService collectTenantStatisticDataService;

    @Autowired
    private MspPreLoadService mspPreLoadService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Override
    public TenantDataCollectResponse collectLocalTenant(TenantDataCollectRequest request) {
        // Any Throwable, errors included, becomes a failed response instead of propagating to the
        // caller.
        try {
            return TenantDataCollectResponse.finish(CollectTenantStatisticDataService.toCollectedData(collectTenantStatisticDataService.read()));
        } catch (Throwable t) {
            return TenantDataCollectResponse.failedWithException(t);
        }
    }

    @Override
    public TenantDataCollectResponse collectRemoteTenant(TenantDataCollectRequest request) {
        try {
            // The API name and method name must match
            // TenantStatisticFacade.collectTenantStatisticData, which answers on the tenant's
            // side.
            TenantStatisticsCollectedData data = mspPreLoadService.getDataFrom(TenantStatisticManagement.class.getSimpleName(),
                    "collectTenantStatisticData",
                    request.getTenantId(),
                    60000 * settingsService.getIntegerValue("services.mt.data.collect.remote.max.wait.time.config",
                            CommonConstants.TENANT_DATA_COLLECT_REMOTE_MAX_WAIT_TIME),
                    CONVERTER);
            return TenantDataCollectResponse.finish(data);
        } catch (Throwable t) {
            return TenantDataCollectResponse.failedWithException(t);
        }
    }

    @Override
    public TenantDataCollectedSaveResponse save(TenantDataCollectedSaveRequest request) {
        // Not wrapped like the collect methods, because save catches its own failures and returns
        // them as a failed response.
        return collectTenantStatisticDataService.save(request);
    }
}
