/*
 * Enables and disables tenants. Every path ends in changeState, which reattaches the tenant, takes
 * an exclusive lock, sets the status to ENABLING or DISABLING, runs the lifecycle step, records
 * the enabled flag both in the running view and on the tenant's StateInfo, and runs the after
 * step. It then always resets the status to NONE and releases the lock. setEnabledState chooses
 * its targets by comparing the stored flag and the running flag with the wanted state, and the
 * start-up method starts tenants stored as enabled that are not running.
 */
package com.company.product.services.multitenancy.core.operations;

import com.company.product.services.event.EventConstants;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.call.EnableTenantRequest;
import com.company.product.services.multitenancy.core.call.SetEnabledStateRequest;
import com.company.product.services.multitenancy.core.event.TenantDisabledEvent;
import com.company.product.services.multitenancy.core.event.TenantEnableDisableFailedAlarm;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.core.lifecycle.TenantInitializationService;
import com.company.product.services.multitenancy.tenant.model.StateInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Enables and disables tenants: runs the tenant lifecycle (TenantInitializationService), records the state on the
 * tenant and keeps the running program's view of the tenants (MultitenancyInfoService) up to date.
 */
@Component
public class ManageTenantStateOperation extends AbstractTenantOperation {

    @Autowired
    private TenantInitializationService tenantInitializationService;

    /**
     * Enables or disables one tenant, queued when the request is asynchronous.
     */
    public void enable(final EnableTenantRequest request) throws MultitenancyServiceException {
        // An asynchronous request reports through success or failure on the request; the
        // synchronous path throws to the caller.
        if (request.isAsync()) {
            enqueue(request.isEnable() ? "services.mt.task.enable.name" : "services.mt.task.disable.name", factory -> {
                try {
                    changeState(request.getTenant(), request.isEnable(), request.isRemoteTenant(), request.getReason());
                    request.success();
                } catch (Throwable t) {
                    request.failure(t);
                }
            });
        } else {
            changeState(request.getTenant(), request.isEnable(), request.isRemoteTenant(), request.getReason());
        }
    }

    /**
     * Enables or disables the named tenants (all tenants when none are named); with an old reason, only the
     * tenants whose state was last changed for that reason. Without {@code failOnError} a failure is reported and
     * the other tenants are still handled.
     */
    public void setEnabledState(SetEnabledStateRequest request) throws MultitenancyServiceException {
        // Targets are collected before any change, so a failure while reading the tenant list is
        // wrapped and thrown before any tenant is touched.
        List<Tenant> targets = new ArrayList<>();
        try {
            for (Tenant tenant : gr.getAll(Tenant.class)) {
                // A null target list selects every tenant; an empty list selects none.
                if (request.getTargetTenantUuids() != null && !request.getTargetTenantUuids().contains(tenant.getUuid())) {
                    continue;
                }
                StateInfo stateInfo = tenant.getStateInfo();
                // With an old reason set, a tenant without StateInfo or with a different last
                // reason is skipped; for example, oldReason MANUAL keeps only the tenants whose
                // state was last changed for MANUAL.
                if (request.getOldReason() != null
                        && (stateInfo == null || stateInfo.getStateChangeReason() != request.getOldReason())) {
                    continue;
                }
                // A missing StateInfo or a null enabled flag counts as disabled.
                boolean enabled = stateInfo != null && Boolean.TRUE.equals(stateInfo.getEnabled());
                // A tenant becomes a target when either flag differs from the wanted state; for
                // example, stored enabled true but not running, with enable true, is still a
                // target and gets started.
                if (enabled != request.isEnable() || MultitenancyInfoService.isEnabled(tenant.getUuid()) != request.isEnable()) {
                    targets.add(tenant);
                }
            }
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
        for (Tenant tenant : targets) {
            try {
                changeState(tenant, request.isEnable(), tenant.isRemoteTenant(), request.getReason());
            } catch (MultitenancyServiceException e) {
                // With failOnError the first failure ends the loop and later targets stay
                // unchanged; otherwise the error is logged and the loop goes on.
                if (request.isFailOnError()) {
                    throw e;
                }
                alerter.error(e);
            }
        }
    }

    /**
     * Starts the tenants that are enabled but not running (e.g. at start-up).
     */
    public void startEnabledNonStartedLocalTenants(MultitenancyConstants.STATE_CHANGE_REASON reason) {
        try {
            for (Tenant tenant : gr.getAll(Tenant.class)) {
                // Every tenant is registered in the running view first, keeping whatever running
                // flag it already has, so tenants that are not started are still known.
                MultitenancyInfoService.putTenant(new TenantInfo(new TenantInfo(tenant), MultitenancyInfoService.isEnabled(tenant.getUuid())));
                boolean enabled = tenant.getStateInfo() != null && Boolean.TRUE.equals(tenant.getStateInfo().getEnabled());
                // Only tenants stored as enabled but not running are started, and a failure is
                // logged per tenant so it does not stop the others.
                if (enabled && !MultitenancyInfoService.isEnabled(tenant.getUuid())) {
                    try {
                        changeState(tenant, true, tenant.isRemoteTenant(), reason);
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                }
            }
        } catch (Throwable t) {
            // A failure while reading the tenant list is logged, not thrown.
            alerter.error(t);
        }
    }

    private void changeState(Tenant requested, boolean enable, boolean remote, MultitenancyConstants.STATE_CHANGE_REASON reason)
            throws MultitenancyServiceException {
        // Both stay null until set, so the finally block can tell how far the method got.
        LockResult lock = null;
        Tenant tenant = null;
        try {
            tenant = gr.reattach(requested);
            String tid = tenant.getUuid();
            // The exclusive lock keeps another locked operation off this tenant while its state
            // changes; if it cannot be taken, the catch raises the alarm and no lifecycle step
            // runs.
            lock = lockExclusively(tenant, toLockOwner(Lang.get(enable ? "services.mt.lock.enable" : "services.mt.lock.disable")),
                    enable ? LockingConstants.LOCK_REASON.ENABLE : LockingConstants.LOCK_REASON.DISABLE);
            setStatus(tenant, enable ? StateInfo.STATUS.ENABLING : StateInfo.STATUS.DISABLING);
            // The running view receives the ENABLING or DISABLING status while keeping the
            // tenant's current running flag.
            MultitenancyInfoService.putTenant(new TenantInfo(new TenantInfo(tenant), MultitenancyInfoService.isEnabled(tid)));
            if (enable) {
                // The running and stored flags change only after runEnable returns, and the after
                // step runs only once both show the new state; if runEnable throws, neither flag
                // changes.
                tenantInitializationService.runEnable(tid, tenant.getName(), remote, tenant.getLicenseAllocationInfo(), reason);
                MultitenancyInfoService.setTenantEnabled(tid, true);
                saveState(tenant, true, reason);
                tenantInitializationService.runAfterEnable(tid, tenant.getName(), remote, tenant.getLicenseAllocationInfo(), reason);
            } else {
                // The same order holds for disabling, and the disabled event is sent only when all
                // steps have succeeded.
                tenantInitializationService.runDisable(tid, tenant.getName(), remote, tenant.getLicenseAllocationInfo(), reason);
                MultitenancyInfoService.setTenantEnabled(tid, false);
                saveState(tenant, false, reason);
                tenantInitializationService.runAfterDisable(tid, tenant.getName(), remote, tenant.getLicenseAllocationInfo(), reason);
                alerter.eventInfo(EventConstants.SOURCE.MT, new TenantDisabledEvent(tenant));
            }
            alerter.l7info(enable ? "services.mt.tenant.enabled" : "services.mt.tenant.disabled", tenant.getName(), tid);
        } catch (Throwable t) {
            // The tenant is null only when reattaching failed, and then no alarm is raised.
            if (tenant != null) {
                alerter.alarmError(EventConstants.SOURCE.MT,
                        new TenantEnableDisableFailedAlarm(tenant, enable, Utils.getDescription(t)));
            }
            throw new MultitenancyServiceException(t);
        } finally {
            // The status goes back to NONE on success and on failure; an error here is logged so
            // it neither hides the first exception nor skips the unlock.
            if (tenant != null) {
                try {
                    setStatus(tenant, StateInfo.STATUS.NONE);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            lockService.unlock(lock);
        }
    }

    /**
     * A tenant without StateInfo is left alone; only the StateInfo is saved, not the tenant.
     */
    private void setStatus(Tenant tenant, StateInfo.STATUS status) {
        StateInfo stateInfo = tenant.getStateInfo();
        if (stateInfo != null) {
            stateInfo.setStatus(status);
            gr.save(stateInfo);
        }
    }

    /**
     * Stores the enabled flag together with the reason, which setEnabledState later matches
     * against the request's old reason.
     */
    private void saveState(Tenant tenant, boolean enabled, MultitenancyConstants.STATE_CHANGE_REASON reason) {
        StateInfo stateInfo = tenant.getStateInfo();
        if (stateInfo != null) {
            stateInfo.setEnabled(enabled).setStateChangeReason(reason);
            gr.save(stateInfo);
        }
    }
}
