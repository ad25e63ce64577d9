package com.company.product.services.licensing.core.integration;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.job.management.core.call.JobObjectSourceInfoResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageRequest;
import com.company.product.services.licensing.core.integration.call.CheckLimitedItemUsageResponse;

/**
 * The licensing side of a hypervisor: which licensed units the sources of a job use, whether a
 * job stays within the limits of the licence, and the hypervisor's own licence properties.
 */
public interface LicensingIntegration {

    /**
     * Checks the job's units against the limits in the request and reports the units and the
     * resulting limit states.
     */
    CheckLimitedItemUsageResponse checkLimitedItemUsage(CheckLimitedItemUsageRequest request) throws LicensingIntegrationException;

    /**
     * The licensed units, hosts and NAS shares behind the job's sources.
     */
    JobObjectSourceInfoResponse getJobObjectSourceInfo(Job job) throws Exception;

    /**
     * Records the units the job uses with the licensed units management.
     */
    void addJobState(Job job) throws Exception;

    /**
     * This hypervisor's property of a property class (e.g. JOB_CAN_CREATE_OFFICE365 for
     * JOB_CAN_CREATE_FOR_HYPERVISOR).
     */
    LicensingConstants.PROPERTY getSpecificProperty(LicensingConstants.PROPERTY_CLASS propertyClass);

    /**
     * The unit kind the hypervisor's sources are counted in.
     */
    AllocationInfo.UNIT_TYPE getAllocationUnitType();

    /**
     * Gives a licensed unit a description people recognise (e.g. account and user of a mailbox).
     * By default the description stays the unit's resource name.
     */
    default void updateDescription(LicensedUnitIdentifier licensedUnitIdentifier) {
    }
}
