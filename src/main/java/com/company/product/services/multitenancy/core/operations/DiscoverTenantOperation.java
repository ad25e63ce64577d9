/*
 * Runs discovery for one tenant, either inline or as a queued task that reports back through the
 * request's success and failure callbacks. doDiscovery locks existing tenants, marks the tenant
 * updating, creates an empty tenant for new local ones and moves an uploaded session logo into
 * place. It then runs discovery with a progress listener that writes progress both to the tenant
 * and to a started event. handleResponse turns the discovery result into a tenant state and an
 * alarm, after which doDiscovery raises an updated event or a warning and queues enabling of new
 * tenants. Every exit releases the lock and removes the tenant draft.
 */
package com.company.product.services.multitenancy.core.operations;

import com.company.product.services.branding.core.BrandingService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.core.call.DiscoverTenantRequest;
import com.company.product.services.multitenancy.core.call.EnableTenantRequest;
import com.company.product.services.multitenancy.core.event.TenantAllocateLowLicenseUnitsAlarm;
import com.company.product.services.multitenancy.core.event.TenantCreateLowSpaceAlarm;
import com.company.product.services.multitenancy.core.event.TenantCreateUpdateFailedAlarm;
import com.company.product.services.multitenancy.core.event.TenantDataNotPresentAlarm;
import com.company.product.services.multitenancy.core.event.TenantInaccessibleAlarm;
import com.company.product.services.multitenancy.core.event.TenantUpdateStartedEvent;
import com.company.product.services.multitenancy.core.event.TenantUpdatedEvent;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.discovery.TenantDiscoveryService;
import com.company.product.services.multitenancy.discovery.call.DiscoverResponse;
import com.company.product.services.multitenancy.fencing.MultitenancyFencingService;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.TenantServiceException;
import com.company.product.services.multitenancy.tenant.model.StateInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.io.File;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DiscoverTenantOperation
        extends AbstractTenantOperation {

    @Autowired
    private MultitenancyService multitenancyService;

    @Autowired
    private TenantDiscoveryService tenantDiscoveryService;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private BrandingService brandingService;

    @Autowired
    private MultitenancyFencingService multitenancyFencingService;

    /**
     * In async mode errors from doDiscovery go to request.failure and never reach this caller, so
     * only a failure of enqueue itself is wrapped and thrown; in sync mode every throwable is
     * wrapped, including one that is already a MultitenancyServiceException.
     */
    public void discover(final DiscoverTenantRequest request) throws MultitenancyServiceException {
        try {
            if (request.isAsync()) {
                enqueue(
                        "services.mt.task.discovery.name",
                        factory -> {
                            try {
                                doDiscovery(request);
                                request.success();
                            } catch (Throwable t1) {
                                request.failure(t1);
                            }
                        });
            } else {
                doDiscovery(request);
            }
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    protected void doDiscovery(DiscoverTenantRequest request) throws MultitenancyServiceException {
        LockResult lock = null;
        Tenant tenant = gr.reattach(request.getTenant());
        // A pending create marks the tenant as new; new tenants are not locked, so lock stays null
        // for them.
        boolean isNew = tenant.getStateInfo().getChangeStatus().createIsPending();
        boolean silent = request.isSilent();
        try {
            lock = isNew
                    ? null
                    : lockExclusively(
                            tenant,
                            toLockOwner(Lang.get("services.mt.lock.discovery")),
                            LockingConstants.LOCK_REASON.DISCOVER);
            // The tenant is reattached and isNew is recomputed once the lock is held, so the steps
            // below use the state as read after locking rather than the state read before waiting
            // for the lock.
            tenant = gr.reattach(tenant);
            isNew = tenant.getStateInfo().getChangeStatus().createIsPending();
            // UPDATING holds until handleResponse sets OK or INACCESSIBLE, or until a creation or
            // logo failure sets INACCESSIBLE.
            tenantService.setStatus(tenant, StateInfo.STATUS.UPDATING);
            // Remote tenants never get a local empty tenant created here.
            if (isNew && !tenant.isRemoteTenant()) {
                try {
                    tenantDiscoveryService.createEmptyTenant(tenant);
                } catch (Throwable t) {
                    alerter.alarmError(
                            EventConstants.SOURCE.MT,
                            new TenantCreateUpdateFailedAlarm(
                                    tenant,
                                    tenant.getNameDesired(),
                                    Utils.getDescription(t),
                                    true));

                    // intentionally update status
                    tenantService.setState(tenant, Stateful.STATE.INACCESSIBLE);

                    // Marking the exception silent makes the catch block below raise its own
                    // failure alarm as transient, since a non-silent alarm has just been raised
                    // for this failure.
                    throw new MultitenancyServiceException(t).setSilent(true);
                }
            }

            if (request.getSessionUuid() != null) {
                // there is a tenant logo to move into place
                try {
                    File[] images =
                            brandingService.getSessionImagesAndClose(request.getSessionUuid());

                    // Only the first returned image is used as the logo; a null array or a null
                    // first entry leaves the logo unchanged.
                    if (images != null && images[0] != null) {
                        File tempLogo = images[0];
                        String path = tenantDiscoveryService.applyTenantLogo(tenant, tempLogo);
                        tenant.setLogo(path);
                        // The saved instance replaces the local reference, so later steps work on
                        // the persisted tenant.
                        tenant = gr.save(tenant);
                    }
                } catch (Throwable t) {
                    // Only a new tenant is forced to INACCESSIBLE on a logo failure; an existing
                    // tenant keeps its current state.
                    if (isNew) {
                        alerter.alarmError(
                                EventConstants.SOURCE.MT,
                                new TenantCreateUpdateFailedAlarm(
                                        tenant,
                                        tenant.getNameDesired(),
                                        Utils.getDescription(t),
                                        true));

                        // intentionally update status
                        tenantService.setState(tenant, Stateful.STATE.INACCESSIBLE);
                    }

                    throw new MultitenancyServiceException(t).setSilent(true);
                }
            }

            // Silent requests create no started event, so their listener only updates tenant
            // progress.
            ProgressListener pl =
                    getProgressListener(silent ? null : new TenantUpdateStartedEvent(tenant), tenant);

            // Timing starts after tenant creation and the logo step, so secondsSpent covers
            // discovery and response handling only; a start at 10:00:00 and an end at 10:00:42
            // give 42.
            DateTime startTime = DatetimeUtils.getCurrentDatetime();

            DiscoverResponse response = tenantDiscoveryService.discover(request, tenant, isNew, pl);

            // handleResponse runs before the ok check, so a failed result still sets the tenant
            // state and raises its specific alarm before the silent exception below.
            handleResponse(tenant, request, response, isNew);

            if (!response.isOk()) {
                // The silent flag makes the catch block's generic alarm transient.
                throw new MultitenancyServiceException().setSilent(true);
            }

            DateTime endTime = DatetimeUtils.getCurrentDatetime();
            int secondsSpent = Seconds.secondsBetween(startTime, endTime).getSeconds();

            // An assignment problem replaces the updated event with a non-transient warning, while
            // the tenant state set by handleResponse is kept.
            if (response.isHasProblemAssigning()) {
                alerter.alarmWarning(
                        EventConstants.SOURCE.MT,
                        new TenantCreateUpdateFailedAlarm(
                                tenant,
                                tenant.getName(),
                                Lang.get("notification.assigned.to.tenant.failed.reason"),
                                isNew)
                                        .setTransient(false));
            } else {
                alerter.eventInfo(
                        EventConstants.SOURCE.MT,
                        new TenantUpdatedEvent(tenant, secondsSpent).setTransient(silent));
            }

            // enable new tenants that are remote or whose database was created
            if (isNew && (request.isRemoteTenant() || response.isDatabaseCreated())) {
                EnableTenantRequest enableRequest = new EnableTenantRequest()
                        .setEnable(true)
                        .setRemoteTenant(request.isRemoteTenant())
                        .setReason(MultitenancyConstants.STATE_CHANGE_REASON.MANUAL)
                        .setTenant(tenant);
                enableRequest.setAsync(true);
                multitenancyService.enable(enableRequest);
            }
        } catch (Throwable t) {
            // When locking fails and the request allows skipping, the method returns quietly with
            // no alarm; the finally block still runs.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return;
            }

            // The failure alarm is transient when the request is silent or when the cause was
            // already marked silent by an earlier step.
            boolean keepSilent =
                    silent
                            || (t instanceof MultitenancyServiceException
                                    && ((MultitenancyServiceException) t).isSilent());

            alerter.alarmError(
                    EventConstants.SOURCE.MT,
                    new TenantCreateUpdateFailedAlarm(
                            tenant, tenant.getNameDesired(), Utils.getDescription(t), isNew)
                                    .setTransient(keepSilent));

            throw new MultitenancyServiceException(t);
        } finally {
            // This block runs on every exit, including the lock-skip return and successful
            // completion.
            lockService.unlock(lock);
            try {
                // The draft is removed whether discovery succeeded or failed; errors here are only
                // logged so they cannot replace the exception being thrown.
                if (request.getTenantDraftId() != null) {
                    multitenancyFencingService.removeTenantDraft(request.getTenantDraftId());
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Maps a discovery result to a tenant state and at most one alarm: OK clears tenant alarms and
     * sets OK, LOW_LICENSES and ASSIGNED_ERROR raise an alarm but keep the state OK, and the
     * remaining known results raise an alarm and set INACCESSIBLE.
     */
    protected void handleResponse(
            Tenant tenant,
            DiscoverTenantRequest request,
            DiscoverResponse response,
            boolean isNew) {
        AbstractEvent alarm = null;
        boolean silent = request.isSilent();
        boolean inaccessible = false;

        switch (response.getResult()) {
        case OK:
            // A successful discovery clears the four alarm types that earlier failed runs may have
            // raised for this tenant.
            alerter.clearAlarmsForItem(
                    tenant,
                    new Class[] {
                            TenantCreateLowSpaceAlarm.class,
                            TenantAllocateLowLicenseUnitsAlarm.class,
                            TenantDataNotPresentAlarm.class,
                            TenantInaccessibleAlarm.class });
            break;
        case LOW_SPACE:
            alarm = new TenantCreateLowSpaceAlarm(tenant, response.getRequiredSpace());
            inaccessible = true;
            break;

        case LOW_LICENSES:
            alarm = new TenantAllocateLowLicenseUnitsAlarm(tenant, isNew);
            break;

        case NO_TENANT_DATA:
            alarm = new TenantDataNotPresentAlarm(tenant);
            inaccessible = true;
            break;

        // For a new tenant these results are reported as a failed create; for an existing tenant
        // they are reported as the tenant being inaccessible.
        case OTHER_ERROR:
        case CANNOT_CREATE_DB:
            alarm =
                    isNew
                            ? new TenantCreateUpdateFailedAlarm(
                                    tenant, tenant.getName(), response.getReason(), /*isCreate*/
                                    true)
                            : new TenantInaccessibleAlarm(tenant, response.getReason());
            inaccessible = true;
            break;

        case ASSIGNED_ERROR:
            alarm =
                    new TenantCreateUpdateFailedAlarm(
                            tenant, tenant.getName(), response.getReason(), isNew);
            break;
        default:
            // An unknown result throws before any state is set, so the tenant keeps the state it
            // had on entry, UPDATING when called from doDiscovery.
            throw new FeatureNotSupportedException("unsupported result: " + response.getResult());
        }

        // A failed state update is only logged, so the alarm below is still raised.
        try {
            tenantService.setState(
                    tenant, inaccessible ? Stateful.STATE.INACCESSIBLE : Stateful.STATE.OK);
        } catch (TenantServiceException e) {
            alerter.error(e);
        }

        if (alarm != null) {
            // Alarms follow the request's silent flag: silent requests get transient alarms.
            alerter.alarmError(EventConstants.SOURCE.MT, alarm.setTransient(silent));
        }
    }

    /**
     * The event is raised once when the listener is built, and each progress callback then updates
     * both the tenant and that event.
     */
    protected ProgressListener getProgressListener(
            @N final AbstractEvent toCreate, final Tenant tenant) {
        Event event = toCreate != null ? alerter.eventInfo(EventConstants.SOURCE.MT, toCreate) : null;
        return ProgressListener.create(
                progress -> {
                    try {
                        tenantService.setProgress(tenant, progress);
                    } catch (TenantServiceException e) {
                        alerter.error(e);
                    }

                    // Event progress is updated only when an event exists and has an id; the
                    // tenant progress is always written first, and a failure in either update is
                    // only logged.
                    if (event != null && event.getId() != null) {
                        try {
                            alerter.updateProgressAndDescription(event, progress, null);
                        } catch (EventServiceException e) {
                            alerter.error(e);
                        }
                    }
                });
    }
}
