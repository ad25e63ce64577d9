/*
 * Holds a job, an int limit, a nullable NAS size limit and two collections of licensed unit
 * identifiers; Lombok adds getters, equals/hashCode and setters returning this for chaining.
 */
package com.company.product.services.licensing.allocation.call;

import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.job.management.core.model.Job;

import java.util.Collection;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class IsJobInWorkloadLimitsRequest {
    private Job job;
    private int limit;
    /**
     * Boxed, so an unset value stays null, while limit defaults to 0.
     */
    private Long nasSizeSubscriptionLimit;
    private Collection<LicensedUnitIdentifier> currentlyUsedWorkloads;
    private Collection<LicensedUnitIdentifier> currentlyUsedPhysicalWorkstations;
}
