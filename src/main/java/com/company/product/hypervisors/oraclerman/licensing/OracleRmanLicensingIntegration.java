/*
 * Applies licensing limits to Oracle RMAN jobs, with Oracle databases as the allocation unit.
 * checkLimitedItemUsage gathers the licensed unit identifiers of the job's source databases
 * through getJobObjectSourceInfo. It then runs either a workload-license check or a database-count
 * check, and reports the gathered identifiers with the resulting limit state. getSpecificProperty
 * and getAllocationUnitType map the shared licensing vocabulary onto the Oracle database property
 * and unit type.
 */
package com.company.product.hypervisors.oraclerman.licensing;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.call.JobObjectSourceInfoResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.integration.AbstractSharedLicensingIntegration;
import com.company.product.services.licensing.core.integration.LicensingIntegrationException;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageRequest;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageResponse;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class OracleRmanLicensingIntegration extends AbstractSharedLicensingIntegration {

    @Override
    public CheckLimitedItemUsageResponse checkLimitedItemUsage(CheckLimitedItemUsageRequest request)
            throws LicensingIntegrationException {
        // Any Throwable is wrapped in LicensingIntegrationException, so callers see that single
        // type. This includes errors and failures from the source lookup.
        try {
            Job job = request.getJob();
            JobObjectSourceInfoResponse jobSources = getJobObjectSourceInfo(job);
            List<LicensedUnitIdentifier> jobOracleDatabaseSources = jobSources.getSourceItems();
            LicensingJobStatus.LIMIT_STATE limitState;
            if (request.isWorkloadLicense()) {
                limitState = determineWorkloadLimitViolationState(request, jobOracleDatabaseSources);
            } else {
                limitState = determineOracleDatabaseLimitViolationState(request, jobOracleDatabaseSources);
            }
            // The source identifiers fill the seventh list argument; the other six lists are
            // empty, and the socket state is passed back unchanged from the request.
            return new CheckLimitedItemUsageResponse(
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptyList(),
                    jobOracleDatabaseSources,
                    Collections.emptyList(),
                    request.getSocketState(),
                    limitState
            );
        } catch (Throwable t) {
            throw new LicensingIntegrationException(t);
        }

    }

    private LicensingJobStatus.LIMIT_STATE determineOracleDatabaseLimitViolationState(CheckLimitedItemUsageRequest request,
            List<LicensedUnitIdentifier> jobDatabaseSources) {
        LicensingJobStatus.LIMIT_STATE limitState;
        // When no limit is set, the short-circuit below means the licensed units service is never
        // queried.
        Integer maxCount = request.getOracleDatabaseLimit();
        // no limit configured means the job is always within limits
        boolean isJobInLimits = maxCount == null
                || licensedUnitsManagementService.isJobInOracleDatabaseLimits(maxCount, request.getJob(), jobDatabaseSources);
        // maxCount may be null here; the shared VM-limit routine receives it together with the
        // ORACLE_DATABASES unit type and the precomputed flag.
        limitState = determineVmLimitViolationState(
                request, AllocationInfo.UNIT_TYPE.ORACLE_DATABASES, maxCount, isJobInLimits);
        return limitState;
    }

    /**
     * Collects the licensed unit identifiers of all Oracle databases that are sources of the job.
     */
    @Override
    public JobObjectSourceInfoResponse getJobObjectSourceInfo(Job outerJob) throws Exception {
        // Declared outside the lambda because a captured local must be effectively final, so the
        // lambda adds to the list instead of reassigning it. Duplicates are kept, so an identifier
        // shared by two databases, or a vid listed twice, appears twice.
        List<LicensedUnitIdentifier> licensedUnitIdentifiers = new ArrayList<>();
        gr.read(() -> {
            List<String> sourceVidList = jobDao.getSourceObjectVidsFromJobObjects(outerJob);
            for (String sourceVid : sourceVidList) {
                // The cast throws ClassCastException if a source vid resolves to an inventory item
                // that is not an OracleRmanDatabase.
                OracleRmanDatabase database = (OracleRmanDatabase) InventoryUtils.get(gr, sourceVid);
                // Missing databases and databases without identifiers are skipped. For example,
                // vids a and b, where a has two identifiers and b has none, give a list of two.
                if (database == null || !CollectionUtils.isNotNullAndNotEmpty(database.getLicensedUnitIdentifiers())) {
                    continue;
                }
                licensedUnitIdentifiers.addAll(database.getLicensedUnitIdentifiers());
            }
        });
        // The second and third lists are always empty here.
        return new JobObjectSourceInfoResponse(licensedUnitIdentifiers, Collections.emptyList(), Collections.emptyList());
    }

    @Override
    public LicensingConstants.PROPERTY getSpecificProperty(LicensingConstants.PROPERTY_CLASS propertyClass) {
        LicensingConstants.PROPERTY property;
        // Any other class throws FeatureNotSupportedException, and a null class throws
        // NullPointerException from the switch itself.
        switch (propertyClass) {
            case JOB_CAN_CREATE_FOR_HYPERVISOR:
                property = LicensingConstants.PROPERTY.JOB_CAN_CREATE_ORACLE_DATABASE;
                break;
            case INVENTORY_CAN_CREATE_FOR_HYPERVISOR:
                property = LicensingConstants.PROPERTY.INVENTORY_CAN_CREATE_ORACLE_DATABASE;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported class: " + propertyClass);
        }
        return property;
    }

    @Override
    public AllocationInfo.UNIT_TYPE getAllocationUnitType() {
        // The same unit type the database limit check passes to determineVmLimitViolationState.
        return AllocationInfo.UNIT_TYPE.ORACLE_DATABASES;
    }
}
