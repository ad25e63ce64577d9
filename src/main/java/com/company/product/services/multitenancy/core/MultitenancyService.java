/*
 * Runs the master tenant's enable and disable lifecycle, starts the other enabled tenants at
 * start-up, and hands tenant enabling, remote sign-in checks and two tenant record updates on to
 * other beans. enableMasterTenantOnStartup calls setMasterTenantState first. Only then, and only
 * in multitenancy mode, does it call startEnabledNonStartedLocalTenants, and it ends by raising
 * TenantInitializationCompletedEvent through the alerter. Master state changes are serialized on
 * masterLock and run inside a RunAsClosure as the master system user. The two static debug flags
 * are shared by every instance and read together by isLogSocketRequests.
 */
package com.company.product.services.multitenancy.core;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.call.CheckUserAuthenticationRequest;


import com.company.product.services.multitenancy.core.call.CheckUserAuthenticationResponse;
import com.company.product.services.multitenancy.core.call.EnableTenantRequest;
import com.company.product.services.multitenancy.core.call.SetEnabledStateRequest;
import com.company.product.services.multitenancy.core.event.TenantInitializationCompletedEvent;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.core.lifecycle.TenantInitializationService;
import com.company.product.services.multitenancy.core.operations.ManageRemoteTenantOperation;
import com.company.product.services.multitenancy.core.operations.ManageTenantStateOperation;
import com.company.product.services.multitenancy.tenant.model.RemoteTenantInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * The tenants of the running program: the master tenant's start and stop, enabling and disabling tenants, and the
 * sign-in of remote tenants. Outside multitenancy mode only the master tenant exists.
 */
@Service
public class MultitenancyService {

    /**
     * Written only by setDebugMode; volatile, so a value set on one thread is seen by threads that
     * later call isLogSocketRequests.
     */
    private static volatile boolean debugMode;
    /**
     * Has no effect unless debugMode is also true.
     */
    private static volatile boolean logSocketRequestsInDebugMode;

    @Autowired
    private GenericResolver gr;
    // Lazy: the tenant lifecycle leads back (SSL certificate, MSP connection) to beans built with this one.
    @Autowired
    @Lazy
    private TenantInitializationService tenantInitializationService;
    @Autowired
    @Lazy
    private ManageTenantStateOperation manageTenantStateOperation;
    /**
     * Lazy in the same way; used only by checkUserAuthentication.
     */
    @Autowired
    @Lazy
    private ManageRemoteTenantOperation manageRemoteTenantOperation;
    @Autowired
    @Qualifier("AlerterMt")
    private Alerter alerter;

    /**
     * Guards the check-then-change in setMasterTenantState, so two callers cannot both pass the
     * state test and run the same lifecycle twice.
     */
    private final Object masterLock = new Object();

    /**
     * Changes the flags for the whole program because they are static; the two writes are
     * separate, so a reader running at the same moment can see one new value and one old one.
     */
    public static void setDebugMode(boolean debug, boolean logSocketRequests) {
        debugMode = debug;
        logSocketRequestsInDebugMode = logSocketRequests;
    }

    /**
     * Whether the requests of remote tenants are written to the log.
     */
    public static boolean isLogSocketRequests() {
        // Both flags must be true: setDebugMode(true, false) or setDebugMode(false, true) make
        // this return false, and only setDebugMode(true, true) makes it return true.
        return debugMode && logSocketRequestsInDebugMode;
    }

    /**
     * At start-up: enables the master tenant, then (multitenancy mode) starts the enabled tenants, and announces
     * that the tenants are initialized.
     */
    public void enableMasterTenantOnStartup() throws MultitenancyServiceException {
        // If this throws, the tenants are not started and the completed event is not raised.
        setMasterTenantState(true, MultitenancyConstants.STATE_CHANGE_REASON.STARTUP);
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            startEnabledNonStartedLocalTenants(MultitenancyConstants.STATE_CHANGE_REASON.STARTUP);
        }
        // Raised whether or not multitenancy mode is on, always with the master tenant's UUID.
        alerter.eventInfo(EventConstants.SOURCE.MT, new TenantInitializationCompletedEvent(MultitenancyConstants.MASTER_TENANT_UUID));
    }

    /**
     * Runs the master tenant's lifecycle (enable or disable), as the master tenant's system user.
     */
    public void setMasterTenantState(final boolean enable, final MultitenancyConstants.STATE_CHANGE_REASON reason)
            throws MultitenancyServiceException {
        final String tid = MultitenancyConstants.MASTER_TENANT_UUID;
        // The name comes from a TenantInfo built for the requested state and is computed before
        // the lock is taken.
        final String name = TenantInfo.createMasterTenant(enable).getName();
        synchronized (masterLock) {
            // A repeat call for the state already in force returns here, with no lifecycle step
            // and no log line; calling with enable true twice runs runEnable once.
            if (enable == MultitenancyInfoService.isMasterTenantEnabled()) {
                return;
            }
            try {
                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        if (enable) {
                            tenantInitializationService.runEnable(tid, name, false, null, reason);
                            // The flag flips between the two steps: runEnable still sees the
                            // master disabled, runAfterEnable already sees it enabled, and a throw
                            // from runEnable leaves the flag false.
                            MultitenancyInfoService.setMasterTenantEnabled(true);
                            tenantInitializationService.runAfterEnable(tid, name, false, null, reason);
                        } else {
                            tenantInitializationService.runDisable(tid, name, false, null, reason);
                            // Mirrors the enable branch: runDisable still sees the master enabled,
                            // runAfterDisable sees it disabled, and a throw from runDisable leaves
                            // the flag true.
                            MultitenancyInfoService.setMasterTenantEnabled(false);
                            tenantInitializationService.runAfterDisable(tid, name, false, null, reason);
                        }
                        return null;
                    }
                }.runAsMasterSystem();
                // Reached only when the closure returned normally.
                alerter.l7info(enable ? "services.mt.master.enabled" : "services.mt.master.disabled", reason);
            } catch (MultitenancyServiceException e) {
                // A MultitenancyServiceException that comes out of the closure is rethrown
                // unchanged so it is not wrapped twice; any other Throwable, Errors included, is
                // wrapped below.
                throw e;
            } catch (Throwable t) {
                throw new MultitenancyServiceException(t);
            }
        }
    }

    /**
     * Starts the enabled tenants that are not running yet.
     */
    public void startEnabledNonStartedLocalTenants(final MultitenancyConstants.STATE_CHANGE_REASON reason) {
        // Runs as the master system user through runAsMasterSystemNoException; no checked
        // exception is declared, so enableMasterTenantOnStartup goes on to raise its event unless
        // an unchecked one escapes.
        new RunAsClosure() {
            @Override
            public <T> T execute() {
                manageTenantStateOperation.startEnabledNonStartedLocalTenants(reason);
                return null;
            }
        }.runAsMasterSystemNoException();
    }

    public void enable(EnableTenantRequest request) throws MultitenancyServiceException {
        // Straight delegation; no RunAsClosure is set up here, unlike for the master tenant.
        manageTenantStateOperation.enable(request);
    }

    public void setEnabledState(SetEnabledStateRequest request) throws MultitenancyServiceException {
        manageTenantStateOperation.setEnabledState(request);
    }

    public Tenant getTenantByUuid(String tid) throws MultitenancyServiceException {
        try {
            // A null result is returned unchanged, and any Throwable from the lookup is wrapped.
            return gr.getByUuid(Tenant.class, tid);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    public CheckUserAuthenticationResponse checkUserAuthentication(CheckUserAuthenticationRequest request) {
        // Passed through as is: no exception wrapping and no run-as context.
        return manageRemoteTenantOperation.checkUserAuthentication(request);
    }

    /**
     * Removes the alarms about a tenant (e.g. once its remote installation is connected again).
     */
    public void clearAlarmsForTenant(String tenantUuid) throws MultitenancyServiceException {
        Tenant tenant = getTenantByUuid(tenantUuid);
        // An unknown UUID does nothing; otherwise removeAlarmsByLRParam gets the tenant id and the
        // tenant type id, the same pair the tenant alarm classes return from getLParam and
        // getRParam.
        if (tenant != null) {
            alerter.removeAlarmsByLRParam(tenant.getId(), ResourceConstants.TYPE.TENANT.getTypeUuid());
        }
    }

    /**
     * Records the address a remote tenant last connected from.
     */
    public void updateLastUsedAddress(String tenantUuid, String host) throws MultitenancyServiceException {
        try {
            Tenant tenant = gr.getByUuid(Tenant.class, tenantUuid);
            // Unknown tenants and tenants without remote info are skipped without error, so the
            // record of a local tenant is never changed.
            if (tenant == null || tenant.getRemoteTenantInfo() == null) {
                return;
            }
            RemoteTenantInfo info = tenant.getRemoteTenantInfo();
            info.setLastUsedAddress(host);
            // Only the RemoteTenantInfo is saved, not the Tenant; a failure in the lookup or the
            // save reaches the caller wrapped in MultitenancyServiceException.
            gr.save(info);
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }
}
