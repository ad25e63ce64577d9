package com.company.product.services.aptare.core.integration;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.Job;

/**
 * What the data collector feed needs from a hypervisor type (one bean per type, named after it):
 * the name of the host/container an item runs in, and a one-line summary of a backup or recovery
 * job's options.
 */
public interface HypervisorCollectorServiceIntegration {

    /**
     * The name of the server or container (host, cluster, account...) the item belongs to.
     */
    String getContainerName(Identifiable item);

    String getBackupJobOptionsSummary(Job job);

    String getRecoveryJobOptionsSummary(Job job);
}
