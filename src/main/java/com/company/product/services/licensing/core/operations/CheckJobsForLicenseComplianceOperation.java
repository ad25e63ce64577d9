/*
 * Runs a licensing compliance scan over every job and raises hard alarms for the limits that the
 * scan finds violated. run hands off to checkAllJobsLicenseCompliance. While holding the lock on
 * the tenant's licensing state, that method resets per-job usage, checks each job through
 * CheckJobForLicenseComplianceOperation and collects the non-null statuses by job id, checking
 * already offending jobs only after the rest. Once the lock is released, generatePostScanAlarms
 * clears earlier limit alarms and groups the violating jobs by unit type, raising one alarm per
 * group plus one for protected VM count violators.
 */
package com.company.product.services.licensing.core.operations;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.event.EventConstants;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.model.AllocationInfo.UNIT_TYPE;
import com.company.product.services.licensing.core.exception.LicensingServiceException;
import com.company.product.services.licensing.core.integration.LicensingIntegration;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.events.LimitViolationHardAlarm;
import com.company.product.services.licensing.events.LimitVmProtectedViolationHardAlarm;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus.LIMIT_STATE;
import com.company.product.services.multitenancy.util.TenantLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CheckJobsForLicenseComplianceOperation extends AbstractLicensingOperation {

    /**
     * Performs the compliance check of a single job by id against the shared state; it is called
     * once per job during a scan.
     */
    @Autowired
    private CheckJobForLicenseComplianceOperation checkJobForLicenseComplianceOperation;

    public void run(final TenantLocal<LicensingState> state) throws LicensingServiceException {
        checkAllJobsLicenseCompliance(state);
    }

    /**
     * Any failure outside the per-job checks, including an Error, is wrapped in
     * LicensingServiceException; a failure in a single job is only logged, so the scan continues.
     */
    private void checkAllJobsLicenseCompliance(TenantLocal<LicensingState> state) throws LicensingServiceException {
        try {
            alerter.l7info("services.licensing.scan.start");
            long start = System.currentTimeMillis();
            // Keyed by job id, with insertion order following check order, so non-offending jobs
            // in name order come before the deferred offending ones.
            Map<Long, Pair<Job, LicensingJobStatus>> scanResult = new LinkedHashMap<>(5);
            // Locking the state object serialises the scan with other code that synchronises on
            // the same holder. When no state is loaded, the method returns before any job is
            // touched, no alarms are regenerated and the done message is not logged.
            synchronized (state) {
                if (state.get() == null)
                    return;
                final List<Job> jobs = gr.getAllSortedByName(Job.class);
                final List<Job> alreadyOffendingJobs = new ArrayList<>(4);
                // Usage is rebuilt before any job is checked, so each check sees current usage
                // rather than the previous scan's.
                resetUsageInfoState(jobs);
                for (Job job : jobs) {
                    try {
                        final LicensingJobStatus status = licensingJobStatusService.getFor(job);
                        // A null status counts as not offending, so such a job is checked in the
                        // first pass.
                        if (status != null && status.isInOffendingState()) {
                            // jobs already offending are rechecked after all others
                            alreadyOffendingJobs.add(job);
                            continue;
                        }
                        // A null result means nothing is recorded for this job, so it cannot
                        // contribute to any alarm.
                        final LicensingJobStatus result = checkJobForLicenseComplianceOperation.checkJob(job.getId(), state);
                        if (result != null)
                            scanResult.put(job.getId(), new ImmutablePair(job, result));
                    } catch (Throwable t) {
                        alerter.error(t); // do not fail the whole process because single job failed
                    }
                }
                // Second pass: jobs that were offending before the scan are checked only after
                // every other job has been evaluated in the first pass.
                for (Job job : alreadyOffendingJobs) {
                    try {
                        final LicensingJobStatus result = checkJobForLicenseComplianceOperation.checkJob(job.getId(), state);
                        if (result != null)
                            scanResult.put(job.getId(), new ImmutablePair(job, result));
                    } catch (Throwable t) {
                        alerter.error(t); // do not fail the whole process because single job failed
                    }
                }
            }
            // Alarms are generated after the lock is released, from the collected snapshot.
            generatePostScanAlarms(scanResult, state);
            // Elapsed time is in milliseconds since the scan started.
            alerter.l7info("services.licensing.scan.done", System.currentTimeMillis() - start);
            return;
        } catch (Throwable t) {
            throw new LicensingServiceException(t);
        }
    }

    private void generatePostScanAlarms(Map<Long, Pair<Job, LicensingJobStatus>> scanResult, TenantLocal<LicensingState> state) {
        final Map<UNIT_TYPE, List<Job>> violatorsPerUnitType = new HashMap<>();
        // A shared factory for computeIfAbsent, so each unit type gets its own list on first use.
        final Function<? super UNIT_TYPE, ? extends List<Job>> function = unit_type -> new ArrayList<>();
        // A set, so a job is listed once in the protected VM alarm; insertion order keeps scan
        // order.
        final Set<Job> limitProtectedVmCountViolators = new LinkedHashSet<>(3);
        // All limit violation alarms are dismissed first, so an alarm remains only if it is raised
        // again from this scan, and a job that became compliant no longer appears.
        alerter.dismissAlarmsWithName(LimitViolationHardAlarm.LIC6_UNIT_TYPE_TO_EVENT_NAME.values().toArray(new String[0])); // dismiss all previously generated limit violation alarms
        // Workload licenses look only at the VM state: a REAL_TIME_REPLICATION job goes under
        // WORKLOAD_FOR_RTR and any other job under WORKLOAD.
        if (state.get().isWorkloadLicense()) {
            for (Pair<Job, LicensingJobStatus> data : scanResult.values()) {
                if (LIMIT_STATE.VIOLATED_DISABLED.equals(data.getTwo().getVmState()))
                    violatorsPerUnitType.computeIfAbsent((data.getOne() != null && data.getOne().getType() == Job.TYPE.REAL_TIME_REPLICATION) ? UNIT_TYPE.WORKLOAD_FOR_RTR : UNIT_TYPE.WORKLOAD, function).add(data.getOne());
            }
        } else {
            // Other licenses check three states independently, so one job can land in several
            // groups. For example, a replication job with violated socket and VM states is added
            // to SOCKET_FOR_RTR and VM_FOR_RTR and appears in two alarms.
            final IntegrationHolder<LicensingIntegration> integrationHolder = integrationLocatorService.getIntegrations(LicensingIntegration.class);
            for (Pair<Job, LicensingJobStatus> data : scanResult.values()) {
                final LicensingJobStatus jobStatus = data.getTwo();
                final Job job = data.getOne();
                // Only VIOLATED_DISABLED counts as a violation; any other state leaves the job out
                // of the alarms.
                if (LIMIT_STATE.VIOLATED_DISABLED.equals(jobStatus.getSocketState()))
                    violatorsPerUnitType.computeIfAbsent((job.getType() == Job.TYPE.REAL_TIME_REPLICATION) ? UNIT_TYPE.SOCKET_FOR_RTR : UNIT_TYPE.SOCKET, function).add(job);
                if (LIMIT_STATE.VIOLATED_DISABLED.equals(data.getTwo().getProtectedVmState()))
                    limitProtectedVmCountViolators.add(data.getOne());
                if (LIMIT_STATE.VIOLATED_DISABLED.equals(jobStatus.getVmState())) {
                    // For non-replication jobs, the group is the allocation unit type reported by
                    // the licensing integration registered for the job's hypervisor type.
                    final UNIT_TYPE unitType = integrationHolder.get(job.getHvType()).getAllocationUnitType();
                    violatorsPerUnitType.computeIfAbsent((job.getType() == Job.TYPE.REAL_TIME_REPLICATION) ? UNIT_TYPE.VM_FOR_RTR : unitType, function).add(job);
                }
            }
        }

        // Raises one LimitViolationHardAlarm per unit type, listing its jobs in scan order and
        // carrying the product sales email from the branding resolver.
        for (UNIT_TYPE unitType : violatorsPerUnitType.keySet()) {
            final List<Job> jobs = violatorsPerUnitType.get(unitType);
            if (jobs == null || jobs.isEmpty())
                continue; // safeguard
            alerter.alarmError(EventConstants.SOURCE.LICENSING, new LimitViolationHardAlarm(jobs, unitType, brandingResolver.getProductSalesEmail()));
        }
        // Protected VM count violators share a single alarm of their own.
        if (!limitProtectedVmCountViolators.isEmpty())
            alerter.alarmError(EventConstants.SOURCE.LICENSING, new LimitVmProtectedViolationHardAlarm(new ArrayList<>(limitProtectedVmCountViolators)));
    }

    /**
     * Clears all job states held by the licensed units service, then recomputes usage for the
     * given jobs. A failure in the recompute is logged, and the scan goes on with the reset state.
     */
    private void resetUsageInfoState(List<Job> jobs) {
        licensedUnitsManagementService.resetAllJobStates();
        try {
            updateJobUsage(jobs);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

}
