package com.company.product.services.ict.integration;

import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnJobRequest;
import com.company.product.services.ict.call.RunIctOnMonitoringRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;

/**
 * Inventory change tracking for the jobs of one hypervisor type: collects the changes of each
 * source object and applies them to its job, keeps monitoring policies up to date, and checks a
 * single source object before it runs. Found per hypervisor type through the integration locator.
 */
public interface IctServiceIntegration {

    /**
     * Collects and applies the inventory changes of all source objects and containers of the job.
     */
    void runIctOnJob(RunIctOnJobRequest request) throws IctServiceException;

    /**
     * Applies the inventory changes to the monitored items of the hypervisor type.
     */
    void runIctOnMonitoring(RunIctOnMonitoringRequest request) throws IctServiceException;

    /**
     * Checks one source object (is its source still there and usable, what changed on it) and
     * says whether it may run.
     */
    RunIctOnSourceObjectResponse validateSourceObject(RunIctOnSourceObjectRequest request) throws IctServiceException;

    /**
     * Whether replication jobs of this hypervisor type may read from backups, so that ICT after a
     * backup also concerns replication jobs.
     */
    boolean isReplicationFromBackupJobTypeSupported();
}
