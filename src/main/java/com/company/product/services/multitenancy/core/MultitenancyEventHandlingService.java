/*
 * Reacts to licensing events that change tenant allocation or limited mode. Allocation corrections
 * are written straight into each tenant's LicenseAllocationInfo inside the handler itself.
 * Entering or leaving limited mode only queues a background task through enqueue. Those two tasks
 * both synchronize on LIMITED_MODE_LOCK, so a disable-all update and a re-enable run one after the
 * other, never interleaved. init passes this instance to the alerter's addListenersForInstance
 * after injection.
 */
package com.company.product.services.multitenancy.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.NonUniqueItemException;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.LimitedModeEnter;
import com.company.product.services.licensing.events.LimitedModeExit;
import com.company.product.services.licensing.events.TenantAllocationCorrectedEvent;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.call.SetEnabledStateRequest;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.core.operations.ManageTenantStateOperation;
import com.company.product.services.multitenancy.tenant.model.LicenseAllocationInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import jakarta.annotation.PostConstruct;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Provides event handler for events that may affect the tenant's state
 */
@Service
public class MultitenancyEventHandlingService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private ManageTenantStateOperation manageTenantStateOperation;

    @Autowired
    @Qualifier("AlerterMt")
    protected Alerter alerter;

    /**
     * Monitor shared by both queued limited-mode tasks of this instance, so their bodies run
     * strictly one at a time.
     */
    private final Object LIMITED_MODE_LOCK = new Object();

    /**
     * Runs once after field injection, so alerter is already set when it is called.
     */
    @PostConstruct
    private void init() {
        alerter.addListenersForInstance(this);
    }

    /**
     * Handles each tenant uuid in the event's new allocation on its own. A NonUniqueItemException
     * for one tenant is reported and the loop moves on to the next tenant, while any other
     * exception leaves the handler and skips the remaining tenants.
     */
    @EventListener
    private void onTenantAllocationCorrection(TenantAllocationCorrectedEvent event) {
        Map<String, AllocationInfo> newAllocation = event.getNewAllocation();

        for (String tid : newAllocation.keySet()) {
            try {
                Tenant tenant = gr.getByUuid(Tenant.class, tid);
                AllocationInfo allocationInfoPerTenant = newAllocation.get(tid);

                // The event's AllocationInfo supplies every count, which is then written to the
                // tenant unchanged.
                Integer tenantAllocation = allocationInfoPerTenant.getAllocated();
                Integer tenantAllocationForRtr = allocationInfoPerTenant.getAllocatedForRtr();

                Integer protectedVms = allocationInfoPerTenant.getAllocatedProtectedVms();
                Integer protectedVmsForRtr = allocationInfoPerTenant.getAllocatedProtectedVmsForRtr();

                Integer tenantEc2InstanceAllocation = allocationInfoPerTenant.getAllocatedEc2Instances();
                Integer tenantPhysicalServerAllocation = allocationInfoPerTenant.getAllocatedPhysicalServers();
                Integer tenantPhysicalWorkstationAllocation = allocationInfoPerTenant.getAllocatedPhysicalWorkstations();
                Integer tenantOffice365UserAllocation = allocationInfoPerTenant.getAllocatedOffice365Users();
                Integer tenantOracleDatabaseAllocation = allocationInfoPerTenant.getAllocatedOracleDatabases();
                Integer tenantAllocationForMonitoring = allocationInfoPerTenant.getAllocatedForMonitoring();
                Long tenantNasSizeAllocation = allocationInfoPerTenant.getAllocatedTotalNasSize();
                Long tenantNasSizeSubscriptionAllocation = allocationInfoPerTenant.getAllocatedTotalNasSizeSubscription();

                // Each value goes into both the current and the matching "Desired" field, so after
                // a correction the two are equal for every allocation type.
                LicenseAllocationInfo licenseAllocationInfo = tenant.getLicenseAllocationInfo();
                licenseAllocationInfo
                        .setAllocated(tenantAllocation)
                        .setAllocatedDesired(tenantAllocation)
                        .setAllocatedForRtr(tenantAllocationForRtr)
                        .setAllocatedForRtrDesired(tenantAllocationForRtr)
                        .setAllocatedProtectedVmsDesired(protectedVms)
                        .setAllocatedProtectedVms(protectedVms)
                        .setAllocatedProtectedVmsForRtr(protectedVmsForRtr)
                        .setAllocatedProtectedVmsForRtrDesired(protectedVmsForRtr)
                        .setAllocatedEc2Instances(tenantEc2InstanceAllocation)
                        .setAllocatedEc2InstancesDesired(tenantEc2InstanceAllocation)
                        .setAllocatedPhysicalServers(tenantPhysicalServerAllocation)
                        .setAllocatedPhysicalServersDesired(tenantPhysicalServerAllocation)
                        .setAllocatedPhysicalWorkstations(tenantPhysicalWorkstationAllocation)
                        .setAllocatedPhysicalWorkstationsDesired(tenantPhysicalWorkstationAllocation)
                        .setAllocatedOffice365Users(tenantOffice365UserAllocation)
                        .setAllocatedOffice365UsersDesired(tenantOffice365UserAllocation)
                        .setAllocatedOracleDatabases(tenantOracleDatabaseAllocation)
                        .setAllocatedOracleDatabasesDesired(tenantOracleDatabaseAllocation)
                        .setAllocatedTotalNasSize(tenantNasSizeAllocation)
                        .setAllocatedTotalNasSizeDesired(tenantNasSizeAllocation)
                        .setAllocatedTotalNasSizeSubscription(tenantNasSizeSubscriptionAllocation)
                        .setAllocatedTotalNasSizeSubscriptionDesired(tenantNasSizeSubscriptionAllocation)
                        .setAllocatedForMonitoring(tenantAllocationForMonitoring)
                        .setAllocatedForMonitoringDesired(tenantAllocationForMonitoring);
                // Only the LicenseAllocationInfo is saved; the Tenant entity itself is not saved
                // here.
                gr.save(licenseAllocationInfo);
            } catch (NonUniqueItemException e) {
                alerter.error(e);
            }
        }
    }

    /**
     * Queues a task that updates the limited mode for all enabled tenants
     */
    @EventListener
    private void onLimitedModeEnter(LimitedModeEnter event) {
        // Either condition is enough here, unlike the exit handler, which needs both.
        if (MultitenancyInfoService.isMasterTenant() || MultitenancyInfoService.isMultitenancyModeEnabled()) {
            enqueue("services.mt.task.disable.all", factory -> {
                synchronized (LIMITED_MODE_LOCK) {
                    try {
                        // Any Throwable is reported through the alerter instead of escaping the
                        // queued task.
                        licensingService.updateLimitedModeForAllEnabledTenants();
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                }
            });
        }
    }

    /**
     * Queues a task that re-enables tenants which were disabled by limited mode
     */
    @EventListener
    private void onLimitedModeExit(LimitedModeExit event) {
        // Both conditions must hold: the node is the master tenant and multitenancy mode is
        // enabled.
        if (MultitenancyInfoService.isMasterTenant() && MultitenancyInfoService.isMultitenancyModeEnabled()) {
            enqueue("services.mt.task.enable.all.limited", factory -> {
                synchronized (LIMITED_MODE_LOCK) {
                    try {
                        // The request enables tenants with the old reason LIMITED and records
                        // MANUAL as the new reason. Because failOnError is false, one tenant's
                        // failure need not stop the rest.
                        SetEnabledStateRequest setEnabledRequest = new SetEnabledStateRequest()
                                .setEnable(true)
                                .setOldReason(MultitenancyConstants.STATE_CHANGE_REASON.LIMITED)
                                .setReason(MultitenancyConstants.STATE_CHANGE_REASON.MANUAL)
                                .setFailOnError(false);
                        manageTenantStateOperation.setEnabledState(setEnabledRequest);
                    } catch (MultitenancyServiceException e) {
                        alerter.error(e);
                    }
                }
            });
        }
    }

    /**
     * Resolves the task's display name from the message key with Lang.get and queues the closure
     * under the account from BasicAccountInfo.create().
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
        taskExecutorService.queue(
                Lang.get(taskNameKey),
                BasicAccountInfo.create(),
                closure);
    }
}
