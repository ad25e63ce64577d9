/*
 * Verifies a replica Proxmox VM by booting it with its network links cut and then undoing the
 * change. run looks up the VM by the source object's target id and rewrites every NIC definition
 * with link_down=1. It waits out a snapshot-delete lock, pushes the config, powers the VM on,
 * waits for it to run plus an optional job delay, and calls verifyVm. Once the config update has
 * gone through, the finally block rolls the VM back to its latest savepoint while the service
 * connection is still open. Failures are logged, mark the step's verification failed and return a
 * skipped response.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.vmVerification;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.proxmox.plugin.ProxmoxPlugin;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.model.VirtualNic;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StringUtils;
import com.google.gson.JsonObject;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every lookup of this bean its own instance, so the injected collaborators
 * are not shared across concurrent runs through instance state of this class.
 */
@Component(ReplicationVmVerification.BEAN_NAME)
@Scope(value = BeanDefinition.SCOPE_PROTOTYPE)
public class ReplicationVmVerification extends AbstractVmVerificationAction implements SupportsMainJoRun {

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private PluginService                pluginService;

    @Autowired
    @Qualifier("AlerterDump")
    private           Alerter alerterDump;

    /**
     * Used as the component name above, so lookups by this string resolve to this class.
     */
    public static final String BEAN_NAME = "ProxmoxReplicationVmVerification";

    /**
     * The only job type accepted; assertSupportedJob checks the job against it.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICATION);

    /**
     * Steps to do VmVerification
     * 1.Fetch all the network devices from VM
     * 2.Add ,link_down=1 to each device
     * 3.Wait while the VM is locked by a snapshot delete, then update the Vm
     * 4.Perform powerON
     * 5.Verify Vm
     * 6.Roll the Vm back to its latest savepoint
     */

    @Override
    @SuppressWarnings("All")
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobObjectRunContext jobObjectRunContext = request.getContext();
        JobExecutionStep    step                = jobObjectRunContext.getJobExecutionStep();

        // The skip flag short-circuits before any hypervisor call, so no config change, power-on
        // or rollback happens.
        if (jobObjectRunContext.isSkipVmVerification()) {
            markVerificationSkipped(step);

            return RunJobObjectActionResponse.skipped();
        }

        try {
            Job job = jobObjectRunContext.getJob();
            // Anything thrown here or later outside the inner try reaches the outer catch, which
            // marks verification failed and returns skipped.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            SourceObject   sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());
            // The VM that gets verified is the one found by the source object's target id.
            VirtualMachine vm           = InventoryUtils.get(gr, sourceObject.getTargetVid());
            ProxmoxHost    host         = gr.reattach(vm.getHost()); ;

            RunJobObjectActionResponse response = null;
            // The inner try's finally runs before try-with-resources closes the service, so
            // revertVm still gets an open connection.
            try(ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, vm)) {
                // Set only after updateVirtualMachine returns, so a failure while reading config
                // or waiting on the lock leads to no rollback.
                boolean neededRevert = false;
                try {
                    GetVirtualMachineConfigResponse getConfigResponse = service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(host.getApiHostId(), vm.getVmId()));
                    JsonObject updateVmNetworkConfig = new JsonObject();
                    // With no NICs nothing is changed or powered on, verifyVm is not called,
                    // response stays null and the result comes from the step's current
                    // verification state.
                    if(!getConfigResponse.getVmConfig().getNetworks().isEmpty()) {
                        for (VirtualNic virtualNic : getConfigResponse.getVmConfig().getNetworks()) {
                            // Only the uuid and the non-blank bridge, firewall, rate and tag
                            // values are carried over. For example, uuid "u1" with bridge "vmbr0"
                            // and tag "10" becomes "u1,bridge=vmbr0,tag=10,link_down=1".
                            String nicConfig = virtualNic.getUuid();
                            if(!StringUtils.isEmptyWithTrim(virtualNic.getBridge())) {
                                nicConfig += ",bridge="+virtualNic.getBridge();
                            }
                            if(!StringUtils.isEmptyWithTrim(virtualNic.getFirewall())) {
                                nicConfig += ",firewall="+virtualNic.getFirewall();
                            }
                            if(!StringUtils.isEmptyWithTrim(virtualNic.getRate())) {
                                nicConfig += ",rate="+virtualNic.getRate();
                            }
                            if(!StringUtils.isEmptyWithTrim(virtualNic.getTag())) {
                                nicConfig += ",tag="+virtualNic.getTag();
                            }
                            nicConfig += ",link_down=1";
                            // One JSON property per NIC name, so every device goes out in a single
                            // update; a repeated name would keep only its last value.
                            updateVmNetworkConfig.addProperty(virtualNic.getName(), nicConfig);
                        }
                        // Polls up to 60 times at 5 s, about 5 minutes, only while the lock reads
                        // snapshot-delete; a null or any other lock value counts as ready.
                        int counter = 0;
                        boolean isReady = false;
                        while (!isReady && counter < 60) {
                            GetVirtualMachineConfigResponse vmConfigResponse = service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(host.getApiHostId(), vm.getVmId()));
                            VirtualMachineConfig vmConfig = vmConfigResponse.getVmConfig();
                            if(vmConfig.getLock() != null && vmConfig.getLock().equalsIgnoreCase("snapshot-delete")){
                                Thread.sleep(5*1000L);
                                counter++;
                            } else {
                                isReady = true;
                            }
                        }

                        if(!isReady) {
                            throw new Exception("VM is locked by snapshot delete action");
                        }
                        // The whole JSON object is sent as one config update.
                        service.updateVirtualMachine(host.getApiHostId(), vm.getVmId().toString(), updateVmNetworkConfig.toString());
                        neededRevert = true;
                        service.powerOnVm(new VirtualMachineRequest(host.getApiHostId(), vm.getVmId().toString()));
                        counter = 0;
                        // Waits up to 100 × 3 s = 300 s for the VM to report running; verification
                        // still goes ahead if it never does.
                        while( !virtualMachineService.isRunning(vm) && counter < 100) {
                            Thread.sleep(3*1000L);
                            counter++;
                        }

                        // Extra wait in seconds from the job options; 30 gives a 30000 ms sleep,
                        // and null or zero skips it.
                        Integer delay = job.getJobOptions().getVmVerificationDelay();
                        if(delay != null && delay > 0) {
                            Thread.sleep(delay * 1000);
                        }

                        // Its outcome is read back from the step's verification state at the end
                        // of run.
                        verifyVm(host, vm.getVmId(), vm, step, request.getJobObjectRunListener().getProgressListener());
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                    markVerificationFailed(step);
                    response = RunJobObjectActionResponse.skipped();
                } finally {
                    // Rolls the VM back to its latest savepoint whether verification passed or
                    // failed; an exception thrown here reaches the outer catch.
                    if(neededRevert) {
                        revertVm(service, vm.getVmId().toString(), host.getApiHostId(), getLatestSpUuidFromVm(vm));
                    }
                }
            }
            if (response != null) {
                return response;
            }
        } catch (Throwable t) {
            alerter.error(t);
            markVerificationFailed(step);

            return RunJobObjectActionResponse.skipped();
        }

        // Only a SUCCEEDED verification state yields succeeded; every other state, null included,
        // returns skipped rather than a failed response.
        JobExecutionStep reattachedStep = gr.reattach(step);
        return JobExecutionStep.VERIFICATION_STATE.SUCCEEDED.equals(reattachedStep.getVerificationState())
                ? RunJobObjectActionResponse.succeeded() : RunJobObjectActionResponse.skipped();
    }

    /**
     * nodeId receives the host's API host id from run. A new plugin instance, logging through both
     * alerter and alerterDump, is created for each call and performs the rollback.
     */
    private void revertVm(ProxmoxService service, String vmId, String nodeId, String snapshot) throws Exception {
        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
        ProxmoxPlugin plugin = (ProxmoxPlugin)pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.PROXMOX, pluginLogService);
        plugin.rollbackVmToSnapshot(service, nodeId, vmId, snapshot);
    }

    /**
     * Reads the VM's last savepoint UUID inside a readAndReturn closure; the cast to T lets the
     * generic closure return the String.
     */
    private String getLatestSpUuidFromVm(VirtualMachine vm) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() {
                VirtualMachine virtualMachine = gr.reattach(vm);
                return (T)virtualMachine.getLastSavepointUuid();
            }
        });
    }
    /**
     * Fixed weight of 5, whatever the context.
     */
    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 5;
    }

    /**
     * Reports VM_VERIFICATION as the finishing step for every job type.
     */
    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        return LogicalStep.STEP.VM_VERIFICATION;
    }
}
