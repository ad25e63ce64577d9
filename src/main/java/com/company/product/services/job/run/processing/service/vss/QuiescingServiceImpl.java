package com.company.product.services.job.run.processing.service.vss;

import com.company.product.api.plugin.factory.services.vss.QuiescingService;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.services.agent.AgentService;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.util.logging.Alerter;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Quiesces the guest of a machine around its snapshot through the product's agent in it, for one
 * data copy (prototype: each data copy holds its own). The data copy hands over its stop listener
 * and its context, whose AgentHolder gives the agent's connection and the machine's power state.
 * Linux guests: the file systems are flushed and frozen (fsfreeze) and thawed after the snapshot;
 * Windows guests: the volumes' write caches are flushed (Write-VolumeCache), thaw has nothing to
 * release. A machine that is not powered on has nothing to quiesce.
 */
@Component
@Scope("prototype")
public class QuiescingServiceImpl implements QuiescingService {

    /** Non-root local file systems, frozen one by one; the root stays writable for the agent. */
    private static final String LINUX_MOUNTS = "findmnt -rn -o TARGET -t ext2,ext3,ext4,xfs,btrfs | grep -v '^/$'";

    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;

    @Autowired
    @Qualifier("LinuxAgentService")
    private AgentService linuxAgentService;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    private JobStopListener jobStopListener;

    private AgentHolder agentHolder;

    /** Machines frozen by this instance and not thawed yet. */
    private final Set<String> frozen = new HashSet<>();

    public void setJobStopListener(JobStopListener jobStopListener) {
        this.jobStopListener = jobStopListener;
    }

    public void init(JobObjectRunContext context) {
        this.agentHolder = context.getActionState(AgentHolder.class);
    }

    public void init(RunSiteRecoveryActionItemContext context) {
        this.agentHolder = context.getActionState(AgentHolder.class);
    }

    @Override
    public void freeze(String machineIdentifier) throws GenericException {
        if (agentHolder != null && agentHolder.getPowerState() != VmSummaryProvider.POWER_STATE.ON) {
            alerter.info("quiescing skipped, machine not powered on: " + machineIdentifier);
            return;
        }
        HostInfo hostInfo = hostInfo(machineIdentifier);
        String command = hostInfo.getOsType() == HostInfo.OS_TYPE.WINDOWS
                ? "powershell -NoProfile -Command \"Get-Volume | Where-Object DriveLetter | ForEach-Object { Write-VolumeCache -DriveLetter $_.DriveLetter }\""
                : "sync && for m in $(" + LINUX_MOUNTS + "); do fsfreeze --freeze \"$m\" || exit 1; done";
        synchronized (frozen) {
            frozen.add(machineIdentifier);
        }
        run(hostInfo, command, "freeze", machineIdentifier);
    }

    @Override
    public void thaw(String machineIdentifier) throws GenericException {
        synchronized (frozen) {
            if (!frozen.remove(machineIdentifier)) {
                return;
            }
        }
        HostInfo hostInfo = hostInfo(machineIdentifier);
        if (hostInfo.getOsType() == HostInfo.OS_TYPE.WINDOWS) {
            // the flush holds nothing
            return;
        }
        // every file system is thawed even when one fails; a thaw must not be cut short by a stop
        run(hostInfo, "rc=0; for m in $(" + LINUX_MOUNTS + "); do fsfreeze --unfreeze \"$m\" 2>/dev/null || rc=1; done; exit $rc",
                "thaw", machineIdentifier);
    }

    private HostInfo hostInfo(String machineIdentifier) throws GenericException {
        if (agentHolder == null || agentHolder.getHostInfo() == null) {
            throw new GenericException("no agent connection to quiesce the machine " + machineIdentifier);
        }
        return agentHolder.getHostInfo();
    }

    private void run(HostInfo hostInfo, String command, String operation, String machineIdentifier) throws GenericException {
        AgentService agentService = hostInfo.getOsType() == HostInfo.OS_TYPE.WINDOWS ? windowsAgentService : linuxAgentService;
        JobStopListener stopListener = jobStopListener;
        boolean thaw = "thaw".equals(operation);
        try {
            ExecuteCommandResponse response = agentService.runCommand(hostInfo, command,
                    () -> !thaw && stopListener != null && stopListener.isStopped());
            if (response == null || !response.isOk()) {
                throw new GenericException("quiescing " + operation + " of " + machineIdentifier + " ended with " + response);
            }
            alerter.info("quiescing " + operation + " done: " + machineIdentifier);
        } catch (GenericException e) {
            throw e;
        } catch (Exception e) {
            throw new GenericException("quiescing " + operation + " of " + machineIdentifier + " failed", e);
        }
    }
}
