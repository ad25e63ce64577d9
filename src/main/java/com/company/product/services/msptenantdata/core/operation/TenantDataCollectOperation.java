/*
 * run looks up the tenant, marks its collection started in TenantStatisticService, passes each
 * CollectTenantDataOperationIntegration bean in turn to collect, and marks the collection finished
 * as SUCCEED, FAILED or STOPPED. collect repeats a collect-then-save round for one collector,
 * passing a round counter to both the request and the save. It stops after one round for
 * single-shot data, or once a batched collector returns a partial batch, reaches its total limit,
 * or the operation is stopped. A failing collector only marks the run as failed while the others
 * still run, whereas an exception ends the whole run as FAILED.
 */
package com.company.product.services.msptenantdata.core.operation;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.msptenantdata.core.integration.CollectTenantDataOperationIntegration;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectResponse;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedMultiple;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveRequest;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSaveResponse;
import com.company.product.services.msptenantdata.core.operation.call.TenantDataCollectOperationRequest;
import com.company.product.services.msptenantdata.core.operation.call.TenantDataCollectOperationResponse;
import com.company.product.services.msptenantdata.core.operation.dto.TenantDataCollectInfo;
import com.company.product.services.msptenantdata.tenantstatistic.core.TenantStatisticService;
import com.company.product.services.msptenantdata.tenantstatistic.core.model.TenantStatistics;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Collects one tenant's data with every collector (agenda, licence usage...): a local tenant is
 * read as its system user, a remote one over its connection. A batched collector is called again
 * while its batches come back full, up to its total limit. What was read is stored on the MSP
 * console, and the tenant's collection state records the outcome.
 */
@Component(TenantDataCollectOperation.BEAN_NAME)
@Scope("prototype")
public class TenantDataCollectOperation {

    /**
     * The name under which this prototype-scoped bean is registered; each lookup by this name
     * creates a fresh instance.
     */
    public static final String BEAN_NAME = "TenantDataCollectOperation";

    @Autowired
    @Qualifier("AlerterMtDataCollect")
    private Alerter alerter;

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private TenantStatisticService tenantStatisticService;

    @Autowired
    private TenantService tenantService;

    public TenantDataCollectOperationResponse run(TenantDataCollectOperationRequest request) {
        TenantDataCollectInfo info = request.getTenantDataCollectInfo();
        boolean failed = false;
        try {
            Tenant tenant = tenantService.getTenantByUuid(info.getUuid());
            // An unknown uuid fails before collectionStarted, so the tenant's statistics are not
            // touched.
            if (tenant == null) {
                return TenantDataCollectOperationResponse.failed("no tenant " + info.getUuid());
            }
            // Marked before any collector runs; every later exit, the catch block included,
            // records a finished state.
            tenantStatisticService.collectionStarted(tenant);
            // All beans of the interface, run in the map's iteration order; the bean name is used
            // in the log messages.
            Map<String, CollectTenantDataOperationIntegration> collectors = applicationContext.getBeansOfType(CollectTenantDataOperationIntegration.class);
            for (Map.Entry<String, CollectTenantDataOperationIntegration> entry : collectors.entrySet()) {
                // Checked before each collector; a running collector is not interrupted, and
                // collect itself checks only between batches.
                if (request.getOperation() != null && request.getOperation().isStopped()) {
                    tenantStatisticService.collectionFinished(info.getUuid(), TenantStatistics.STATE.STOPPED);
                    return TenantDataCollectOperationResponse.stopped();
                }
                // The |= keeps a failure sticky: one failing collector makes the run FAILED while
                // the remaining collectors still run. An exception from collect skips them and
                // lands in the catch block.
                failed |= !collect(entry.getKey(), entry.getValue(), info, request);
            }
            // Checked again because the stop may arrive while the last collector runs; STOPPED
            // then takes precedence over the failure flag.
            if (request.getOperation() != null && request.getOperation().isStopped()) {
                tenantStatisticService.collectionFinished(info.getUuid(), TenantStatistics.STATE.STOPPED);
                return TenantDataCollectOperationResponse.stopped();
            }
            tenantStatisticService.collectionFinished(info.getUuid(), failed ? TenantStatistics.STATE.FAILED : TenantStatistics.STATE.SUCCEED);
            return failed ? TenantDataCollectOperationResponse.failed("some collectors failed") : TenantDataCollectOperationResponse.succeed();
        } catch (Throwable t) {
            alerter.error(t);
            // Guarded separately so that a failure to record the state is logged and the failed
            // response is still returned.
            try {
                tenantStatisticService.collectionFinished(info.getUuid(), TenantStatistics.STATE.FAILED);
            } catch (Throwable t2) {
                alerter.error(t2);
            }
            return TenantDataCollectOperationResponse.failed(t);
        }
    }

    /**
     * Runs one collector until its data is complete. Returns false when it failed.
     */
    private boolean collect(String name, CollectTenantDataOperationIntegration collector, TenantDataCollectInfo info,
                            TenantDataCollectOperationRequest request) throws Exception {
        // count is the round index sent with each request and save, so the third batch goes out
        // with count 2; collected sums the records of all batches.
        int count = 0;
        int collected = 0;
        while (true) {
            TenantDataCollectRequest collectRequest = TenantDataCollectRequest.create(info, count);
            // A remote tenant is read over its connection; a local one is read inside runAsSystem
            // with the tenant's uuid.
            TenantDataCollectResponse response = info.isRemoteTenant()
                    ? collector.collectRemoteTenant(collectRequest)
                    : new RunAsClosure() {
                        @Override
                        @SuppressWarnings("unchecked")
                        public <T> T execute() {
                            return (T) collector.collectLocalTenant(collectRequest);
                        }
                    }.runAsSystem(info.getUuid());
            // A null or failed response ends this collector as failed; rows saved in earlier
            // rounds stay saved.
            if (response == null || response.isFailed()) {
                alerter.l7warn("services.mt.tenant.data.collect.failed", info.getName(), name, response == null ? null : response.getFailedReason());
                return false;
            }
            // Debug output is written before saving, so it also appears when the save then fails.
            if (info.isEnabledDebugMode()) {
                alerter.info(Options.prefixedBy(info), name + ": " + response.getCollectedData().dumpData());
            }
            TenantDataCollectedSaveResponse saved = collector.save(new TenantDataCollectedSaveRequest(count, info, response.getCollectedData(), info.isEnabledDebugMode()));
            if (saved == null || saved.isFailed()) {
                alerter.l7warn("services.mt.tenant.data.save.failed", info.getName(), name, saved == null ? null : saved.getFailedReason());
                return false;
            }
            // Advanced only after a successful save.
            count++;
            // Data that is not TenantDataCollectedMultiple ends after one round.
            if (!(response.getCollectedData() instanceof TenantDataCollectedMultiple multiple)) {
                return true;
            }
            collected += multiple.getNewRecordSize();
            // A batch limit of zero or less never counts as full; with a limit of 100, 100 new
            // records is full and 99 is not.
            boolean batchFull = multiple.getCurrentBatchLimit() > 0 && multiple.getNewRecordSize() >= multiple.getCurrentBatchLimit();
            // Example: with a total limit of 250 and full batches of 100, the third round brings
            // collected to 300 and ends, so the total can exceed the limit by up to one batch.
            if (!batchFull || collected >= multiple.getTotalLimitCollect()
                    || (request.getOperation() != null && request.getOperation().isStopped())) {
                return true;
            }
        }
    }
}
