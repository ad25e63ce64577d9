/*
 * Reacts to tenant lifecycle callbacks, license installs and tenant failure events by starting,
 * stopping or cleaning up multi-tenant data collection. Every path is gated on multitenancy mode,
 * except the failure-event handlers, which act unconditionally. On the master tenant, enabling
 * cleans up stale and inaccessible tenant data, prepares empty event and agenda rows, then runs
 * the collect operation. For other tenants it only queues that tenant for priority collection.
 * Failure events for a single tenant clear its collect lock and then delete its collected data.
 */
package com.company.product.services.msptenantdata.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.msp.msp.event.RemoteTenantDisconnectedEvent;
import com.company.product.services.msp.msp.event.RemoteTenantReconnectionFail;
import com.company.product.services.msptenantdata.core.operation.MtDataCollectOperation;
import com.company.product.services.msptenantdata.core.operation.MtDataCollectService;
import com.company.product.services.msptenantdata.core.operation.dto.TenantDataCollectInfo;
import com.company.product.services.msptenantdata.tenantagenda.core.TenantAgendaService;
import com.company.product.services.msptenantdata.tenantevent.core.TenantEventService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.event.TenantDisabledEvent;
import com.company.product.services.multitenancy.core.event.TenantEnableDisableFailedAlarm;
import com.company.product.services.multitenancy.core.event.TenantInaccessibleAlarm;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.RenderingUtils;

import jakarta.annotation.PostConstruct;

import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * {@link MtDataCollectOperation} event handling service
 */
@Service
public class MtDataCollectEventHandlingService implements TenantLifecycleAware {
    @Autowired
    @Qualifier("AlerterMtDataCollect")
    private Alerter alerter;
    @Autowired
    protected TaskExecutorService taskExecutorService;
    @Autowired
    private MtDataCollectOperation mtDataCollectOperation;
    @Autowired
    private LicensingService licensingService;
    @Autowired
    private TenantAgendaService tenantAgendaService;
    @Autowired
    private TenantEventService tenantEventService;
    @Autowired
    private MtDataCollectService mtDataCollectService;

    @PostConstruct
    private void init() {
        // Annotation support
        alerter.addListenersForInstance(this);
    }

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        // Any Throwable is caught and reported to the alerter, so a collection problem never
        // propagates to the tenant enable caller.
        try {
            //Only execute for multitenancy mode
            if (MultitenancyInfoService.isMultitenancyModeEnabled() && canCollectTenantData()) {
                if (request.isMasterTenant()) {
                    // Cleanup swallows its own errors, so preparing rows and running collection
                    // still happen after a failed cleanup.
                    cleanupUnavailableTenantData();
                    prepareDataRow();
                    mtDataCollectOperation.run();
                } else {
                    String tid = request.getTid();
                    // A non-master tenant does not start a collection run; it is only put into the
                    // operation's priority queue by tid.
                    mtDataCollectOperation.preparePriorityQueue(tid);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        //Only execute for multitenancy mode
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            String reason = Lang.get("services.mt.data.collect.stop.reason.disabled");
            if (request.isMasterTenant()) {
                // The master tenant stops the whole operation, while any other tenant stops only
                // its own collection, using the same localized reason.
                mtDataCollectOperation.stop(reason);
            } else {
                mtDataCollectOperation.stop(request.getTid(), reason);
            }
        }
    }

    @EventListener
    private void onNewLicenseInstalled(final NewLicenseInstalledEvent event) throws Exception {
        //New license installed will be executed only on master node.
        if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant(event.getTenantIdentifier())) {
            // A newly installed license either restarts collection with fresh empty rows or stops
            // it with a localized "unsupported" reason.
            if (canCollectTenantData()) {
                prepareDataRow();
                mtDataCollectOperation.run();
            } else {
                mtDataCollectOperation.stop(Lang.get("services.mt.data.collect.stop.reason.licence.unsupported"));
            }
        }
    }

    private void cleanupUnavailableTenantData() {
        try {
            // The start time is taken before deletion so the finished log reports the elapsed
            // seconds for the whole cleanup.
            DateTime startTime = DateTime.now();
            int rowEventsDel = tenantEventService.runRemoveOldestTenantEventList();
            int rowAgendasDel = tenantAgendaService.runRemoveOldestTenantAgendaList();
            // Each tenant returned as inaccessible has its collected data removed by id and name.
            final Set<TenantDataCollectInfo> infos = mtDataCollectService.getInaccessibleTenant();
            for (TenantDataCollectInfo info : infos) {
                mtDataCollectService.removeTenantCollectedData(info.getId(), info.getName());
            }
            alerter.l7info("services.mt.data.collect.cleanup.tenant.data.finished", RenderingUtils.prettySeconds(startTime, DateTime.now()), rowEventsDel, rowAgendasDel);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void prepareDataRow() throws Exception {
        // Empty event data is prepared before agenda data; an exception here propagates to the
        // caller, so run() is skipped.
        tenantEventService.prepareEmptyData();
        tenantAgendaService.prepareEmptyData();
    }

    //region Inaccessible tenant handler

    /**
     * When a tenant is removed
     *
     * @param event the tenant disabled event
     */
    @EventListener
    private void onTenantDisabledEvent(TenantDisabledEvent event) throws MultitenancyServiceException {
        // Any failure is wrapped in MultitenancyServiceException and rethrown, rather than only
        // logged as in the enable path.
        try {
            // The lock is cleared before the data is removed; the same two-step order repeats in
            // every failure handler in this region.
            mtDataCollectService.clearTenantDataCollectLock(event.getTenantId());
            mtDataCollectService.removeTenantCollectedData(event.getTenantId(), event.getTenantName());
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * When tenant enable or disable failed
     *
     * @param event the tenant enable/disable failed alarm
     */
    @EventListener
    private void onTenantEnableDisableFailedAlarm(TenantEnableDisableFailedAlarm event) throws MultitenancyServiceException {
        try {
            // Cleanup happens only when the alarm reports isEnabled(); otherwise the alarm is
            // ignored.
            if (event.isEnabled()) {
                mtDataCollectService.clearTenantDataCollectLock(event.getTenantId());
                mtDataCollectService.removeTenantCollectedData(event.getTenantId(), event.getTenantName());
            }
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * When tenant inaccessible
     *
     * @param event the tenant inaccessible alarm
     */
    @EventListener
    private void onTenantInaccessibleAlarm(TenantInaccessibleAlarm event) throws MultitenancyServiceException {
        try {
            mtDataCollectService.clearTenantDataCollectLock(event.getTenantId());
            mtDataCollectService.removeTenantCollectedData(event.getTenantId(), event.getTenantName());
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * When remote tenant is disconnected
     *
     * @param event the remote tenant disconnected event
     */
    @EventListener
    private void onRemoteTenantDisconnectedEvent(RemoteTenantDisconnectedEvent event) throws MultitenancyServiceException {
        try {
            mtDataCollectService.clearTenantDataCollectLock(event.getTenantId());
            mtDataCollectService.removeTenantCollectedData(event.getTenantId(), event.getTenantName());
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    /**
     * When remote tenant is reconnection failed
     *
     * @param event the remote tenant reconnection failure event
     */
    @EventListener
    private void onRemoteTenantReconnectionFail(RemoteTenantReconnectionFail event) throws MultitenancyServiceException {
        try {
            mtDataCollectService.clearTenantDataCollectLock(event.getTenantId());
            mtDataCollectService.removeTenantCollectedData(event.getTenantId(), event.getTenantName());
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }
    //endregion

    private boolean canCollectTenantData() {
        // Collection is allowed when the license grants the new MSP console and the license is
        // either not expired or still in its grace period; for example, expired=true with
        // graceEnded=false gives true, while expired=true with graceEnded=true gives false.
        boolean canCollect = licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_NEW_MSP_CONSOLE, false) && (!licensingService.isExpiredLicense() || !licensingService.isGracePeriodModeEnded());
        if (!canCollect) {
            // When collection is refused, the three inputs are queried again and logged so the
            // refusal can be traced.
            alerter.l7info("services.mt.data.collect.licence.unsupported", licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_NEW_MSP_CONSOLE, false), licensingService.isExpiredLicense(), licensingService.isGracePeriodModeEnded());
        }
        return canCollect;
    }
}
