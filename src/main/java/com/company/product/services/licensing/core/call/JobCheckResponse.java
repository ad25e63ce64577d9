/*
 * Holds the result of a job license check: a licensed flag, the job's licensing status, and
 * collections of hosts and licensed units grouped by kind, plus NAS entries.
 */
package com.company.product.services.licensing.core.call;

import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.job.management.core.model.JobHostInfo;
import com.company.product.services.licensing.allocation.model.UsedNasInfo;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;

import java.util.Collection;

import lombok.Data;

/**
 * Every field is final, so Lombok generates one constructor taking all ten values in declaration
 * order and getters but no setters; adding or reordering a field changes every construction call.
 */
@Data
public class JobCheckResponse {
    private final boolean licensed;
    private final LicensingJobStatus licensedUnitJobStatus;

    private final Collection<JobHostInfo> hostList;
    private final Collection<LicensedUnitIdentifier> vmList;
    private final Collection<LicensedUnitIdentifier> ec2InstanceList;
    private final Collection<LicensedUnitIdentifier> physicalServerList;
    private final Collection<LicensedUnitIdentifier> physicalWorkstationList;
    private final Collection<LicensedUnitIdentifier> office365UserList;
    private final Collection<LicensedUnitIdentifier> oracleDatabaseServerList;
    private final Collection<UsedNasInfo> nasList;
}
