/*
 * Static helpers that turn job host records and licensed unit identifiers into the forms that
 * licensing code uses.
 */
package com.company.product.services.licensing.utils;

import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.job.management.core.model.JobHostInfo;
import com.company.product.services.licensing.allocation.model.UsedHostInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LicensingUtils {

    /**
     * Copies the identifier, socket count and last update of each host into a UsedHostInfo,
     * keeping iteration order; a null hostList throws at size().
     */
    public static Collection<UsedHostInfo> wrapHostList(Collection<JobHostInfo> hostList) {
        List<UsedHostInfo> hostIdList = new ArrayList<>(hostList.size());
        for (JobHostInfo jhi: hostList) {
            hostIdList.add(new UsedHostInfo(jhi.getIdentifier(), jhi.getSocketCount(), jhi.getLastUpdate()));
        }
        return hostIdList;
    }

    /**
     * Null input yields an empty set, and equal toUuid values collapse, so two identifiers that
     * map to the same uuid give a set of size 1.
     */
    public static Set<String> collectLidSet(Set<LicensedUnitIdentifier> identifiers) {
        Set<String> lidSet = new HashSet<>();

        if (identifiers != null) {
            for (LicensedUnitIdentifier identifier : identifiers) {
                lidSet.add(identifier.toUuid());
            }
        }
        return lidSet;
    }
}
