/*
 * Runs one licence compliance check for one job. It reads the tenant's loaded state, fetches the
 * job and its stored limit status (or starts one with all three states NORMAL), and sends the
 * licence limits, the master tenant's global socket limits and the stored states to the job
 * hypervisor's integration. It then merges the answer back into the status with violation dates,
 * saves it, and makes the job's licensed flag follow the saved status. It raises an alarm only
 * when the VM state moves into VIOLATED or VIOLATED_DISABLED.
 */
package com.company.product.services.licensing.core.operations;

import com.company.product.api.licensing.LicensingConstants.PROPERTY;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.core.exception.LicensingServiceException;
import com.company.product.services.licensing.core.integration.LicensingIntegration;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageRequest;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageResponse;
import com.company.product.services.licensing.core.model.LicensingState;
import com.company.product.services.licensing.events.JobLimitViolationHardAlarm;
import com.company.product.services.licensing.events.JobLimitViolationSoftAlarm;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus.LIMIT_STATE;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

/**
 * Checks one job against the limits of the loaded licensing state, through the licensing
 * integration of the job's hypervisor, and stores the resulting limit states. A job whose state
 * reaches VIOLATED_DISABLED is marked unlicensed (and so cannot run) until a later check finds it
 * within the limits again.
 */
@Component
public class CheckJobForLicenseComplianceOperation extends AbstractLicensingOperation {

    /**
     * @return the new status of the job, or null when the job does not exist, no state (or no
     *         licence) is loaded or it is in limited mode (the job is then marked unlicensed), or
     *         the job's hypervisor has no licensing integration
     */
    public LicensingJobStatus checkJob(Long jobId, TenantLocal<LicensingState> stateHolder) throws LicensingServiceException {
        try {
            final LicensingState state = stateHolder.get();
            if (state == null || !state.hasLicenseInstalled() || state.isLimitedMode()) {
                // no job runs without a licence or in limited mode (expired): a licensed job loses it
                final Job job = gr.get(Job.class, jobId);
                // A job whose flag is null or true is saved as unlicensed; one already false is
                // left as it is, so repeated checks in limited mode write nothing.
                if (job != null && !Boolean.FALSE.equals(job.getLicensed())) {
                    gr.save(job.setLicensed(false));
                }
                return null;
            }
            final Job job = gr.get(Job.class, jobId);
            if (job == null) {
                return null;
            }
            // The integration is picked by the job's hypervisor type; without one the job is not
            // checked, and its stored status and licensed flag stay unchanged.
            final LicensingIntegration integration = integrationLocatorService.getIntegrations(LicensingIntegration.class).get(job.getHvType());
            if (integration == null) {
                return null;
            }
            final DateTime now = DatetimeUtils.getCurrentDatetime();
            // A job checked for the first time has no stored status, so the new one starts with
            // every state NORMAL and no violation dates.
            LicensingJobStatus status = licensingJobStatusService.getFor(job);
            if (status == null) {
                status = new LicensingJobStatus().setJobId(job.getId())
                        .setSocketState(LIMIT_STATE.NORMAL)
                        .setVmState(LIMIT_STATE.NORMAL)
                        .setProtectedVmState(LIMIT_STATE.NORMAL);
            }
            // The master tenant's state supplies only the global socket limits, normal and RTR;
            // when no master state is loaded, both go as null.
            final LicensingState master = stateHolder.getMaster();
            // Each limit the licence leaves unset, or sets to something other than a number, goes
            // as null because getInteger and getLong return null for those.
            final CheckLimitedItemUsageRequest request = new CheckLimitedItemUsageRequest()
                    .setJob(job)
                    .setNow(now)
                    .setSocketState(status.getSocketState())
                    .setSocketViolationDate(status.getSocketViolationDate())
                    .setVmState(status.getVmState())
                    .setVmViolationDate(status.getVmViolationDate())
                    .setProtectedVmState(status.getProtectedVmState())
                    .setProtectedVmViolationDate(status.getProtectedVmViolationDate())
                    .setSocketLimit(state.getInteger(PROPERTY.SOCKET_COUNT))
                    .setVmLimit(state.getInteger(PROPERTY.VM_COUNT))
                    .setProtectedVmLimit(state.getInteger(PROPERTY.PROTECTED_VM_COUNT))
                    .setEc2InstanceLimit(state.getInteger(PROPERTY.EC2_INSTANCE_COUNT))
                    .setPhysicalServerLimit(state.getInteger(PROPERTY.PHYSICAL_SERVER_COUNT))
                    .setPhysicalWorkstationLimit(state.getInteger(PROPERTY.PHYSICAL_WORKSTATION_COUNT))
                    .setOffice365UserLimit(state.getInteger(PROPERTY.OFFICE365_USER_COUNT))
                    .setOracleDatabaseLimit(state.getInteger(PROPERTY.ORACLE_DATABASE_COUNT))
                    .setGlobalSocketLimit(master == null ? null : master.getInteger(PROPERTY.SOCKET_COUNT))
                    .setNasSizeLimit(state.getLong(PROPERTY.TOTAL_NAS_SIZE))
                    .setNasSizeSubscriptionLimit(state.getLong(PROPERTY.TOTAL_NAS_SIZE_SUBSCRIPTION))
                    .setSocketLimitForRtr(state.getInteger(PROPERTY.SOCKET_COUNT_FOR_RTR))
                    .setVmLimitForRtr(state.getInteger(PROPERTY.VM_COUNT_FOR_RTR))
                    .setGlobalSocketLimitForRtr(master == null ? null : master.getInteger(PROPERTY.SOCKET_COUNT_FOR_RTR))
                    .setProtectedVmLimitForRtr(state.getInteger(PROPERTY.PROTECTED_VM_COUNT_FOR_RTR))
                    .setWorkloadLicense(state.isWorkloadLicense())
                    .setLimitMode(state.getLicenseUnitLimitType());

            // Any exception from the integration, like every other failure in this method, ends up
            // wrapped in LicensingServiceException.
            final CheckLimitedItemUsageResponse response = integration.checkLimitedItemUsage(request);

            // Taken before the status is overwritten, so that the alarms below compare the old VM
            // state with the new one.
            final LIMIT_STATE previousVmState = status.getVmState();
            // A null socket or VM state from the response counts as NORMAL, but a null protected
            // VM state keeps the stored one. The protected VM violation date reads
            // status.getProtectedVmState(), which already returns the new state because
            // setProtectedVmState runs before that argument is evaluated.
            status.setSocketState(orNormal(response.getSocketState()))
                    .setSocketViolationDate(violationDate(status.getSocketViolationDate(), response.getSocketState(), now))
                    .setVmState(orNormal(response.getVmState()))
                    .setProtectedVmState(response.getProtectedVmState() == null ? status.getProtectedVmState() : response.getProtectedVmState())
                    .setProtectedVmViolationDate(violationDate(status.getProtectedVmViolationDate(), status.getProtectedVmState(), now));
            // Example: NORMAL to VIOLATED sets the date to now, a later VIOLATED_DISABLED keeps
            // that date, and a return to NORMAL clears it.
            status.setVmViolationDate(violationDate(status.getVmViolationDate(), response.getVmState(), now));
            // The saved status returned here is the one used from now on and the one handed back
            // to the caller.
            status = licensingJobStatusService.save(status);

            // A job whose licensed flag is null always gets written, since
            // Boolean.valueOf(licensed) never equals null.
            final boolean licensed = !status.reachedTerminalState();
            if (!Boolean.valueOf(licensed).equals(job.getLicensed())) {
                job.setLicensed(licensed);
                gr.save(job);
            }

            // Only the VM state raises alarms. The soft alarm fires on entering VIOLATED and the
            // hard alarm on entering VIOLATED_DISABLED; staying in either state raises nothing
            // again.
            if (status.getVmState() == LIMIT_STATE.VIOLATED && previousVmState != LIMIT_STATE.VIOLATED) {
                alerter.alarmWarning(EventConstants.SOURCE.LICENSING,
                        new JobLimitViolationSoftAlarm(job, now, integration.getAllocationUnitType(), brandingResolver.getProductSalesEmail()));
            } else if (status.getVmState() == LIMIT_STATE.VIOLATED_DISABLED && previousVmState != LIMIT_STATE.VIOLATED_DISABLED) {
                alerter.alarmError(EventConstants.SOURCE.LICENSING,
                        new JobLimitViolationHardAlarm(integration.getAllocationUnitType(), job, brandingResolver.getProductSalesEmail()));
            }
            alerter.l7info("services.licensing.job.checked", job.getName(), status.getSocketState(), status.getVmState(), status.getProtectedVmState());
            return status;
        } catch (Throwable t) {
            // Every failure, including those from the integration or from saving, reaches the
            // caller as LicensingServiceException with the original as its cause.
            throw new LicensingServiceException(t);
        }
    }

    private static LIMIT_STATE orNormal(LIMIT_STATE state) {
        return state == null ? LIMIT_STATE.NORMAL : state;
    }

    /**
     * The date a violation began: kept while the state stays violated, now for a new violation,
     * none once the state is normal again.
     */
    private static DateTime violationDate(DateTime previous, LIMIT_STATE newState, DateTime now) {
        // A null state counts as normal here, so a socket or VM state the response leaves out
        // clears its violation date.
        if (newState == null || newState == LIMIT_STATE.NORMAL) {
            return null;
        }
        return previous != null ? previous : now;
    }
}
