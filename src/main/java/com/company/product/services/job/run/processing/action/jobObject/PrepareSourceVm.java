package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.api.plugin.misc.Credential;
import com.company.product.constants.CommonConstants;
import com.company.product.services.agent.AgentService;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.ValidationUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prepares the guest of the source VM for the data copy when the job processes it through the
 * product's agent (application-aware quiescing in agent mode, SQL or Exchange log truncation,
 * file indexing):
 * the agent is installed in the powered-on guest with the job object's credential and its
 * connection is left on the job object's context ({@link AgentHolder}) for the quiescing and the
 * guest scripts; the agent is removed when the job object's main run ends. A guest that cannot be
 * prepared fails the job object when the job fails on application-aware errors; otherwise the
 * copy goes on without guest processing.
 */
@Component("PrepareSourceVm")
@Scope("prototype")
public class PrepareSourceVm extends AbstractReplicaVmAction implements SupportsMainJoRun, SupportsCleanupJoRun {

    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;

    @Autowired
    @Qualifier("LinuxAgentService")
    private AgentService linuxAgentService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobObjectRunContext context = request.getContext();
        JobOptions options = context.getJob().getJobOptions();
        try {
            SourceObject sourceObject = gr.reattach(context.getSourceObject());
            if (!isGuestProcessingRequired(options, sourceObject)) {
                return RunJobObjectActionResponse.skipped();
            }
            VirtualMachine vm = getVm(getPreparedVmVid(context));
            if (vm == null) {
                return RunJobObjectActionResponse.skipped();
            }
            context.removeActionState(AgentHolder.class);
            if (vm.getPowerState() != VmSummaryProvider.POWER_STATE.ON) {
                // Nothing runs in the guest of a VM that is off.
                return RunJobObjectActionResponse.skipped(vm.getName() + " is not powered on.");
            }
            HostInfo hostInfo = getAgentService(vm).install(toCredential(vm, sourceObject), null, getStopListener());
            context.addActionState(new AgentHolder(hostInfo, vm.getPowerState()));
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            if (options != null && options.getApplicationAwareMode() == JobOptions.APP_AWARE_MODE.VSS_FAIL_ON_ERRORS) {
                return RunJobObjectActionResponse.failed(t).setCanRetry(true);
            }
            alerter.warn("the guest of " + context.getSrcInfo().getName() + " is processed without the agent: " + t.getMessage());
            return RunJobObjectActionResponse.skipped(t);
        }
    }

    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        JobObjectRunContext context = request.getContext();
        AgentHolder holder = context.getActionState(AgentHolder.class);
        if (holder == null || holder.getHostInfo() == null) {
            return RunJobObjectActionResponse.succeeded();
        }
        try {
            AgentService agentService = holder.getHostInfo().getOsType() == HostInfo.OS_TYPE.WINDOWS ? windowsAgentService : linuxAgentService;
            agentService.cleanup(holder.getHostInfo());
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t);
        } finally {
            context.removeActionState(AgentHolder.class);
        }
    }

    /**
     * The VM whose guest is processed: the source VM (the protected VM of a site recovery item or
     * a failover; the running replica of a failback).
     */
    protected String getPreparedVmVid(JobObjectRunContext context) {
        return context.getJob().getType() == com.company.product.services.job.management.core.model.Job.TYPE.REPLICA_FAILBACK
                ? getReplicaVmVid(context) : getSourceVmVid(context);
    }

    protected boolean isGuestProcessingRequired(JobOptions options, SourceObject sourceObject) {
        if (options == null) {
            return false;
        }
        boolean appAware = options.getApplicationAwareMode() != null && options.getApplicationAwareMode() != JobOptions.APP_AWARE_MODE.NONE
                && Boolean.TRUE.equals(sourceObject.getAppAwareEnabled())
                && options.getApplicationAwareAgentMode() == JobOptions.APP_AWARE_AGENT_MODE.ENABLED;
        boolean sqlTruncation = options.getSqlLogTruncationMode() != null && options.getSqlLogTruncationMode() != JobOptions.LOG_TRUNCATION_MODE.NONE
                && sourceObject.getSqlLogTruncationEnabled();
        boolean exchangeTruncation = options.getExchangeLogTruncationMode() != null
                && options.getExchangeLogTruncationMode() != JobOptions.LOG_TRUNCATION_MODE.NONE
                && sourceObject.getExchangeLogTruncationEnabled();
        return appAware || sqlTruncation || exchangeTruncation || isFileIndexingThroughAgent(options);
    }

    /**
     * Whether the job indexes the files of its backups through the agent in the guest.
     */
    protected boolean isFileIndexingThroughAgent(JobOptions options) {
        return Boolean.TRUE.equals(options.getFileIndexing());
    }

    /**
     * The guest credential the job object names, for the VM's addresses.
     */
    protected Credential toCredential(VirtualMachine vm, SourceObject sourceObject) throws Exception {
        String credentialVid = sourceObject.getCredentialVid();
        com.company.product.services.credential.core.model.Credential stored =
                ValidationUtils.isValidVid(credentialVid) ? InventoryUtils.get(gr, credentialVid) : null;
        if (stored == null) {
            throw new IllegalStateException("No guest credential is set for " + vm.getName() + ".");
        }
        List<String> addresses = hypervisorDiscoveryService.getIpAddresses(vm);
        if (addresses == null || addresses.isEmpty()) {
            throw new IllegalStateException("The guest of " + vm.getName() + " reports no IP address.");
        }
        Credential credential = new Credential(addresses, stored.getUsername(), stored.getPassword());
        if (stored.getType() == CommonConstants.CREDENTIAL_TYPE.PRIVATE_KEY) {
            credential.setPrivateKey(stored.getPrivateKey());
        }
        return credential;
    }

    private AgentService getAgentService(VirtualMachine vm) {
        return vm.isWindowsPlatform() ? windowsAgentService : linuxAgentService;
    }
}
