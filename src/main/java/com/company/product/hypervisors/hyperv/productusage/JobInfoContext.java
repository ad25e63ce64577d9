package com.company.product.hypervisors.hyperv.productusage;

import com.company.product.services.productusage.core.integration.ProductUsageContext;

import java.util.HashSet;
import java.util.Set;

/**
 * State carried across the jobs of one product usage collection: the UUIDs of the Hyper-V hosts
 * whose sockets were already counted for backup and for replication, so each host counts once.
 */
public class JobInfoContext extends ProductUsageContext {

    final Set<String> countedHyperVBackup = new HashSet<>();

    final Set<String> countedHyperVReplication = new HashSet<>();
}
