/*
 * Tracks which licensed units each job and monitoring entry uses, per tenant, and checks jobs and
 * tenant allocations against license limits. The units are hosts with their socket counts, VMs,
 * EC2 instances, physical servers and workstations, Office 365 users, Oracle databases and NAS
 * byte sizes. Usage comes in through the add*Usage methods and through addJobState and
 * addMonitoringState, which hand the request to a ResourceUsageInfoManagementIntegration chosen by
 * hypervisor type. The count, getResourceUsage and isJobIn*Limits methods read the tenant-scoped
 * UsageInfo and the shared host snapshot maps, while allocateUnits and its siblings keep a
 * per-tenant AllocationInfo map. Most access to the shared maps happens under one static LOCK, and
 * the removal paths prune host snapshots that no tenant's jobs list any more.
 */
package com.company.product.services.licensing.allocation;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.LicensingUtils;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.call.AddJobStateRequest;
import com.company.product.services.licensing.allocation.call.AddMonitoringStateRequest;
import com.company.product.services.licensing.allocation.call.IsJobInWorkloadLimitsRequest;
import com.company.product.services.licensing.allocation.call.ResourceUsageResponse;
import com.company.product.services.licensing.allocation.integration.ResourceUsageInfoManagementIntegration;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.allocation.model.SupportData;
import com.company.product.services.licensing.allocation.model.UsageInfo;
import com.company.product.services.licensing.allocation.model.UsedHostInfo;
import com.company.product.services.licensing.allocation.model.UsedNasInfo;
import com.company.product.services.licensing.core.exception.LicenseNotEnoughUnits;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Implements TenantLifecycleAware so tenant enable, disable and remove events reach this service.
 * Enable can reload the allocation map; disable and remove drop the tenant's usage and allocation
 * and prune the shared host snapshots.
 */
@Service
public class LicensedUnitsManagementService implements TenantLifecycleAware {

    /**
     * Represents type of resource will be used.
     */
    public enum LICENSE_RESOURCE_TYPE {
        /**
         * In getCountUsedUnitAcrossAllTenants, SOCKET and the other two socket kinds share one
         * counted set across tenants, so each host adds its sockets once however many tenants list
         * it.
         */
        SOCKET,
        VM,
        EC2_INSTANCE,
        PHYSICAL_SERVER,
        PHYSICAL_WORKSTATION,
        OFFICE365,
        ORACLE_DB,
        /**
         * getCountUsedUnitAcrossAllTenants sends MONITORED_VM and VM_FOR_MONITORING down the same
         * path, getUsedMonitoredVmCount per tenant, so the two give the same number.
         */
        MONITORED_VM,
        SOCKET_FOR_RTR,
        VM_FOR_RTR,
        SOCKET_FOR_MONITORING,
        VM_FOR_MONITORING
    }

    /**
     * Licensing-specific alerter. Each isJobIn*Limits check logs its verdict and the numbers
     * behind it through l7info, prefixed by the job, whether the check passed or failed.
     */
    @Autowired
    @Qualifier("AlerterLicensing")
    private Alerter alerter;
    /**
     * Supplies the stored per-tenant allocation map to tenantEnable, and the enabled local tenants
     * that the across-all-tenants totals iterate over.
     */
    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    /**
     * Looked up on every addJobState and addMonitoringState call to find the integration
     * registered for the request's hypervisor type.
     */
    @Autowired
    IntegrationLocatorService integrationLocatorService;

    /**
     * Static, so every instance of the service synchronizes on the same monitor. Java monitors are
     * reentrant, which lets collectUsedItems lock again when a caller already holds LOCK without
     * deadlocking.
     */
    private static final Object LOCK = new Object();

    /**
     * Newest known snapshot per host UUID for non-RTR jobs, shared by all tenants. Socket totals
     * sum its values. removeMissingHosts drops hosts that no tenant's jobToHost still lists.
     */
    private final Map<String, UsedHostInfo> hostToInfo = new HashMap<>(20);
    /**
     * Host snapshots for monitoring entries. addMonitoringHostUsage fills it and
     * removeMonitoringMissingHosts prunes it against monitoringToHost; removeMissingHosts does not
     * touch it.
     */
    private final Map<String, UsedHostInfo> monitoringHostToInfo = new HashMap<>(20);
    /**
     * Plays the same role as hostToInfo for real-time replication jobs. addHostUsage updates both
     * maps for every host whatever the job type, and removeMissingHosts prunes this one against
     * jobToHostForRtr.
     */
    private final Map<String, UsedHostInfo> hostToInfoForRtr = new HashMap<>(20);

    /**
     * Allocation per tenant id. It is not final because tenantEnable swaps in the map from
     * MultitenancyInfoService. allocateUnits sums the other tenants' entries to decide whether a
     * new allocation fits.
     */
    private Map<String, AllocationInfo> tenantAllocationInfo = new HashMap<>(10);


    /**
     * Per-tenant UsageInfo holding the job-to-unit and monitoring-to-unit maps. get() reads the
     * current tenant and get(tid) a named one. eachTenantNoException runs a closure per tenant,
     * and the closures below read getUsageInfo() for the tenant being visited.
     */
    private final TenantLocal<UsageInfo> usageInfoHolder = new TenantLocal<UsageInfo>() {
        // Readers that find no stored value for a tenant get a fresh empty UsageInfo. After
        // remove() or resetAllJobStates, counting starts from nothing.
        @Override
        protected UsageInfo initialValue() {
            return new UsageInfo();
        }
    };

    /**
     * Reloads the allocation map only when multitenancy mode is on, the request is for the master
     * tenant, and it is a startup, import or switch. Any other enable keeps the current map. The
     * reference is swapped under LOCK so allocateUnits, which reads under LOCK, sees either the
     * old map or the new one.
     */
    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        if (MultitenancyInfoService.isMultitenancyModeEnabled() && request.isMasterTenant() && (request.isStartup() || request.isImport() || request.isSwitch())) {
            synchronized (LOCK) {
                tenantAllocationInfo = multitenancyInfoService.getTenantAllocationInfo();
            }
        }
    }

    /**
     * Drops the tenant's usage and allocation, then prunes host snapshots that only that tenant's
     * jobs listed. The pruning must come after the removal, or the tenant's own references would
     * keep its hosts alive. Monitoring host snapshots are not pruned here.
     */
    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        synchronized (LOCK) {
            usageInfoHolder.remove(request.getTid());
            tenantAllocationInfo.remove(request.getTid());
            removeMissingHosts();
        }
    }

    /**
     * Same cleanup as tenantDisable, applied when a tenant is removed.
     */
    @Override
    public void tenantRemove(TenantRemoveLifecycleRequest request) {
        synchronized (LOCK) {
            usageInfoHolder.remove(request.getTid());
            tenantAllocationInfo.remove(request.getTid());
            removeMissingHosts();
        }
    }

    /**
     * Builds a diagnostic snapshot under LOCK. The host map and allocation map are copied only
     * when the caller runs as master tenant and are null otherwise. The current tenant's UsageInfo
     * goes through UsageInfo.copyOf.
     */
    public SupportData getSupportData() {
        synchronized (LOCK) {
            UsageInfo usageInfo = usageInfoHolder.get();
            return new SupportData(MultitenancyInfoService.isMasterTenant() ? new HashMap<>(hostToInfo) : null,
                    MultitenancyInfoService.isMasterTenant() ? new HashMap<>(tenantAllocationInfo) : null,
                    UsageInfo.copyOf(usageInfo));
        }
    }

    /**
     * Drops the current tenant's whole UsageInfo, monitoring maps included, so its next read
     * starts empty. It then prunes hosts that no remaining tenant lists.
     */
    public void resetAllJobStates() {
        synchronized (LOCK) {
            usageInfoHolder.remove();
            removeMissingHosts();
        }
    }

    /**
     * Passes the request to the integration registered for request.getHvType(). LOCK is held for
     * the whole integration call, so the integration's work is serialized with all locked reads
     * and writes here.
     */
    public void addJobState(AddJobStateRequest request) {
        synchronized (LOCK) {
            ResourceUsageInfoManagementIntegration integration = integrationLocatorService.getIntegrations(ResourceUsageInfoManagementIntegration.class).get(request.getHvType());
            integration.addJobResourceUsage(request);
        }
    }

    /**
     * Current tenant's usage. Inside eachTenantNoException closures this is what yields each
     * visited tenant's UsageInfo.
     */
    private UsageInfo getUsageInfo() {
        return usageInfoHolder.get();
    }

    /**
     * Replaces the job's VM list rather than merging with it. RTR jobs go to jobToVmForRtr and
     * every other job type to jobToVm. It takes no lock of its own.
     */
    public void addSharedVmUsage(Long jobId, Collection<LicensedUnitIdentifier> usedVms, Job.TYPE jobType) {
        UsageInfo usageInfo = getUsageInfo();
        if (jobType == Job.TYPE.REAL_TIME_REPLICATION)
            usageInfo.getJobToVmForRtr().put(jobId, usedVms);
        else
            usageInfo.getJobToVm().put(jobId, usedVms);
    }

    /**
     * Records the hosts a job uses and refreshes the shared host snapshots. It takes no lock of
     * its own, yet writes the shared maps and runs pruning.
     */
    public void addHostUsage(Long jobId, Collection<UsedHostInfo> usedHosts, Job.TYPE jobType) {
        UsageInfo usageInfo = usageInfoHolder.get();

        List<LicensedUnitIdentifier> hostIds = new ArrayList<>(usedHosts.size());
        for (UsedHostInfo uhi : usedHosts) {
            String uuid = uhi.identifier().toUuid();
            hostIds.add(uhi.identifier());
            UsedHostInfo storedHostInfo = hostToInfo.get(uuid);
            UsedHostInfo storedHostInfoForRtr = hostToInfoForRtr.get(uuid);
            // Keeps whichever snapshot is newer by lastUpdate; an equal or older report is
            // ignored. Example: stored 2 sockets at t1, a report of 4 sockets at t2 > t1 replaces
            // it, and a later report stamped t0 < t1 leaves the 4 in place.
            if (storedHostInfo == null || storedHostInfo.lastUpdate().isBefore(uhi.lastUpdate())) {
                hostToInfo.put(uuid, uhi);
            }
            // The RTR map gets the same newest-wins update for every host, even for non-RTR jobs.
            // A host can therefore sit in both maps until removeMissingHosts drops it from the one
            // whose job lists no longer name it.
            if (storedHostInfoForRtr == null || storedHostInfoForRtr.lastUpdate().isBefore(uhi.lastUpdate())) {
                hostToInfoForRtr.put(uuid, uhi);
            }
        }
        // Only host identifiers are stored per job. Socket counts are later looked up by UUID in
        // the shared maps, so they always reflect the newest snapshot, not the one reported with
        // this job.
        if (jobType == Job.TYPE.REAL_TIME_REPLICATION)
            usageInfo.getJobToHostForRtr().put(jobId, hostIds);
        else
            usageInfo.getJobToHost().put(jobId, hostIds);
        // Runs after the job's list is replaced, so a job whose host list shrank releases hosts no
        // one else lists. Hosts just added survive because the new list names them.
        removeMissingHosts();
    }

    /**
     * Replaces the job's physical-server list in the current tenant's UsageInfo. Like the other
     * add*Usage setters it takes no lock.
     */
    public void addPhysicalServerUsage(Long jobId, Collection<LicensedUnitIdentifier> usedPhysicalServers) {
        UsageInfo usageInfo = getUsageInfo();
        usageInfo.getJobToPhysicalServer().put(jobId, usedPhysicalServers);
    }

    /**
     * Replaces the job's physical-workstation list; isJobInWorkloadLimits later converts these
     * counts to workloads through LicensingUtils.
     */
    public void addPhysicalWorkstationUsage(Long jobId, Collection<LicensedUnitIdentifier> usedPhysicalWorkstations) {
        UsageInfo usageInfo = getUsageInfo();
        usageInfo.getJobToPhysicalWorkstation().put(jobId, usedPhysicalWorkstations);
    }

    /**
     * Replaces the job's EC2 instance list in the current tenant's UsageInfo, without locking.
     */
    public void addEc2InstanceUsage(Long jobId, Collection<LicensedUnitIdentifier> usedEc2Instances) {
        UsageInfo usageInfo = getUsageInfo();
        usageInfo.getJobToEc2Instance().put(jobId, usedEc2Instances);
    }

    /**
     * Replaces the job's Office 365 user list in the current tenant's UsageInfo, without locking.
     */
    public void addOffice365UserUsage(Long jobId, Collection<LicensedUnitIdentifier> usedUsers) {
        UsageInfo usageInfo = getUsageInfo();
        usageInfo.getJobToOffice365User().put(jobId, usedUsers);
    }

    /**
     * Replaces the job's Oracle database list in the current tenant's UsageInfo, without locking.
     */
    public void addOracleDatabaseUsage(Long jobId, Collection<LicensedUnitIdentifier> usedOracleDatabases) {
        UsageInfo usageInfo = getUsageInfo();
        usageInfo.getJobToOracleDatabase().put(jobId, usedOracleDatabases);
    }

    /**
     * Stores UsedNasInfo objects rather than identifiers. The NAS totals later sum the values of
     * each one's jobIdsUsedSizeMap as byte counts.
     */
    public void addNasUsage(Long jobId, Collection<UsedNasInfo> usedNasInfo) {
        UsageInfo usageInfo = getUsageInfo();
        usageInfo.getJobToNas().put(jobId, usedNasInfo);
    }

    /**
     * Removes the job from every job-keyed map of the current tenant, then prunes hosts no job
     * lists any more. The monitoring maps are keyed by tenant rather than job and are left alone,
     * as is monitoringHostToInfo.
     */
    public void removeJobState(Long jobId) {
        synchronized (LOCK) {
            UsageInfo usageInfo = getUsageInfo();
            usageInfo.getJobToHost().remove(jobId);
            usageInfo.getJobToHostForRtr().remove(jobId);
            usageInfo.getJobToVm().remove(jobId);
            usageInfo.getJobToVmForRtr().remove(jobId);
            usageInfo.getJobToEc2Instance().remove(jobId);
            usageInfo.getJobToPhysicalServer().remove(jobId);
            usageInfo.getJobToOffice365User().remove(jobId);
            usageInfo.getJobToOracleDatabase().remove(jobId);
            usageInfo.getJobToNas().remove(jobId);
            removeMissingHosts();
        }

    }

    /**
     * Totals across all tenants. SOCKET sums the socket counts of every host snapshot; VM counts
     * distinct VM UUIDs over all tenants. The other unit kinds are added whichever mode is chosen.
     * Both protected-VM slots are passed as 0 and the NAS subscription slot as 0.
     */
    public AllocationInfo getUsedUnitCountTotal(LicensingConstants.LIMIT_MODE limitMode) {
        int allocated = 0;
        int allocatedForRtr = 0;
        int allocatedForMonitoring = 0;
        switch (limitMode) {
            case SOCKET:
                allocated = getUsedSocketCountTotal();
                allocatedForRtr = getUsedSocketCountTotalForRtr();
                allocatedForMonitoring = getUsedSocketCountTotalForMonitoring();
                break;
            case VM:
                allocated = getUsedVmCountTotal();
                allocatedForRtr = getUsedVmCountForRtrTotal();
                allocatedForMonitoring = getUsedVmCountForMonitoringTotal();
                break;
            // Any other limit mode throws FeatureNotSupportedException before the other unit kinds
            // are counted.
            default:
                throw new FeatureNotSupportedException();
        }
        int allocatedEc2Instance = getUsedEc2InstanceCountTotal();
        int allocatedPhysicalServer = getUsedPhysicalServerCountTotal();
        int allocatedPhysicalWorkstation = getUsedPhysicalWorkstationCountTotal();
        int allocatedOffice365User = getUsedOffice365UserCountTotal();
        int allocatedOracleDatabase = getUsedOracleDatabaseCountTotal();
        Long allocatedNasSize = getUsedNasCountTotal();
        return new AllocationInfo(allocated, 0, allocatedEc2Instance, allocatedPhysicalServer, allocatedPhysicalWorkstation, allocatedOffice365User, allocatedOracleDatabase, allocatedNasSize, allocatedForRtr, 0, allocatedForMonitoring, (long)0);
    }

    /**
     * Per-tenant counterpart of getUsedUnitCountTotal, with null tid meaning the current tenant.
     * The socket counters get null for the counted set, so each starts a fresh set and hosts are
     * deduplicated within this tenant only.
     */
    public AllocationInfo getUsedUnitCount(@N String tid, LicensingConstants.LIMIT_MODE limitMode) {
        int allocated = 0;
        int allocatedForRtr = 0;
        int allocatedForMonitoring = 0;
        switch (limitMode) {
            case SOCKET:
                allocated = getUsedSocketCount(tid, null);
                allocatedForRtr = getUsedSocketCountForRtr(tid, null);
                allocatedForMonitoring = getUsedSocketCountForMonitoring(tid, null);
                break;
            case VM:
                allocated = getUsedVmCount(tid);
                allocatedForRtr = getUsedVmCountForRtr(tid);
                allocatedForMonitoring = getUsedVmCountForMonitoring(tid);
                break;
            default:
                throw new FeatureNotSupportedException();
        }
        int allocatedEc2Instance = getUsedEc2InstanceCount(tid);
        int allocatedPhysicalServer = getUsedPhysicalServerCount(tid);
        int allocatedPhysicalWorkstation = getUsedPhysicalWorkstationCount(tid);
        int allocatedOffice365User = getUsedOffice365UserCount(tid);
        int allocatedOracleDatabase = getUsedOracleDatabaseCount(tid);
        Long allocatedNasSize = getUsedNasCount(tid);

        return new AllocationInfo(allocated, 0, allocatedEc2Instance, allocatedPhysicalServer, allocatedPhysicalWorkstation, allocatedOffice365User, allocatedOracleDatabase, allocatedNasSize, allocatedForRtr, 0, allocatedForMonitoring, (long)0);
    }

    /**
     * Walks the tenant's jobToHost and adds each host's socket count from hostToInfo once.
     * Example: job 1 uses A (2 sockets) and B (4), and job 2 uses B and C (1); the total is 2+4+1
     * = 7, because B is skipped the second time. A caller-supplied counted set is filled in place,
     * so hosts already counted for an earlier tenant add nothing.
     */
    public int getUsedSocketCount(@N String tid, Set<String> counted) {
        synchronized(LOCK) {
            UsageInfo usageInfo = tid == null ? usageInfoHolder.get() : usageInfoHolder.get(tid);
            counted = counted != null ? counted : new HashSet<>(5);
            int sockets = 0;
            for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToHost().values()) {
                for (LicensedUnitIdentifier ci : ciList) {
                    String hostUuid = ci.toUuid();
                    if (counted.contains(hostUuid)) {
                        continue;
                    }

                    // addHostUsage stores a host's snapshot before listing it for a job, and
                    // pruning only drops hosts that no job lists. Those two rules keep this lookup
                    // filled for every host reached here.
                    UsedHostInfo hostInfo = hostToInfo.get(hostUuid);
                    sockets += hostInfo.socketCount();
                    counted.add(hostUuid);
                }
            }
            return sockets;
        }
    }

    /**
     * Same counting as getUsedSocketCount, but it walks the tenant's monitoringToHost and takes
     * socket counts from monitoringHostToInfo.
     */
    public int getUsedSocketCountForMonitoring(@N String tid, Set<String> counted) {
        synchronized(LOCK) {
            UsageInfo usageInfo = tid == null ? usageInfoHolder.get() : usageInfoHolder.get(tid);
            counted = counted != null ? counted : new HashSet<>(5);
            int socketsForMonitoring = 0;
            for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getMonitoringToHost().values()) {
                for (LicensedUnitIdentifier ci : ciList) {
                    String hostUuid = ci.toUuid();
                    if (counted.contains(hostUuid)) {
                        continue;
                    }

                    UsedHostInfo hostInfo = monitoringHostToInfo.get(hostUuid);
                    socketsForMonitoring += hostInfo.socketCount();
                    counted.add(hostUuid);
                }
            }
            return socketsForMonitoring;
        }
    }

    /**
     * Sums every host snapshot regardless of tenant. The map is keyed by UUID, so a host used by
     * several jobs or tenants counts once.
     */
    public int getUsedSocketCountTotal() {
        synchronized(LOCK) {
            int sockets = 0;
            for (UsedHostInfo uhi : hostToInfo.values()) {
                sockets += uhi.socketCount();
            }
            return sockets;
        }
    }

    /**
     * RTR counterpart of getUsedSocketCountTotal over hostToInfoForRtr. Because addHostUsage fills
     * both maps, a host can appear here for a non-RTR job until pruning removes it.
     */
    public int getUsedSocketCountTotalForRtr() {
        synchronized(LOCK) {
            int socketsForRtr = 0;
            for (UsedHostInfo uhi : hostToInfoForRtr.values()) {
                socketsForRtr += uhi.socketCount();
            }
            return socketsForRtr;
        }
    }

    /**
     * Sums the monitoring host snapshots, one entry per host UUID across all tenants.
     */
    public int getUsedSocketCountTotalForMonitoring() {
        synchronized(LOCK) {
            int socketsForMonitoring = 0;
            for (UsedHostInfo uhi : monitoringHostToInfo.values()) {
                socketsForMonitoring += uhi.socketCount();
            }
            return socketsForMonitoring;
        }
    }

    /**
     * Collects, as UUID sets, what a tenant has in use for the ResourceUsageResponse, optionally
     * leaving out one job. A null tid means the current tenant. Host sets come in two scopes:
     * across all tenants, and for the tenant active on the calling thread.
     */
    public ResourceUsageResponse getResourceUsage(@N String tid, @N Long excludedJobId) {
        synchronized(LOCK) {
            Set<String> usedByOtherJobs;
            Set<String> usedByOtherJobsForRtr;

            // Resolved early because the host collection compares tenant ids while visiting
            // tenants and needs a concrete value to match against.
            tid = tid == null ? MultitenancyInfoService.getTenantIdentifier() : tid;

            UsageInfo usageInfo = usageInfoHolder.get(tid);
            // Without a job to exclude, the all-tenant host sets are the key views of the shared
            // snapshot maps, which after pruning hold every listed host. With a job to exclude,
            // the sets are rebuilt, skipping that job in tenant tid only.
            if (excludedJobId == null) {
                usedByOtherJobs = hostToInfo.keySet();
                usedByOtherJobsForRtr = hostToInfoForRtr.keySet();
            } else {
                usedByOtherJobs = collectHostsUsedByOtherJobs(tid, excludedJobId);
                usedByOtherJobsForRtr = collectHostsUsedByOtherJobsForRtr(tid, excludedJobId);
            }

            // These read getUsageInfo(), the tenant active on the calling thread, which need not
            // be tid when a tid is passed in.
            Set<String> usedByOtherJobsCurrentTenant = collectHostsUsedByOtherTenantJobs(excludedJobId);
            Set<String> usedByOtherJobsCurrentTenantForRtr = collectHostsUsedByOtherTenantJobsForRtr(excludedJobId);

            Set<String> usedVms = new HashSet<>();
            // Each per-kind loop below skips the excluded job and merges the other jobs' units
            // into a set, so a unit shared by two jobs appears once.
            for (Long jobId : usageInfo.getJobToVm().keySet()) {
                if (excludedJobId != null && jobId.equals(excludedJobId)) {
                    continue;
                }

                for (LicensedUnitIdentifier ci : usageInfo.getJobToVm().get(jobId)) {
                    usedVms.add(ci.toUuid());
                }
            }
            Set<String> usedVmsForRtr = new HashSet<>();
            for (Long jobId : usageInfo.getJobToVmForRtr().keySet()) {
                if (excludedJobId != null && jobId.equals(excludedJobId)) {
                    continue;
                }

                for (LicensedUnitIdentifier ci : usageInfo.getJobToVmForRtr().get(jobId)) {
                    usedVmsForRtr.add(ci.toUuid());
                }
            }

            Set<String> usedEc2Instances = new HashSet<>();
            for (Long jobId : usageInfo.getJobToEc2Instance().keySet()) {
                if (excludedJobId != null && jobId.equals(excludedJobId)) {
                    continue;
                }

                for (LicensedUnitIdentifier ci : usageInfo.getJobToEc2Instance().get(jobId)) {
                    usedEc2Instances.add(ci.toUuid());
                }
            }

            Set<String> usedPhysicalServers = new HashSet<>();
            for (Long jobId : usageInfo.getJobToPhysicalServer().keySet()) {
                if (excludedJobId != null && jobId.equals(excludedJobId)) {
                    continue;
                }

                for (LicensedUnitIdentifier ci : usageInfo.getJobToPhysicalServer().get(jobId)) {
                    usedPhysicalServers.add(ci.toUuid());
                }
            }

            Set<String> usedPhysicalWorkstations = new HashSet<>();
            for (Long jobId : usageInfo.getJobToPhysicalWorkstation().keySet()) {
                if (excludedJobId != null && jobId.equals(excludedJobId)) {
                    continue;
                }

                for (LicensedUnitIdentifier ci : usageInfo.getJobToPhysicalWorkstation().get(jobId)) {
                    usedPhysicalWorkstations.add(ci.toUuid());
                }
            }

            Set<String> usedOffice365Users = new HashSet<>();
            for (Long jobId : usageInfo.getJobToOffice365User().keySet()) {
                if (excludedJobId != null && jobId.equals(excludedJobId)) {
                    continue;
                }

                for (LicensedUnitIdentifier ci : usageInfo.getJobToOffice365User().get(jobId)) {
                    usedOffice365Users.add(ci.toUuid());
                }
            }

            Set<String> usedOracleDatabases = new HashSet<>();
            for (Long jobId : usageInfo.getJobToOracleDatabase().keySet()) {
                if (excludedJobId != null && jobId.equals(excludedJobId)) {
                    continue;
                }

                for (LicensedUnitIdentifier ci : usageInfo.getJobToOracleDatabase().get(jobId)) {
                    usedOracleDatabases.add(ci.toUuid());
                }
            }

            // The NAS entry is the tenant's summed used bytes written as a string, not a set of
            // share ids. The set holds that one number when it is not negative.
            Set<String> usedNas = new HashSet<>();
            long usedNasCount = getUsedNasCount(tid);
            if (usedNasCount >= 0) {
                usedNas.add(Long.toString(usedNasCount));
            }

            // Monitored VMs come from every monitoring entry of the tenant; no job exclusion
            // applies to them.
            Set<String> usedMonitoredVms = new HashSet<>();
            for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getMonitoringToVm().values()) {
                for (LicensedUnitIdentifier ci : ciList) {
                    usedMonitoredVms.add(ci.toUuid());
                }
            }

            // Monitoring hosts are split the same way: those of the calling thread's tenant, and
            // those of every tenant other than tid.
            Set<String> usedByMonitoringCurrentTenant = collectHostsUsedByCurrentTenantMonitoring();
            Set<String> usedMonitoringHost =  collectHostsUsedByMonitoring(tid);

            return new ResourceUsageResponse(usedByOtherJobsCurrentTenant, usedByOtherJobs, usedVms, usedEc2Instances, usedPhysicalServers, usedPhysicalWorkstations, usedOffice365Users, usedOracleDatabases, usedNas, usedByOtherJobsCurrentTenantForRtr, usedByOtherJobsForRtr, usedVmsForRtr, usedByMonitoringCurrentTenant, usedMonitoringHost, usedMonitoredVms);
        }
    }

    /**
     * Returns a fresh map of host UUID to socket count, so callers can change it without touching
     * the shared snapshot map.
     */
    public Map<String, Integer> getUsedHostsInfo() {
        synchronized(LOCK) {
            Map<String, Integer> result = new HashMap<>(hostToInfo.size());
            for (String uuid : hostToInfo.keySet()) {
                result.put(uuid, hostToInfo.get(uuid).socketCount());
            }
            return result;
        }
    }

    /**
     * Same as getUsedHostsInfo, built from the RTR snapshot map.
     */
    public Map<String, Integer> getUsedHostsInfoForRtr() {
        synchronized(LOCK) {
            Map<String, Integer> result = new HashMap<>(hostToInfoForRtr.size());
            for (String uuid : hostToInfoForRtr.keySet()) {
                result.put(uuid, hostToInfoForRtr.get(uuid).socketCount());
            }
            return result;
        }
    }

    /**
     * Same as getUsedHostsInfo, built from the monitoring snapshot map.
     */
    public Map<String, Integer> getUsedHostsInfoForMonitoring() {
        synchronized(LOCK) {
            Map<String, Integer> result = new HashMap<>(hostToInfo.size());
            for (String uuid : monitoringHostToInfo.keySet()) {
                result.put(uuid, monitoringHostToInfo.get(uuid).socketCount());
            }
            return result;
        }
    }

    /**
     * Counts distinct VM UUIDs across the tenant's jobs, so a VM in three jobs counts once. Unlike
     * the socket counters it takes no counted set, so calls for different tenants do not
     * deduplicate against each other.
     */
    public int getUsedVmCount(@N String tid) {
        synchronized(LOCK) {
            UsageInfo usageInfo = tid == null ? usageInfoHolder.get() : usageInfoHolder.get(tid);
            Set<String> counted = new HashSet<>(5);
            for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToVm().values()) {
                for (LicensedUnitIdentifier ci : ciList) {
                    counted.add(ci.toUuid());
                }
            }
            return counted.size();
        }
    }

    /**
     * Distinct VM count over the tenant's RTR jobs, deduplicated within the tenant only.
     */
    public int getUsedVmCountForRtr(@N String tid) {
        synchronized(LOCK) {
            UsageInfo usageInfo = tid == null ? usageInfoHolder.get() : usageInfoHolder.get(tid);
            Set<String> counted = new HashSet<>(5);
            for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToVmForRtr().values()) {
                for (LicensedUnitIdentifier ci : ciList) {
                    counted.add(ci.toUuid());
                }
            }
            return counted.size();
        }
    }

    /**
     * Distinct VM count over the tenant's monitoring entries. getUsedMonitoredVmCount below
     * computes the same value.
     */
    public int getUsedVmCountForMonitoring(@N String tid) {
        synchronized(LOCK) {
            UsageInfo usageInfo = tid == null ? usageInfoHolder.get() : usageInfoHolder.get(tid);
            Set<String> counted = new HashSet<>(5);
            for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getMonitoringToVm().values()) {
                for (LicensedUnitIdentifier ci : ciList) {
                    counted.add(ci.toUuid());
                }
            }
            return counted.size();
        }
    }

    /**
     * Distinct EC2 instance count over the tenant's jobs.
     */
    public int getUsedEc2InstanceCount(@N String tid) {
        synchronized(LOCK) {
            UsageInfo usageInfo = tid == null ? usageInfoHolder.get() : usageInfoHolder.get(tid);
            Set<String> counted = new HashSet<>(5);
            for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToEc2Instance().values()) {
                for (LicensedUnitIdentifier ci : ciList) {
                    counted.add(ci.toUuid());
                }
            }
            return counted.size();
        }
    }

    /**
     * Distinct physical server count over the tenant's jobs.
     */
    public int getUsedPhysicalServerCount(@N String tid) {
        synchronized(LOCK) {
            UsageInfo usageInfo = tid == null ? usageInfoHolder.get() : usageInfoHolder.get(tid);
            Set<String> counted = new HashSet<>(5);
            for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToPhysicalServer().values()) {
                for (LicensedUnitIdentifier ci : ciList) {
                    counted.add(ci.toUuid());
                }
            }
            return counted.size();
        }
    }

    /**
     * Distinct physical workstation count over the tenant's jobs, as raw units before any workload
     * conversion.
     */
    public int getUsedPhysicalWorkstationCount(@N String tid) {
        synchronized(LOCK) {
            UsageInfo usageInfo = tid == null ? usageInfoHolder.get() : usageInfoHolder.get(tid);
            Set<String> counted = new HashSet<>(5);
            for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToPhysicalWorkstation().values()) {
                for (LicensedUnitIdentifier ci : ciList) {
                    counted.add(ci.toUuid());
                }
            }
            return counted.size();
        }
    }

    /**
     * Distinct Office 365 user count over the tenant's jobs.
     */
    public int getUsedOffice365UserCount(@N String tid) {
        synchronized(LOCK) {
            UsageInfo usageInfo = tid == null ? usageInfoHolder.get() : usageInfoHolder.get(tid);
            Set<String> counted = new HashSet<>(5);
            for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToOffice365User().values()) {
                for (LicensedUnitIdentifier ci : ciList) {
                    counted.add(ci.toUuid());
                }
            }
            return counted.size();
        }
    }

    /**
     * Distinct Oracle database count over the tenant's jobs.
     */
    public int getUsedOracleDatabaseCount(@N String tid) {
        synchronized(LOCK) {
            UsageInfo usageInfo = tid == null ? usageInfoHolder.get() : usageInfoHolder.get(tid);
            Set<String> counted = new HashSet<>(5);
            for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToOracleDatabase().values()) {
                for (LicensedUnitIdentifier ci : ciList) {
                    counted.add(ci.toUuid());
                }
            }
            return counted.size();
        }
    }

    /**
     * Distinct monitored VM count for the tenant. getCountUsedUnitAcrossAllTenants uses it for
     * both monitored-VM kinds.
     */
    public int getUsedMonitoredVmCount(@N String tid) {
        synchronized(LOCK) {
            UsageInfo usageInfo = tid == null ? usageInfoHolder.get() : usageInfoHolder.get(tid);
            Set<String> counted = new HashSet<>(5);
            for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getMonitoringToVm().values()) {
                for (LicensedUnitIdentifier ci : ciList) {
                    counted.add(ci.toUuid());
                }
            }
            return counted.size();
        }
    }

    /**
     * RTR variant of getUsedSocketCount: walks jobToHostForRtr, takes socket counts from
     * hostToInfoForRtr, and shares the counted set the same way.
     */
    public int getUsedSocketCountForRtr(@N String tid, Set<String> counted) {
        synchronized(LOCK) {
            UsageInfo usageInfo = tid == null ? usageInfoHolder.get() : usageInfoHolder.get(tid);
            counted = counted != null ? counted : new HashSet<>(5);
            int socketsForRtr = 0;
            for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToHostForRtr().values()) {
                for (LicensedUnitIdentifier ci : ciList) {
                    String hostUuid = ci.toUuid();
                    if (counted.contains(hostUuid)) {
                        continue;
                    }

                    UsedHostInfo hostInfo = hostToInfoForRtr.get(hostUuid);
                    socketsForRtr += hostInfo.socketCount();
                    counted.add(hostUuid);
                }
            }
            return socketsForRtr;
        }
    }

    /**
     * Sums every byte value from each UsedNasInfo's jobIdsUsedSizeMap over all the tenant's jobs.
     * Nothing is deduplicated by share, and the result is 0 when the tenant has no NAS usage. It
     * runs without LOCK.
     */
    public long getUsedNasCount(@N String tid) {
        UsageInfo usageInfo = tid == null ? usageInfoHolder.get() : usageInfoHolder.get(tid);
        List<Long> listNasSize = new ArrayList<>();
        for (Collection<UsedNasInfo> ciList : usageInfo.getJobToNas().values()) {
            for (UsedNasInfo ci : ciList) {
                listNasSize.addAll(ci.jobIdsUsedSizeMap().values());
            }
        }
        return listNasSize.stream().mapToLong(aLong -> aLong).sum();
    }

    /**
     * Adds getUsedNasCount over the enabled local tenants only; tenants not in that map contribute
     * nothing.
     */
    public long getUsedNasCountAcrossAllTenants() {
        long usedNasSize = 0;
        Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenants();

        for (String tid : tenants.keySet()) {
            usedNasSize += getUsedNasCount(tid);
        }

        return usedNasSize;
    }

    /**
     * The closure runs per tenant through eachTenantNoException and reads each visited tenant's
     * UsageInfo. All tenants add into one set, so a VM used in two tenants counts once. The whole
     * pass runs under LOCK.
     */
    private int getUsedVmCountTotal() {
        synchronized(LOCK) {
            Set<String> counted = new HashSet<>(5);
            usageInfoHolder.eachTenantNoException(new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    UsageInfo usageInfo = getUsageInfo();
                    for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToVm().values()) {
                        for (LicensedUnitIdentifier ci : ciList) {
                            counted.add(ci.toUuid());
                        }
                    }
                    return null;
                }
            });
            return counted.size();
        }
    }

    /**
     * Cross-tenant distinct count of RTR VMs, built like getUsedVmCountTotal.
     */
    private int getUsedVmCountForRtrTotal() {
        synchronized(LOCK) {
            Set<String> counted = new HashSet<>(5);
            usageInfoHolder.eachTenantNoException(new RunAsClosure() {
                @Override
                public <T> T execute() {
                    UsageInfo usageInfo = getUsageInfo();
                    for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToVmForRtr().values()) {
                        for (LicensedUnitIdentifier ci : ciList) {
                            counted.add(ci.toUuid());
                        }
                    }
                    return null;
                }
            });
            return counted.size();
        }
    }

    /**
     * Cross-tenant distinct count of monitored VMs. This total does not remove VMs that jobs also
     * protect; getUsedMonitoredVmsCountTotal does.
     */
    private int getUsedVmCountForMonitoringTotal() {
        synchronized(LOCK) {
            Set<String> counted = new HashSet<>(5);
            usageInfoHolder.eachTenantNoException(new RunAsClosure() {
                @Override
                public <T> T execute() {
                    UsageInfo usageInfo = getUsageInfo();
                    for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getMonitoringToVm().values()) {
                        for (LicensedUnitIdentifier ci : ciList) {
                            counted.add(ci.toUuid());
                        }
                    }
                    return null;
                }
            });
            return counted.size();
        }
    }

    /**
     * Cross-tenant distinct count of EC2 instances.
     */
    private int getUsedEc2InstanceCountTotal() {
        synchronized(LOCK) {
            Set<String> counted = new HashSet<>(5);
            usageInfoHolder.eachTenantNoException(new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    UsageInfo usageInfo = getUsageInfo();
                    for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToEc2Instance().values()) {
                        for (LicensedUnitIdentifier ci : ciList) {
                            counted.add(ci.toUuid());
                        }
                    }
                    return null;
                }
            });
            return counted.size();
        }
    }

    /**
     * Cross-tenant distinct count of physical servers.
     */
    private int getUsedPhysicalServerCountTotal() {
        synchronized(LOCK) {
            Set<String> counted = new HashSet<>(5);
            usageInfoHolder.eachTenantNoException(new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    UsageInfo usageInfo = getUsageInfo();
                    for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToPhysicalServer().values()) {
                        for (LicensedUnitIdentifier ci : ciList) {
                            counted.add(ci.toUuid());
                        }
                    }
                    return null;
                }
            });
            return counted.size();
        }
    }

    /**
     * Cross-tenant distinct count of physical workstations.
     */
    private int getUsedPhysicalWorkstationCountTotal() {
        synchronized(LOCK) {
            Set<String> counted = new HashSet<>(5);
            usageInfoHolder.eachTenantNoException(new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    UsageInfo usageInfo = getUsageInfo();
                    for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToPhysicalWorkstation().values()) {
                        for (LicensedUnitIdentifier ci : ciList) {
                            counted.add(ci.toUuid());
                        }
                    }
                    return null;
                }
            });
            return counted.size();
        }
    }

    /**
     * Cross-tenant distinct count of Office 365 users. It reads usageInfoHolder.get() directly,
     * which is the same value getUsageInfo() would return.
     */
    private int getUsedOffice365UserCountTotal() {
        synchronized(LOCK) {
            Set<String> counted = new HashSet<>(5);
            usageInfoHolder.eachTenantNoException(new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    UsageInfo usageInfo = usageInfoHolder.get();
                    for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToOffice365User().values()) {
                        for (LicensedUnitIdentifier ci : ciList) {
                            counted.add(ci.toUuid());
                        }
                    }
                    return null;
                }
            });
            return counted.size();
        }
    }

    /**
     * Cross-tenant distinct count of Oracle databases.
     */
    public int getUsedOracleDatabaseCountTotal() {
        synchronized(LOCK) {
            Set<String> counted = new HashSet<>(5);
            usageInfoHolder.eachTenantNoException(new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    UsageInfo usageInfo = getUsageInfo();
                    for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToOracleDatabase().values()) {
                        for (LicensedUnitIdentifier ci : ciList) {
                            counted.add(ci.toUuid());
                        }
                    }
                    return null;
                }
            });
            return counted.size();
        }
    }

    /**
     * Unlike the counters, NAS sizes go into a list and are summed, so equal byte values from
     * different tenants or jobs are all kept in the total.
     */
    public Long getUsedNasCountTotal() {
        synchronized(LOCK) {
            ArrayList<Long> listNasSize = new ArrayList<>();
            usageInfoHolder.eachTenantNoException(new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    UsageInfo usageInfo = getUsageInfo();
                    for (Collection<UsedNasInfo> ciList : usageInfo.getJobToNas().values()) {
                        for (UsedNasInfo ci : ciList) {
                            listNasSize.addAll(ci.jobIdsUsedSizeMap().values());
                        }
                    }
                    return null;
                }
            });
            return listNasSize.stream().mapToLong(aLong -> aLong).sum();
        }
    }

    /**
     * Counts monitored VMs that no job of the same tenant protects. For each tenant, the VMs in
     * jobToVm are collected first and skipped among monitoringToVm. Example: a tenant's jobs cover
     * {A,B} and its monitoring covers {B,C}, so only C is added. The result set spans tenants, so
     * C monitored in two tenants counts once.
     */
    public int getUsedMonitoredVmsCountTotal() {
        synchronized(LOCK) {
            Set<String> counted = new HashSet<>(5);
            usageInfoHolder.eachTenantNoException(new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    UsageInfo usageInfo = getUsageInfo();
                    Set<String> countedForJob = new HashSet<>(5);
                    for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToVm().values()) {
                        for (LicensedUnitIdentifier ci : ciList) {
                            countedForJob.add(ci.toUuid());
                        }
                    }
                    for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getMonitoringToVm().values()) {
                        for (LicensedUnitIdentifier ci : ciList) {
                            if (!countedForJob.contains(ci.toUuid()))
                                counted.add(ci.toUuid());
                        }
                    }
                    return null;
                }
            });
            return counted.size();
        }
    }


    /**
     * Checks whether running the job keeps socket use within the tenant limit and within the
     * global limit. A null limit is not checked. Counting happens under LOCK; the verdict and the
     * alert come after the lock is released.
     */
    public boolean isJobInSocketLimits(@N Integer tenantLimit, @N Integer globalLimit,
                                       Job job, Collection<UsedHostInfo> currentlyUsed) {
        int usedByOtherJobsSockets = 0;
        int usedByOtherJobsCurrentTenantSockets = 0;
        int usedByJobSockets = 0;

        synchronized (LOCK) {
            Long jobId = job.getId();

            // The job's own hosts are removed from both other-jobs sets, so a host shared with
            // another job counts once, on the job's side.
            Set<String> excludeHostIdSet = new HashSet<>(5);
            for (UsedHostInfo uhi : currentlyUsed) {
                excludeHostIdSet.add(uhi.identifier().toUuid());
            }

            // Global scope covers every tenant's jobs except this job in the current tenant.
            // Tenant scope covers the current tenant's jobs except this job.
            Set<String> usedByOtherJobs = collectHostsUsedByOtherJobs(MultitenancyInfoService.getTenantIdentifier(), jobId);
            Set<String> usedByOtherJobsCurrentTenant = collectHostsUsedByOtherTenantJobs(jobId);

            usedByOtherJobs.removeAll(excludeHostIdSet);
            usedByOtherJobsCurrentTenant.removeAll(excludeHostIdSet);

            for (String uuid : usedByOtherJobs) {
                usedByOtherJobsSockets += hostToInfo.get(uuid).socketCount();
            }

            for (String uuid : usedByOtherJobsCurrentTenant) {
                usedByOtherJobsCurrentTenantSockets += hostToInfo.get(uuid).socketCount();
            }

            // For the job's own hosts, the newer of the reported and the stored snapshot supplies
            // the socket count, which matches the newest-wins rule in addHostUsage.
            for (UsedHostInfo uhi : currentlyUsed) {
                UsedHostInfo storedHostInfo = hostToInfo.get(uhi.identifier().toUuid());
                if (storedHostInfo == null || uhi.lastUpdate().isAfter(storedHostInfo.lastUpdate())) {
                    usedByJobSockets += uhi.socketCount();
                } else {
                    usedByJobSockets += storedHostInfo.socketCount();
                }
            }

        }


        // Example: other jobs in the tenant use 6 sockets and the job uses 4. A tenant limit of 8
        // fails (10 > 8), while a limit of 10 passes, since the test is <=.
        boolean okTenantLimit = tenantLimit == null || usedByOtherJobsCurrentTenantSockets + usedByJobSockets <= tenantLimit;
        boolean okGlobalLimit = globalLimit == null || usedByOtherJobsSockets + usedByJobSockets <= globalLimit;
        boolean jobIsFine = okTenantLimit && okGlobalLimit;

        // The alert carries the verdict, the job's sockets, both limits and both other-job totals.
        alerter.l7info(Options.prefixedBy(job), "services.licensing.job.socket.check.result", RenderingUtils.prettyBoolean(jobIsFine).toEnglishString(), usedByJobSockets, tenantLimit, globalLimit, usedByOtherJobsCurrentTenantSockets, usedByOtherJobsSockets);

        return jobIsFine;
    }

    /**
     * RTR variant of isJobInSocketLimits. It uses the RTR host lists and hostToInfoForRtr
     * throughout and applies the same exclusion, snapshot and null-limit rules.
     */
    public boolean isJobInSocketLimitsForRtr(@N Integer tenantLimit, @N Integer globalLimitForRtr,
                                             Job job, Collection<UsedHostInfo> currentlyUsed) {
        int usedByOtherJobsSockets = 0;
        int usedByOtherJobsCurrentTenantSockets = 0;
        int usedByJobSockets = 0;

        synchronized (LOCK) {
            Long jobId = job.getId();

            Set<String> excludeHostIdSet = new HashSet<>(5);
            for (UsedHostInfo uhi : currentlyUsed) {
                excludeHostIdSet.add(uhi.identifier().toUuid());
            }

            Set<String> usedByOtherJobs = collectHostsUsedByOtherJobsForRtr(MultitenancyInfoService.getTenantIdentifier(), jobId);
            Set<String> usedByOtherJobsCurrentTenant = collectHostsUsedByOtherTenantJobsForRtr(jobId);

            usedByOtherJobs.removeAll(excludeHostIdSet);
            usedByOtherJobsCurrentTenant.removeAll(excludeHostIdSet);

            for (String uuid : usedByOtherJobs) {
                usedByOtherJobsSockets += hostToInfoForRtr.get(uuid).socketCount();
            }

            for (String uuid : usedByOtherJobsCurrentTenant) {
                usedByOtherJobsCurrentTenantSockets += hostToInfoForRtr.get(uuid).socketCount();
            }

            for (UsedHostInfo uhi : currentlyUsed) {
                UsedHostInfo storedHostInfo = hostToInfoForRtr.get(uhi.identifier().toUuid());
                if (storedHostInfo == null || uhi.lastUpdate().isAfter(storedHostInfo.lastUpdate())) {
                    usedByJobSockets += uhi.socketCount();
                } else {
                    usedByJobSockets += storedHostInfo.socketCount();
                }
            }
        }

        boolean okTenantLimit = tenantLimit == null || usedByOtherJobsCurrentTenantSockets + usedByJobSockets <= tenantLimit;
        boolean okGlobalLimit = globalLimitForRtr == null || usedByOtherJobsSockets + usedByJobSockets <= globalLimitForRtr;
        boolean jobIsFine = okTenantLimit && okGlobalLimit;

        alerter.l7info(Options.prefixedBy(job), "services.licensing.job.socket.check.result.rtr", RenderingUtils.prettyBoolean(jobIsFine), usedByJobSockets, tenantLimit, globalLimitForRtr, usedByOtherJobsCurrentTenantSockets, usedByOtherJobsSockets);

        return jobIsFine;
    }

    /**
     * Current tenant only. The check counts distinct VMs of other jobs, leaving out the job's own,
     * adds the size of currentlyUsed and compares the sum to the limit. A null limit passes.
     */
    public boolean isJobInVmLimits(@N Integer limit, Job job, Collection<LicensedUnitIdentifier> currentlyUsed) {
        Set<String> usedByOtherJobs;

        synchronized (LOCK) {
            UsageInfo usageInfo = getUsageInfo();
            Map<Long, Collection<LicensedUnitIdentifier>> jobToVm = usageInfo.getJobToVm();
            usedByOtherJobs = collectUsedItems(job, currentlyUsed, jobToVm);
        }

        // Example: other jobs use {A,B} and the job uses {B,C}. collectUsedItems yields {A}, so 1
        // + 2 = 3 units count against the limit.
        boolean okLimit = limit == null || usedByOtherJobs.size() + currentlyUsed.size() <= limit;
        alerter.l7info(Options.prefixedBy(job), "services.licensing.job.vm.check.result", RenderingUtils.prettyBooleanEnglish(okLimit), currentlyUsed.size(), String.valueOf(limit), usedByOtherJobs.size());

        return okLimit;
    }

    /**
     * RTR variant of isJobInVmLimits over jobToVmForRtr, with the same counting and null-limit
     * rule.
     */
    public boolean isJobInVmLimitsForRtr(@N Integer limit, Job job, Collection<LicensedUnitIdentifier> currentlyUsed) {
        Set<String> usedByOtherJobs;
        synchronized (LOCK) {
            UsageInfo usageInfo = getUsageInfo();
            Map<Long, Collection<LicensedUnitIdentifier>> jobToVmForRtr = usageInfo.getJobToVmForRtr();
            usedByOtherJobs = collectUsedItems(job, currentlyUsed, jobToVmForRtr);
        }

        boolean okLimitForRtr = limit == null || usedByOtherJobs.size() + currentlyUsed.size() <= limit;
        alerter.l7info(Options.prefixedBy(job), "services.licensing.job.vm.check.result.rtr", RenderingUtils.prettyBoolean(okLimitForRtr), currentlyUsed.size(), String.valueOf(limit), usedByOtherJobs.size());

        return okLimitForRtr;
    }

    /**
     * Takes an int limit, so there is no unlimited case. Otherwise it counts like isJobInVmLimits,
     * over the tenant's EC2 instance lists.
     */
    public boolean isJobInEc2InstanceLimits(int limit, Job job, Collection<LicensedUnitIdentifier> currentlyUsed) {
        Set<String> usedByOtherJobs;

        synchronized (LOCK) {
            UsageInfo usageInfo = getUsageInfo();
            Map<Long, Collection<LicensedUnitIdentifier>> jobToVm = usageInfo.getJobToEc2Instance();
            usedByOtherJobs = collectUsedItems(job, currentlyUsed, jobToVm);
        }

        boolean okLimit = usedByOtherJobs.size() + currentlyUsed.size() <= limit;
        alerter.l7info(Options.prefixedBy(job), "services.licensing.job.instance.check.result", RenderingUtils.prettyBoolean(okLimit), currentlyUsed.size(), limit, usedByOtherJobs.size());

        return okLimit;
    }

    /**
     * Same counting as isJobInEc2InstanceLimits, over the tenant's physical server lists.
     */
    public boolean isJobInPhysicalServerLimits(int limit, Job job, Collection<LicensedUnitIdentifier> currentlyUsed) {
        Set<String> usedByOtherJobs;

        synchronized (LOCK) {
            UsageInfo usageInfo = getUsageInfo();
            Map<Long, Collection<LicensedUnitIdentifier>> jobToServer = usageInfo.getJobToPhysicalServer();
            usedByOtherJobs = collectUsedItems(job, currentlyUsed, jobToServer);
        }

        boolean okLimit = usedByOtherJobs.size() + currentlyUsed.size() <= limit;
        alerter.l7info(Options.prefixedBy(job), "services.licensing.job.physical.server.check.result", RenderingUtils.prettyBoolean(okLimit), currentlyUsed.size(), limit, usedByOtherJobs.size());

        return okLimit;
    }

    /**
     * Same counting over raw physical workstations, without the workload conversion that
     * isJobInWorkloadLimits applies.
     */
    public boolean isJobInPhysicalWorkstationLimits(int limit, Job job, Collection<LicensedUnitIdentifier> currentlyUsed) {
        Set<String> usedByOtherJobs;

        synchronized (LOCK) {
            UsageInfo usageInfo = getUsageInfo();
            Map<Long, Collection<LicensedUnitIdentifier>> jobToWorkstations = usageInfo.getJobToPhysicalWorkstation();
            usedByOtherJobs = collectUsedItems(job, currentlyUsed, jobToWorkstations);
        }

        boolean okLimit = usedByOtherJobs.size() + currentlyUsed.size() <= limit;
        alerter.l7info(Options.prefixedBy(job), "services.licensing.job.physical.workstation.check.result", RenderingUtils.prettyBoolean(okLimit), currentlyUsed.size(), limit, usedByOtherJobs.size());

        return okLimit;
    }

    /**
     * Counts workloads for the current tenant in one pool. The pool adds other jobs'
     * non-workstation workloads plus the job's own, the workstations converted by LicensingUtils,
     * and NAS usage converted from bytes, then compares the total to the limit with <=.
     */
    public boolean isJobInWorkloadLimits(IsJobInWorkloadLimitsRequest request) {
        Job job = request.getJob();
        int limit = request.getLimit();
        Collection<LicensedUnitIdentifier> currentlyUsedWorkloads = request.getCurrentlyUsedWorkloads();
        Collection<LicensedUnitIdentifier> currentlyUsedPhysicalWorkstations = request.getCurrentlyUsedPhysicalWorkstations();
        Set<String> usedWorkloadsIgnorePhysicalWorkstationsByOtherJobs;
        Set<String> usedPhysicalWorkstationsByOtherJobs;
        long usedSizeForNas;
        int usedWorkloadsForNas;

        synchronized (LOCK) {
            UsageInfo usageInfo = getUsageInfo();

            Map<Long, Collection<LicensedUnitIdentifier>> jobToWorkloadsIgnorePhysicalWorkstations = usageInfo.getJobToWorkloadsIgnorePhysicalWorkstations();
            Map<Long, Collection<LicensedUnitIdentifier>> jobToWorkstations = usageInfo.getJobToPhysicalWorkstation();
            // NAS bytes of every job in the tenant, the checked job included, are converted to
            // workloads against the subscription limit. The job is not excluded from this part.
            usedSizeForNas = calculateUsedNasSize(usageInfo.getJobToNas());
            usedWorkloadsForNas = LicensingUtils.calculatedUsedNasWorkloads(usedSizeForNas, request.getNasSizeSubscriptionLimit(), true);
            usedWorkloadsIgnorePhysicalWorkstationsByOtherJobs = collectUsedItems(job, currentlyUsedWorkloads, jobToWorkloadsIgnorePhysicalWorkstations);
            usedPhysicalWorkstationsByOtherJobs = collectUsedItems(job, currentlyUsedPhysicalWorkstations, jobToWorkstations);
        }

        int usedWorkloadsIgnorePhysicalWorkstations = usedWorkloadsIgnorePhysicalWorkstationsByOtherJobs.size() + currentlyUsedWorkloads.size();

        // Workstations are converted as one combined count, the job's plus the other jobs', before
        // being added to the total.
        int usedWorkloadsForPhysicalWorkstations = LicensingUtils.convertPhysicalWorkstationsToWorkloads(
                currentlyUsedPhysicalWorkstations.size() + usedPhysicalWorkstationsByOtherJobs.size());

        int totalUsed = usedWorkloadsIgnorePhysicalWorkstations + usedWorkloadsForPhysicalWorkstations + usedWorkloadsForNas;

        boolean okLimit = totalUsed <= limit;
        alerter.l7info(Options.prefixedBy(job), "services.licensing.job.workload.check.result", RenderingUtils.prettyBoolean(okLimit),
                currentlyUsedWorkloads.size(), currentlyUsedPhysicalWorkstations.size(), usedWorkloadsIgnorePhysicalWorkstationsByOtherJobs.size(),
                usedPhysicalWorkstationsByOtherJobs.size(), usedWorkloadsForNas, usedSizeForNas, totalUsed, limit, request.getNasSizeSubscriptionLimit());

        return okLimit;
    }

    /**
     * Computes the same byte sum as getUsedNasCount, but over a given map with no tenant lookup;
     * an empty map gives 0.
     */
    private long calculateUsedNasSize(Map<Long, Collection<UsedNasInfo>> jobToNas) {
        long usedNasSize = 0;
        for (Collection<UsedNasInfo> ciList : jobToNas.values()) {
            for (UsedNasInfo ci : ciList) {
                for (Long size : ci.jobIdsUsedSizeMap().values()) {
                    usedNasSize += size;
                }
            }
        }
        return usedNasSize;
    }

    /**
     * An empty currentlyUsed passes regardless of the limit, even when other jobs already exceed
     * it.
     */
    public boolean isJobInOffice365UserLimits(int limit, Job job, Collection<LicensedUnitIdentifier> currentlyUsed) {
        Set<String> usedByOtherJobs;

        synchronized (LOCK) {
            UsageInfo usageInfo = usageInfoHolder.get();
            Map<Long, Collection<LicensedUnitIdentifier>> jobToVm = usageInfo.getJobToOffice365User();
            usedByOtherJobs = collectUsedItems(job, currentlyUsed, jobToVm);
        }

        boolean okLimit = currentlyUsed.isEmpty() || usedByOtherJobs.size() + currentlyUsed.size() <= limit;
        alerter.l7info(Options.prefixedBy(job), "services.licensing.job.office365.user.check.result", RenderingUtils.prettyBoolean(okLimit),
                currentlyUsed.size(), limit, usedByOtherJobs.size());

        return okLimit;
    }

    /**
     * Same counting as isJobInEc2InstanceLimits, over the tenant's Oracle database lists.
     */
    public boolean isJobInOracleDatabaseLimits(int limit, Job job, Collection<LicensedUnitIdentifier> currentlyUsed) {
        Set<String> usedByOtherJobs;

        synchronized (LOCK) {
            UsageInfo usageInfo = getUsageInfo();
            Map<Long, Collection<LicensedUnitIdentifier>> jobToVm = usageInfo.getJobToOracleDatabase();
            usedByOtherJobs = collectUsedItems(job, currentlyUsed, jobToVm);
        }

        boolean okLimit = usedByOtherJobs.size() + currentlyUsed.size() <= limit;
        alerter.l7info(Options.prefixedBy(job), "services.licensing.job.oracle.database.check.result", RenderingUtils.prettyBoolean(okLimit),
                currentlyUsed.size(), limit, usedByOtherJobs.size());
        return okLimit;
    }

    /**
     * Only bytes are compared; currentlyUsed supplies just the count shown in the alert. Example:
     * 644245094400 bytes becomes 107374182400 after the deduction, which is then checked against
     * the limit. Values below the deduction are compared unchanged, and a null limit passes.
     */
    public boolean isJobInNasLimits(Long limit, Job job, Collection<LicensedUnitIdentifier> currentlyUsed, Long usedBytes) {
        // The first 500 GB (536870912000 bytes) are free and are not counted against the limit.
        if (usedBytes >= 536870912000L) {
            usedBytes = usedBytes - 536870912000L;
        }

        boolean okLimit = limit == null || usedBytes <= limit;
        alerter.l7info(Options.prefixedBy(job), "services.licensing.job.nas.check.result", RenderingUtils.prettyBoolean(okLimit), currentlyUsed.size(),
                limit, usedBytes);
        return okLimit;
    }

    /**
     * Returns UUIDs that jobs other than the given one list and that the job itself does not use,
     * so overlap counts once, on the job's side. A null job id matches no entry, so then no job is
     * skipped.
     */
    private Set<String> collectUsedItems(Job job, Collection<LicensedUnitIdentifier> currentlyUsed,
                                         Map<Long, Collection<LicensedUnitIdentifier>> jobToItem) {
        Set<String> usedByOtherJobs = new HashSet<>();

        synchronized (LOCK) {
            Long jobId = job.getId();

            Set<String> excludeSet = new HashSet<>(5);

            for (LicensedUnitIdentifier ci : currentlyUsed) {
                excludeSet.add(ci.toUuid());
            }

            for (Long id : jobToItem.keySet()) {
                if (id.equals(jobId)) {
                    continue;
                }
                for (LicensedUnitIdentifier ci : jobToItem.get(id)) {
                    String uuid = ci.toUuid();
                    if (excludeSet.contains(uuid)) {
                        continue;
                    }
                    usedByOtherJobs.add(uuid);
                }
            }

        }

        return usedByOtherJobs;
    }

    /**
     * Allocate licensed units for tenant. Not allocate if the sum of total units exceed limit.
     * Throw LicenseNotEnoughUnits if exceed.
     */
    public void allocateUnits(String tid, @N Integer limitShared, LicensingConstants.LIMIT_MODE typeShared, @N Integer limitEc2Instance, @N Integer limitPhysicalServer, @N Integer limitPhysicalWorkstation,
                              @N Integer limitOffice365User, @N Integer limitOracleDatabase, @N Long limitNasSize, boolean isWorkloadLicense, AllocationInfo allocationInfo, @N Integer limitSharedForRtr,
                              @N Long limitNasSizeSubscription) throws LicenseNotEnoughUnits {
        // One lock covers reading the other tenants' allocations, all checks and the final put, so
        // two tenants allocating at once cannot both pass against the same remaining room.
        synchronized (LOCK) {
            String unitName = null;
            boolean exceedLimit = false;

            // Workload licenses compare this tenant's request plus all other tenants' allocations
            // against pooled limits. A failure here is only recorded: the Office 365 check is then
            // skipped, and the exception is thrown at the end.
            if (isWorkloadLicense) {
                Integer existingCount = 0;
                Integer existingCountForRtr = 0;
                Long existingNasSizeSubscription = 0L;

                // The entry for tid is skipped so that a re-allocation replaces the tenant's old
                // numbers instead of adding to them.
                for (Map.Entry<String, AllocationInfo> entry : tenantAllocationInfo.entrySet()) {
                    if (entry.getKey().equals(tid)) {
                        continue;
                    }
                    AllocationInfo existingAllocationInfo = entry.getValue();
                    existingCount += existingAllocationInfo.getAllocatedWorkloads();
                    existingCountForRtr += existingAllocationInfo.getAllocatedWorkloadsForRtr();
                    existingNasSizeSubscription += existingAllocationInfo.getAllocatedTotalNasSizeSubscription();
                }

                // The pooled check runs only when at least one of these limits is positive;
                // limitOffice365User is not part of it.
                boolean hasLimit = (limitShared != null && limitShared > 0) || (limitEc2Instance != null && limitEc2Instance > 0)
                        || (limitPhysicalServer != null && limitPhysicalServer > 0) || (limitPhysicalWorkstation != null && limitPhysicalWorkstation > 0)
                        || (limitOracleDatabase != null && limitOracleDatabase > 0) || (limitNasSize != null && limitNasSize > 0);
                Integer allocatedWorkload = allocationInfo.getAllocatedWorkloads();
                // Example: other tenants hold 40 workloads and this one asks for 15. With a shared
                // limit of 30, an EC2 limit of 20 and workstation and NAS conversions contributing
                // 0, the check is 55 > 50, so it fails.
                if (hasLimit && (allocatedWorkload + existingCount) > Utils.sum(new Integer[] {limitShared, limitEc2Instance, limitPhysicalServer, limitOracleDatabase})
                        + LicensingUtils.convertPhysicalWorkstationsToWorkloads(limitPhysicalWorkstation) + LicensingUtils.convertNasToWorkloads(limitNasSize, false)) {
                    exceedLimit = true;
                    unitName = Lang.get("services.licensing.allocation.unit.workloads");
                }

                boolean hasLimitForRtr = (limitSharedForRtr != null && limitSharedForRtr > 0);
                Integer allocatedWorkloadForRtr = allocationInfo.getAllocatedWorkloadsForRtr();
                // RTR workloads are checked separately against limitSharedForRtr. When both checks
                // fail, unitName ends up naming the RTR unit.
                if (hasLimitForRtr && (allocatedWorkloadForRtr + existingCountForRtr) > limitSharedForRtr) {
                    exceedLimit = true;
                    unitName = Lang.get("services.licensing.allocation.unit.workloads.rtr");
                }

                // Checked only when nothing has failed yet, so an earlier failure's unit name is
                // kept.
                if(!exceedLimit && limitNasSizeSubscription != null && (existingNasSizeSubscription + allocationInfo.getAllocatedTotalNasSizeSubscription()) > limitNasSizeSubscription) {
                    exceedLimit = true;
                    unitName = Lang.get("services.licensing.allocation.unit.file.shares.subscription");
                }
            } else {
                switch (typeShared) {
                    case SOCKET:
                        // In SOCKET mode only this tenant's request is compared with the limit;
                        // other tenants' socket allocations are not added. This fits
                        // getAllocatedUnitTotal, which takes the maximum rather than the sum for
                        // sockets.
                        if (limitShared != null) {
                            if (allocationInfo.getAllocated() > limitShared) {
                                exceedLimit = true;
                                unitName = Lang.get("services.licensing.allocation.unit.sockets");
                            }
                        }
                        if (limitSharedForRtr != null) {
                            if (allocationInfo.getAllocatedForRtr() > limitSharedForRtr) {
                                exceedLimit = true;
                                unitName = Lang.get("services.licensing.allocation.unit.sockets.rtr");
                            }
                        }
                        break;
                    case VM:
                        // VM mode adds the other tenants' VMs. Example: others hold 30 and 20,
                        // this tenant asks for 15, and the limit is 60; 65 > 60 throws.
                        int existingCount = 0;
                        int existingCountForRtr = 0;

                        for (Map.Entry<String, AllocationInfo> entry : tenantAllocationInfo.entrySet()) {
                            if (entry.getKey().equals(tid)) {
                                continue;
                            }
                            existingCount += entry.getValue().getAllocated();
                            existingCountForRtr += entry.getValue().getAllocatedForRtr();
                        }

                        if (limitShared != null) {
                            if ((existingCount + allocationInfo.getAllocated()) > limitShared) {
                                exceedLimit = true;
                                unitName = Lang.get("services.licensing.allocation.unit.vms");
                            }
                        }

                        if (limitSharedForRtr != null) {
                            if ((existingCountForRtr + allocationInfo.getAllocatedForRtr()) > limitSharedForRtr) {
                                exceedLimit = true;
                                unitName = Lang.get("services.licensing.allocation.unit.vms.rtr");
                            }
                        }
                        break;
                    default:
                        throw new FeatureNotSupportedException();
                }

                // Shared-unit failures throw here, before the other unit kinds are summed.
                if (exceedLimit) {
                    throw new LicenseNotEnoughUnits(Lang.get("services.licensing.allocation.exceed.limit", unitName));
                }

                //other units
                int ec2ExistingCount = 0;
                int physicalServerExistingCount = 0;
                int physicalWorkstationExistingCount = 0;
                int oracleDatabaseCount = 0;
                Long maxNasSize = (long)0;

                // The other tenants' allocations of each remaining kind are summed in one pass,
                // again skipping tid.
                for (Map.Entry<String, AllocationInfo> entry : tenantAllocationInfo.entrySet()) {
                    if (entry.getKey().equals(tid)) {
                        continue;
                    }
                    ec2ExistingCount += entry.getValue().getAllocatedEc2Instances();
                    physicalServerExistingCount += entry.getValue().getAllocatedPhysicalServers();
                    physicalWorkstationExistingCount += entry.getValue().getAllocatedPhysicalWorkstations();
                    oracleDatabaseCount += entry.getValue().getAllocatedOracleDatabases();
                    maxNasSize += entry.getValue().getAllocatedTotalNasSize();
                }

                // EC2 is checked first and without a guard. Each later kind runs only if none
                // before it failed, so the message names the first kind that failed.
                if (limitEc2Instance != null) {
                    if ((ec2ExistingCount + allocationInfo.getAllocatedEc2Instances()) > limitEc2Instance) {
                        exceedLimit = true;
                        unitName = Lang.get("services.licensing.allocation.unit.ec2.instances");
                    }
                }

                if (!exceedLimit && limitPhysicalServer != null) {
                    if ((physicalServerExistingCount + allocationInfo.getAllocatedPhysicalServers()) > limitPhysicalServer) {
                        exceedLimit = true;
                        unitName = Lang.get("services.licensing.allocation.unit.physical.servers");
                    }
                }

                if (!exceedLimit && limitPhysicalWorkstation != null) {
                    if ((physicalWorkstationExistingCount + allocationInfo.getAllocatedPhysicalWorkstations()) > limitPhysicalWorkstation) {
                        exceedLimit = true;
                        unitName = Lang.get("services.licensing.allocation.unit.physical.workstations");
                    }
                }

                if (!exceedLimit && limitOracleDatabase != null) {
                    if ((oracleDatabaseCount + allocationInfo.getAllocatedOracleDatabases()) > limitOracleDatabase) {
                        exceedLimit = true;
                        unitName = Lang.get("services.licensing.allocation.unit.oracle.databases");
                    }
                }

                if (!exceedLimit && limitNasSize != null) {
                    if ((maxNasSize + allocationInfo.getAllocatedTotalNasSize()) > limitNasSize) {
                        exceedLimit = true;
                        unitName = Lang.get("services.licensing.allocation.unit.file.shares");
                    }
                }
            }

            //set count office365 user
            int office365UserCount = 0;

            // Office 365 users are summed and checked in both license modes, but only when no
            // earlier check failed.
            for (Map.Entry<String, AllocationInfo> entry : tenantAllocationInfo.entrySet()) {
                if (entry.getKey().equals(tid)) {
                    continue;
                }
                office365UserCount += entry.getValue().getAllocatedOffice365Users();
            }

            if (!exceedLimit && limitOffice365User != null) {
                if ((office365UserCount + allocationInfo.getAllocatedOffice365Users()) > limitOffice365User) {
                    exceedLimit = true;
                    unitName = Lang.get("services.licensing.allocation.unit.office365.users");
                }
            }



            // Reached with a failure from the workload branch or from the non-shared kinds; the
            // message names the recorded unit.
            if (exceedLimit) {
                throw new LicenseNotEnoughUnits(Lang.get("services.licensing.allocation.exceed.limit", unitName));
            }
            // A new AllocationInfo is built field by field from the request and stored, replacing
            // any earlier entry for tid. Nothing is stored when an exception was thrown.
            AllocationInfo completedAllocationInfo = new AllocationInfo(allocationInfo.getAllocated(), allocationInfo.getAllocatedProtectedVms(),
                    allocationInfo.getAllocatedEc2Instances(), allocationInfo.getAllocatedPhysicalServers(), allocationInfo.getAllocatedPhysicalWorkstations(),
                    allocationInfo.getAllocatedOffice365Users(), allocationInfo.getAllocatedOracleDatabases(), allocationInfo.getAllocatedTotalNasSize(), allocationInfo.getAllocatedForRtr(),
                    allocationInfo.getAllocatedProtectedVmsForRtr(), allocationInfo.getAllocatedForMonitoring(), allocationInfo.getAllocatedTotalNasSizeSubscription());
            tenantAllocationInfo.put(tid, completedAllocationInfo);
        }
    }

    /**
     * Stores the allocation without any limit check, unlike allocateUnits.
     */
    public void setAllocatedUnits(String tid, AllocationInfo allocationInfo) {
        synchronized (LOCK) {
            tenantAllocationInfo.put(tid, allocationInfo);
        }
    }

    /**
     * Drops the tenant's allocation so later allocateUnits calls no longer count it among the
     * other tenants.
     */
    public void removeAllocatedUnits(String tid) {
        synchronized (LOCK) {
            tenantAllocationInfo.remove(tid);
        }
    }

    /**
     * Returns the stored object itself, or null when the tenant has no entry.
     */
    public AllocationInfo getAllocatedUnits(String tid) {
        synchronized (LOCK) {
            return tenantAllocationInfo.get(tid);
        }
    }

    /**
     * Combines all tenants' allocations. In SOCKET mode the shared counts take the largest single
     * tenant value; in VM mode they are summed. Example: tenants with 4 and 6 give 6 in SOCKET
     * mode and 10 in VM mode. Both protected-VM slots are 0.
     */
    public AllocationInfo getAllocatedUnitTotal(LicensingConstants.LIMIT_MODE type) {
        int allocated = 0;
        int allocatedForRtr = 0;
        int allocatedForMonitoring = 0;
        int allocatedEc2Instances = 0;
        int allocatedPhysicalServers = 0;
        int allocatedPhysicalWorkstations = 0;
        int allocatedOffice365Users = 0;
        int allocatedOracleDatabases = 0;
        Long allocatedTotalNasSize = (long)0;
        Long allocatedTotalNasSizeSubscription = (long)0;

        synchronized (LOCK) {
            switch (type) {
                case SOCKET:
                    for (AllocationInfo allocationInfo : tenantAllocationInfo.values()) {
                        if (allocationInfo.getAllocated() > allocated) {
                            allocated = allocationInfo.getAllocated();
                        }
                        if (allocationInfo.getAllocatedForRtr() > allocatedForRtr) {
                            allocatedForRtr = allocationInfo.getAllocatedForRtr();
                        }
                        if (allocationInfo.getAllocatedForMonitoring() > allocatedForMonitoring) {
                            allocatedForMonitoring = allocationInfo.getAllocatedForMonitoring();
                        }
                    }
                    break;
                case VM:
                    for (AllocationInfo allocationInfo : tenantAllocationInfo.values()) {
                        allocated += allocationInfo.getAllocated();
                        allocatedForRtr += allocationInfo.getAllocatedForRtr();
                        allocatedForMonitoring += allocationInfo.getAllocatedForMonitoring();
                    }
                    break;
                default:
                    throw new FeatureNotSupportedException();
            }

            // Every other unit kind, including both NAS sizes, is summed in either mode.
            for (AllocationInfo allocationInfo : tenantAllocationInfo.values()) {
                allocatedEc2Instances += allocationInfo.getAllocatedEc2Instances();
                allocatedPhysicalServers += allocationInfo.getAllocatedPhysicalServers();
                allocatedPhysicalWorkstations += allocationInfo.getAllocatedPhysicalWorkstations();
                allocatedOffice365Users += allocationInfo.getAllocatedOffice365Users();
                allocatedOracleDatabases += allocationInfo.getAllocatedOracleDatabases();
                allocatedTotalNasSize += allocationInfo.getAllocatedTotalNasSize();
                allocatedTotalNasSizeSubscription += allocationInfo.getAllocatedTotalNasSizeSubscription();
            }
        }

        return new AllocationInfo(allocated, 0, allocatedEc2Instances, allocatedPhysicalServers,
                allocatedPhysicalWorkstations, allocatedOffice365Users, allocatedOracleDatabases, allocatedTotalNasSize, allocatedForRtr, 0, allocatedForMonitoring, allocatedTotalNasSizeSubscription);
    }

    /**
     * Cross-tenant set of hosts in jobToHost lists, leaving out only excludeJobId within tenant
     * jobTid. It takes no lock itself; every caller here holds LOCK.
     */
    private Set<String> collectHostsUsedByOtherJobs(final String jobTid, final Long excludeJobId) {
        final Set<String> usedHosts = new HashSet<>(hostToInfo.size());
        usageInfoHolder.eachTenantNoException(new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                UsageInfo usageInfo = getUsageInfo();
                String currentTid = MultitenancyInfoService.getTenantIdentifier();

                for (Long jobId : usageInfo.getJobToHost().keySet()) {
                    // The job is skipped only in the tenant matching jobTid, so a job with the
                    // same id in another tenant still counts.
                    if (currentTid.equals(jobTid) && jobId.equals(excludeJobId)) {
                        continue;
                    }

                    for (LicensedUnitIdentifier ci : usageInfo.getJobToHost().get(jobId)) {
                        usedHosts.add(ci.toUuid());
                    }
                }
                return null;
            }
        });

        return usedHosts;
    }

    /**
     * RTR variant of collectHostsUsedByOtherJobs over jobToHostForRtr.
     */
    private Set<String> collectHostsUsedByOtherJobsForRtr(final String jobTid, final Long excludeJobId) {
        final Set<String> usedHosts = new HashSet<>(hostToInfoForRtr.size());
        usageInfoHolder.eachTenantNoException(new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                UsageInfo usageInfo = getUsageInfo();
                String currentTid = MultitenancyInfoService.getTenantIdentifier();

                for (Long jobId : usageInfo.getJobToHostForRtr().keySet()) {
                    if (currentTid.equals(jobTid) && jobId.equals(excludeJobId)) {
                        continue;
                    }

                    for (LicensedUnitIdentifier ci : usageInfo.getJobToHostForRtr().get(jobId)) {
                        usedHosts.add(ci.toUuid());
                    }
                }
                return null;
            }
        });

        return usedHosts;
    }

    /**
     * Reads only the current tenant's jobToHost, skipping excludeJobId when one is given; there is
     * no pass over other tenants.
     */
    private Set<String> collectHostsUsedByOtherTenantJobs(Long excludeJobId) {
        final UsageInfo usageInfo = getUsageInfo();

        final Set<String> usedHosts = new HashSet<>(hostToInfo.size());
        for (Long jobId : usageInfo.getJobToHost().keySet()) {
            if (excludeJobId != null && jobId.equals(excludeJobId)) {
                continue;
            }

            for (LicensedUnitIdentifier ci : usageInfo.getJobToHost().get(jobId)) {
                usedHosts.add(ci.toUuid());
            }
        }
        return usedHosts;
    }

    /**
     * RTR variant over the current tenant's jobToHostForRtr, with the same exclusion.
     */
    private Set<String> collectHostsUsedByOtherTenantJobsForRtr(Long excludeJobId) {
        final UsageInfo usageInfo = getUsageInfo();

        final Set<String> usedHosts = new HashSet<>(hostToInfoForRtr.size());
        for (Long jobId : usageInfo.getJobToHostForRtr().keySet()) {
            if (excludeJobId != null && jobId.equals(excludeJobId)) {
                continue;
            }

            for (LicensedUnitIdentifier ci : usageInfo.getJobToHostForRtr().get(jobId)) {
                usedHosts.add(ci.toUuid());
            }
        }
        return usedHosts;
    }

    /**
     * Mark and sweep: every snapshot key starts as a removal candidate, any host still listed by
     * some tenant's jobs is taken off the list, and the rest are deleted. It takes no lock itself;
     * tenantDisable, tenantRemove, resetAllJobStates and removeJobState call it under LOCK.
     */
    private void removeMissingHosts() {
        final Set<String> removalCandidates = new HashSet<>(hostToInfo.keySet());
        final Set<String> removalCandidatesForRtr = new HashSet<>(hostToInfoForRtr.keySet());
        usageInfoHolder.eachTenantNoException(new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                UsageInfo usageInfo = getUsageInfo();

                for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToHost().values()) {
                    for (LicensedUnitIdentifier ci : ciList) {
                        removalCandidates.remove(ci.toUuid());
                    }
                }
                for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToHostForRtr().values()) {
                    for (LicensedUnitIdentifier ci : ciList) {
                        removalCandidatesForRtr.remove(ci.toUuid());
                    }
                }
                return null;
            }
        });

        // Removing through keySet deletes the entries from the maps themselves.
        hostToInfo.keySet().removeAll(removalCandidates);
        hostToInfoForRtr.keySet().removeAll(removalCandidatesForRtr);

    }

    /**
     * Replaces the monitored VM list stored under the given id in the current tenant's
     * monitoringToVm, without locking.
     */
    public void addMonitoredVmItemsUsage(Long tenantId, Collection<LicensedUnitIdentifier> monitoredVmItems) {
        UsageInfo usageInfo = getUsageInfo();
        usageInfo.getMonitoringToVm().put(tenantId, monitoredVmItems);
    }

    /**
     * Monitoring counterpart of addJobState: it dispatches by hypervisor type and holds LOCK for
     * the whole integration call.
     */
    public void addMonitoringState(AddMonitoringStateRequest request) {
        synchronized (LOCK) {
            ResourceUsageInfoManagementIntegration integration = integrationLocatorService.getIntegrations(ResourceUsageInfoManagementIntegration.class).get(request.getHvType());
            integration.addMonitoringResourceUsage(request);
        }
    }

    /**
     * Clears the current tenant's monitoring maps in place but leaves monitoringHostToInfo as it
     * is; the next addMonitoringHostUsage prunes it.
     */
    public void resetAllMonitoringStates() {
        synchronized (LOCK) {
            usageInfoHolder.get().getMonitoringToVm().clear();
            usageInfoHolder.get().getMonitoringToHost().clear();
        }
    }

    /**
     * Records monitoring hosts with the same newest-wins snapshot rule as addHostUsage, replaces
     * the list under tenantId, then prunes. It takes no lock of its own.
     */
    public void addMonitoringHostUsage(Long tenantId, Collection<UsedHostInfo> usedHosts) {
        List<LicensedUnitIdentifier> hostIds = new ArrayList<LicensedUnitIdentifier>(usedHosts.size());
        for (UsedHostInfo uhi : usedHosts) {
            String uuid = uhi.identifier().toUuid();
            hostIds.add(uhi.identifier());
            UsedHostInfo storedHostInfo = monitoringHostToInfo.get(uuid);

            if (monitoringHostToInfo.get(uuid) == null || storedHostInfo.lastUpdate().isBefore(uhi.lastUpdate())) {
                monitoringHostToInfo.put(uuid, uhi);
            }
        }
        UsageInfo usageInfo = usageInfoHolder.get();
        usageInfo.getMonitoringToHost().put(tenantId, hostIds);
        removeMonitoringMissingHosts();
    }

    /**
     * Mark and sweep over monitoringHostToInfo against every tenant's monitoringToHost, following
     * the same steps as removeMissingHosts.
     */
    private void removeMonitoringMissingHosts() {
        final Set<String> removalCandidates = new HashSet<>(monitoringHostToInfo.keySet());
        usageInfoHolder.eachTenantNoException(new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                UsageInfo usageInfo = getUsageInfo();

                for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getMonitoringToHost().values()) {
                    for (LicensedUnitIdentifier ci : ciList) {
                        removalCandidates.remove(ci.toUuid());
                    }
                }
                return null;
            }
        });
        monitoringHostToInfo.keySet().removeAll(removalCandidates);
    }

    /**
     * Counts the current tenant's workloads from all jobs, with none excluded. The total is the
     * distinct job VMs not in currentlyUsed plus every distinct workstation, converted to
     * workloads. The currentlyUsed units themselves are not added.
     */
    public int getTotalWorkloadUsedExceptMonitoring(Collection<LicensedUnitIdentifier> currentlyUsed) {
        Set<String> usedWorkloadsIgnorePhysicalWorkstationsByOtherJobs;
        Set<String> usedWorkstationsByOtherJobs;
        synchronized (LOCK) {
            UsageInfo usageInfo = getUsageInfo();

            Map<Long, Collection<LicensedUnitIdentifier>> jobToVm = usageInfo.getJobToVm();
            Map<Long, Collection<LicensedUnitIdentifier>> jobToWorkstations = usageInfo.getJobToPhysicalWorkstation();
            usedWorkloadsIgnorePhysicalWorkstationsByOtherJobs = collectUsedItems(currentlyUsed, jobToVm);
            usedWorkstationsByOtherJobs = collectUsedItems(Collections.emptyList(), jobToWorkstations);
        }

        int totalOtherUsed = usedWorkloadsIgnorePhysicalWorkstationsByOtherJobs.size() + LicensingUtils.convertPhysicalWorkstationsToWorkloads(usedWorkstationsByOtherJobs.size());
        return totalOtherUsed;
    }

    /**
     * Same filtering as the job-aware collectUsedItems, except that no job is skipped: every entry
     * counts unless its UUID is in currentlyUsed.
     */
    private Set<String> collectUsedItems(Collection<LicensedUnitIdentifier> currentlyUsed,
                                         Map<Long, Collection<LicensedUnitIdentifier>> jobToItem) {
        Set<String> usedByOtherJobs = new HashSet<>();

        synchronized (LOCK) {

            Set<String> excludeSet = new HashSet<>(5);

            for (LicensedUnitIdentifier ci : currentlyUsed) {
                excludeSet.add(ci.toUuid());
            }

            for (Long id : jobToItem.keySet()) {
                for (LicensedUnitIdentifier ci : jobToItem.get(id)) {
                    String uuid = ci.toUuid();
                    if (excludeSet.contains(uuid)) {
                        continue;
                    }
                    usedByOtherJobs.add(uuid);
                }
            }
        }
        return usedByOtherJobs;
    }

    /**
     * Returns how many sockets the current tenant's jobs plus the given monitoring hosts go over
     * tenantLimit. The result is 0 when there is no limit and negative when under it. Example:
     * jobs use 5 sockets outside the set and the monitoring hosts 4; a limit of 8 gives 1, and a
     * limit of 12 gives -3.
     */
    public int getTotalExceedMonitoringInSocketLimits(@N Integer tenantLimit, Collection<UsedHostInfo> currentlyUsed) {
        int usedByOtherJobsCurrentTenantSockets = 0;
        int usedByMonitoringSockets = 0;

        synchronized (LOCK) {
            Set<String> excludeHostIdSet = new HashSet<>(5);
            for (UsedHostInfo uhi : currentlyUsed) {
                excludeHostIdSet.add(uhi.identifier().toUuid());
            }

            Set<String> usedByOtherJobs = collectHostsUsedByJobs();
            Set<String> usedByOtherJobsCurrentTenant = collectHostsUsedByTenantJobs();

            usedByOtherJobs.removeAll(excludeHostIdSet);
            usedByOtherJobsCurrentTenant.removeAll(excludeHostIdSet);

            for (String uuid : usedByOtherJobsCurrentTenant) {
                usedByOtherJobsCurrentTenantSockets += hostToInfo.get(uuid).socketCount();
            }

            // Uses the newer of the reported and the stored snapshot for each monitoring host, as
            // the job checks do.
            for (UsedHostInfo uhi : currentlyUsed) {
                UsedHostInfo storedHostInfo = hostToInfo.get(uhi.identifier().toUuid());
                if (storedHostInfo == null || uhi.lastUpdate().isAfter(storedHostInfo.lastUpdate())) {
                    usedByMonitoringSockets += uhi.socketCount();
                } else {
                    usedByMonitoringSockets += storedHostInfo.socketCount();
                }
            }

        }


        int totalItemExceed = tenantLimit == null ? 0 : usedByOtherJobsCurrentTenantSockets + usedByMonitoringSockets - tenantLimit;
        return totalItemExceed;
    }

    /**
     * Cross-tenant set of every host in any jobToHost list, with no exclusion.
     */
    private Set<String> collectHostsUsedByJobs() {
        final Set<String> usedHosts = new HashSet<>(hostToInfo.size());
        usageInfoHolder.eachTenantNoException(new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                UsageInfo usageInfo = getUsageInfo();

                for (Long jobId : usageInfo.getJobToHost().keySet()) {
                    for (LicensedUnitIdentifier ci : usageInfo.getJobToHost().get(jobId)) {
                        usedHosts.add(ci.toUuid());
                    }
                }
                return null;
            }
        });

        return usedHosts;
    }

    /**
     * The current tenant's job hosts, with no exclusion.
     */
    private Set<String> collectHostsUsedByTenantJobs() {
        final UsageInfo usageInfo = getUsageInfo();

        final Set<String> usedHosts = new HashSet<>(hostToInfo.size());
        for (Long jobId : usageInfo.getJobToHost().keySet()) {
            for (LicensedUnitIdentifier ci : usageInfo.getJobToHost().get(jobId)) {
                usedHosts.add(ci.toUuid());
            }
        }
        return usedHosts;
    }

    /**
     * Monitoring hosts of every tenant except tenantId, compared by the visited tenant's
     * identifier.
     */
    private Set<String> collectHostsUsedByMonitoring(final String tenantId) {
        final Set<String> usedHosts = new HashSet<>(hostToInfo.size());
        usageInfoHolder.eachTenantNoException(new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                String currentTenant = MultitenancyInfoService.getTenantIdentifier();
                if (!currentTenant.equals(tenantId)) {
                    UsageInfo usageInfo = getUsageInfo();

                    for (Long tId : usageInfo.getMonitoringToHost().keySet()) {
                        for (LicensedUnitIdentifier ci : usageInfo.getMonitoringToHost().get(tId)) {
                            usedHosts.add(ci.toUuid());
                        }
                    }
                }
                return null;
            }
        });

        return usedHosts;
    }


    /**
     * Monitoring hosts of the tenant active on the calling thread.
     */
    private Set<String> collectHostsUsedByCurrentTenantMonitoring() {
        final UsageInfo usageInfo = getUsageInfo();

        final Set<String> usedHosts = new HashSet<>(hostToInfo.size());
        for (Long tId : usageInfo.getMonitoringToHost().keySet()) {
            for (LicensedUnitIdentifier ci : usageInfo.getMonitoringToHost().get(tId)) {
                usedHosts.add(ci.toUuid());
            }
        }
        return usedHosts;
    }

    /**
     * Counts items of currentlyUsed that no job of the current tenant lists in jobToVm. Example:
     * currentlyUsed {A,B,C} with jobs covering {B} gives 2.
     */
    public int getTotalWorkloadUsedOnlyMonitoring(Collection<LicensedUnitIdentifier> currentlyUsed) {
        Set<String> usedByOnlyMonitoring = new HashSet<>(5);
        synchronized (LOCK) {
            UsageInfo usageInfo = getUsageInfo();

            Map<Long, Collection<LicensedUnitIdentifier>> jobToVm = usageInfo.getJobToVm();

            for (LicensedUnitIdentifier ci : currentlyUsed) {
                usedByOnlyMonitoring.add(ci.toUuid());
            }

            for (Long id : jobToVm.keySet()) {
                for (LicensedUnitIdentifier ci : jobToVm.get(id)) {
                    String uuid = ci.toUuid();
                    usedByOnlyMonitoring.remove(uuid);
                }
            }
        }
        return usedByOnlyMonitoring.size();
    }

    /**
     * Sums one unit kind over the enabled local tenants. Each per-tenant call locks on its own, so
     * the tenants are read one after another rather than as a single locked snapshot. Unknown
     * kinds throw FeatureNotSupportedException.
     */
    public int getCountUsedUnitAcrossAllTenants(LICENSE_RESOURCE_TYPE type) {
        int resultCount = 0;
        final Set<String> counted = new HashSet<>(5);

        Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenants();
        // The socket kinds share one counted set across tenants, so a host used in several tenants
        // adds once. The other kinds are counted per tenant and summed, so a VM present in two
        // tenants adds twice.
        for (String tid : tenants.keySet()) {
            switch (type) {
                case SOCKET:
                    resultCount += getUsedSocketCount(tid, counted);
                    break;
                case VM:
                    resultCount += getUsedVmCount(tid);
                    break;
                case EC2_INSTANCE:
                    resultCount += getUsedEc2InstanceCount(tid);
                    break;
                case PHYSICAL_SERVER:
                    resultCount += getUsedPhysicalServerCount(tid);
                    break;
                case PHYSICAL_WORKSTATION:
                    resultCount += getUsedPhysicalWorkstationCount(tid);
                    break;
                case OFFICE365:
                    resultCount += getUsedOffice365UserCount(tid);
                    break;
                case ORACLE_DB:
                    resultCount += getUsedOracleDatabaseCount(tid);
                    break;
                case MONITORED_VM:
                // Both monitored-VM kinds take this one path and yield the same count.
                case VM_FOR_MONITORING:
                    resultCount += getUsedMonitoredVmCount(tid);
                    break;
                case SOCKET_FOR_RTR:
                    resultCount += getUsedSocketCountForRtr(tid, counted);
                    break;
                case VM_FOR_RTR:
                    resultCount += getUsedVmCountForRtr(tid);
                    break;
                case SOCKET_FOR_MONITORING:
                    resultCount += getUsedSocketCountForMonitoring(tid, counted);
                    break;
                default:
                    throw new FeatureNotSupportedException();
            }
        }
        return resultCount;
    }
}
