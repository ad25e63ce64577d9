/*
 * Plugs event collection into the tenant data collection framework through three steps. For a
 * local tenant, it looks up the console's latest stored update time and reads newer events in
 * batches of the configured limit. For a remote tenant, it asks that installation's
 * TenantEventManagement endpoint for the same thing and converts the reply. save stores a
 * collected batch through the same service. Both collect methods turn any failure into a failed
 * response instead of throwing.
 */
package com.company.product.services.msptenantdata.tenantevent.core.operation;

import com.company.product.api.services.msptenantdata.tenantevent.TenantEventManagement;
import com.company.product.api.services.msptenantdata.tenantevent.call.CollectTenantEventDataResponse;
import com.company.product.constants.CommonConstants;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.msptenantdata.core.integration.CollectTenantDataOperationIntegration;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectResponse;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveResponse;
import com.company.product.services.msptenantdata.tenantevent.core.call.TenantEventsCollectedData;
import com.company.product.services.settings.core.SettingsService;

import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Collects a tenant's events for the MSP console, in batches, from the time of the console's
 * latest stored event of the tenant.
 */
@Component(CollectTenantEventDataOperation.BEAN_NAME)
@Scope("prototype")
public class CollectTenantEventDataOperation implements CollectTenantDataOperationIntegration {

    /**
     * Doubles as the Spring bean name. Prototype scope gives each lookup its own instance.
     */
    public static final String BEAN_NAME = "CollectTenantEventDataOperation";

    /**
     * Builds the collected data from the remote reply. The limit comes from the reply, which
     * echoes the batch size actually used.
     */
    private static final Function<CollectTenantEventDataResponse, TenantEventsCollectedData> CONVERTER =
            response -> new TenantEventsCollectedData(response.getEvents(), response.getLimit());

    @Autowired
    private CollectTenantEventDataService collectTenantEventDataService;

    @Autowired
    private MspPreLoadService mspPreLoadService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Override
    public TenantDataCollectResponse collectLocalTenant(TenantDataCollectRequest request) {
        // Any Throwable, errors included, is reported through the response rather than thrown.
        try {
            // The console's store is read from the master context, the events from the tenant's.
            Long after = latestStored(request);
            // The limit is read once and passed both to read and to the collected data, so the
            // batch and its reported limit agree.
            int limit = collectTenantEventDataService.getLimit();
            return TenantDataCollectResponse.finish(new TenantEventsCollectedData(collectTenantEventDataService.read(after, limit), limit));
        } catch (Throwable t) {
            return TenantDataCollectResponse.failedWithException(t);
        }
    }

    @Override
    public TenantDataCollectResponse collectRemoteTenant(TenantDataCollectRequest request) {
        try {
            // Calls the remote collectTenantEventData method by name. The wait is the configured
            // value times 60000; for example, a setting of 5 gives 300000. The arguments after the
            // converter are the console's latest stored update time and the batch limit.
            TenantEventsCollectedData data = mspPreLoadService.getDataFrom(TenantEventManagement.class.getSimpleName(),
                    "collectTenantEventData",
                    request.getTenantId(),
                    60000 * settingsService.getIntegerValue("services.mt.data.collect.remote.max.wait.time.config",
                            CommonConstants.TENANT_DATA_COLLECT_REMOTE_MAX_WAIT_TIME),
                    CONVERTER,
                    collectTenantEventDataService.getLatestUpdated(request.getTenantId()),
                    collectTenantEventDataService.getLimit());
            return TenantDataCollectResponse.finish(data);
        } catch (Throwable t) {
            return TenantDataCollectResponse.failedWithException(t);
        }
    }

    @Override
    public TenantDataCollectedSaveResponse save(TenantDataCollectedSaveRequest request) {
        return collectTenantEventDataService.save(request);
    }

    private Long latestStored(TenantDataCollectRequest request) throws Exception {
        // Runs the lookup as the master system and returns its result. Any exception propagates to
        // the caller's catch block.
        return new com.company.product.services.authentication.runas.closures.RunAsClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                return (T) collectTenantEventDataService.getLatestUpdated(request.getTenantId());
            }
        }.runAsMasterSystem();
    }
}
