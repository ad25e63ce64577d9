package com.company.product.services.licensing.core.integration;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.job.management.core.dao.JobDao;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.LicensedUnitsManagementService;
import com.company.product.services.licensing.allocation.call.AddJobStateRequest;
import com.company.product.services.licensing.allocation.call.IsJobInWorkloadLimitsRequest;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageRequest;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;
import com.company.product.services.util.logging.Alerter;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Shared rules of the licensing integrations whose units are counted from the job's sources
 * (VMs, users, databases...): the workload limit and the limit-state transitions.
 */
public abstract class AbstractSharedLicensingIntegration implements LicensingIntegration {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected LicensedUnitsManagementService licensedUnitsManagementService;

    /**
     * Reads the sources of a job (the vids of its job objects).
     */
    @Autowired
    protected JobDao jobDao;

    @Autowired
    @Qualifier("AlerterLicensing")
    protected Alerter alerter;

    /**
     * Records the licensed units behind the job's sources.
     */
    @Override
    public void addJobState(Job job) throws Exception {
        List<LicensedUnitIdentifier> sources = getJobObjectSourceInfo(job).getSourceItems();
        licensedUnitsManagementService.addJobState(new AddJobStateRequest(job.getId(), job.getHvType(), sources));
    }

    /**
     * Adds each identifier under its uuid, so a unit reached through several sources counts once
     * and keeps the protected items of all of them.
     */
    protected void addToMap(Map<String, LicensedUnitIdentifier> map, Set<LicensedUnitIdentifier> identifiers) {
        for (LicensedUnitIdentifier identifier : identifiers) {
            LicensedUnitIdentifier known = map.putIfAbsent(identifier.toUuid(), identifier);
            if (known != null) {
                known.addProtectedVids(identifier.getProtectedVids());
            }
        }
    }

    /**
     * On a workload licence every source counts against the one workload limit, together with the
     * workloads all other jobs use.
     */
    protected LicensingJobStatus.LIMIT_STATE determineWorkloadLimitViolationState(CheckLimitedItemUsageRequest request,
                                                                                 List<LicensedUnitIdentifier> jobSources) {
        Integer limit = request.getWorkloadsLimit();
        boolean inLimits = limit == null || licensedUnitsManagementService.isJobInWorkloadLimits(new IsJobInWorkloadLimitsRequest()
                .setJob(request.getJob())
                .setLimit(limit)
                .setNasSizeSubscriptionLimit(request.getNasSizeSubscriptionLimit())
                .setCurrentlyUsedWorkloads(jobSources)
                .setCurrentlyUsedPhysicalWorkstations(Collections.<LicensedUnitIdentifier>emptyList()));
        return determineVmLimitViolationState(request, AllocationInfo.UNIT_TYPE.WORKLOAD, limit, inLimits);
    }

    /**
     * A job within its limits is NORMAL. A job found over a limit first becomes VIOLATED; if it is
     * still over the limit at the next check it becomes VIOLATED_DISABLED. A disabled job stays so
     * until it is within its limits again.
     */
    protected LicensingJobStatus.LIMIT_STATE determineVmLimitViolationState(CheckLimitedItemUsageRequest request, AllocationInfo.UNIT_TYPE unitType,
                                                                           Integer maxCount, boolean isJobInLimits) {
        if (isJobInLimits) {
            return LicensingJobStatus.LIMIT_STATE.NORMAL;
        }
        LicensingJobStatus.LIMIT_STATE previous = request.getVmState();
        alerter.l7info("services.licensing.job.limit.exceeded", request.getJob() == null ? null : request.getJob().getName(), unitType, maxCount, previous);
        if (previous == null || previous == LicensingJobStatus.LIMIT_STATE.NORMAL) {
            return LicensingJobStatus.LIMIT_STATE.VIOLATED;
        }
        return LicensingJobStatus.LIMIT_STATE.VIOLATED_DISABLED;
    }
}
