/*
 * Groups the sources a job covers (licensed unit identifiers, hosts and NAS entries), with
 * Lombok-generated getters, chained setters, equals, hashCode and toString.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.job.management.core.model.JobHostInfo;
import com.company.product.services.licensing.allocation.model.UsedNasInfo;

import java.util.Collection;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class JobObjectSourceInfoResponse {

    private List<LicensedUnitIdentifier> sourceItems;

    private Collection<JobHostInfo> sourceHosts;

    private Collection<UsedNasInfo> sourceNas;

    /**
     * Stores the three references as given, without copying, so later changes the caller makes to
     * these collections show through here; null arguments are accepted.
     */
    public JobObjectSourceInfoResponse( List<LicensedUnitIdentifier> sourceItems, 
                                        Collection<JobHostInfo> sourceHosts,
                                        Collection<UsedNasInfo> sourceNas){
        this.sourceItems = sourceItems;
        this.sourceHosts = sourceHosts;
        this.sourceNas = sourceNas;
    }
}
