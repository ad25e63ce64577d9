/*
 * Does all its work in one run method that relies on the failover instance vid an earlier step
 * stored in the run context. Each outcome maps to a response: a missing vid or instance fails
 * without retry, an instance not running is skipped, a job stopped during the stop is reported as
 * stopped, an instance that did not stop fails with retry, and a stopped and refreshed instance
 * succeeds.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject;

import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.job.run.action.dataCopy.AwsInstanceJobService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Stops, before an EC2 failback copies its data back, the instance the failover launched, so the
 * copy is consistent and nothing writes to it any more. An instance already stopped is left as it
 * is. The instance is read again afterwards so the inventory shows it stopped.
 */
@Component(FailbackPowerOffReplicaVm.BEAN_NAME)
@Scope("prototype")
public class FailbackPowerOffReplicaVm extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "AwsFailbackPowerOffReplicaVm";

    /**
     * Failback only. A site recovery job fails the assertion in run.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILBACK);

    @Autowired
    private AwsInstanceJobService awsInstanceJobService;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            assertSupportedJob(context.getJob(), SUPPORTED_JOB_TYPE);
            String instanceVid = context.getFailoverTargetVid();
            // A null vid never reaches the inventory lookup. The error message then names the job
            // object's source vid, since there is no instance vid to show.
            Object item = instanceVid == null ? null : InventoryUtils.get(gr, instanceVid);
            // Not retryable: without the instance there is nothing to stop, whatever the retry.
            if (!(item instanceof Ec2Instance instance)) {
                return RunJobObjectActionResponse.failed(Lang.get("services.inventory.cannot.find",
                        instanceVid == null ? context.getSourceObject().getSourceVid() : instanceVid)).setCanRetry(false);
            }
            // Reported as skipped rather than succeeded. No stop call and no refresh are made in
            // that case.
            if (!instance.isRunning()) {
                return RunJobObjectActionResponse.skipped();
            }
            alerter.info("stopping failover instance " + instance.getName() + " (" + instance.getInstanceId() + ") before the failback");
            // The same stop listener is passed in, so stopping the job can end the wait. A false
            // result is then read against the listener below.
            boolean stopped = awsInstanceJobService.stopInstance(instance, getStopListener());
            if (!stopped) {
                // If the job itself was stopped, the response is stopped rather than failed.
                if (getStopListener().isStopped()) {
                    return RunJobObjectActionResponse.stopped();
                }
                // Retryable, since the instance is still there and a later attempt can stop it.
                return RunJobObjectActionResponse.failed("The instance " + instance.getName() + " did not stop.").setCanRetry(true);
            }
            // Refreshed only after a successful stop, using the same listener.
            hypervisorDiscoveryService.refresh(instance, getStopListener());
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // This also catches exceptions from the refresh, so a refresh error fails the step
            // after the instance has already been stopped.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
