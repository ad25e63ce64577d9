/*
 * Runs an action's script on one of several kinds of target and reports the result as the action's
 * outcome. run checks the script and logs where it runs. It then either hands execute to a daemon
 * thread and succeeds at once, or calls execute itself and turns any exception into a failed
 * response. execute dispatches on the target type: a local process, an SSH session to a Linux
 * server, or executeInGuest. executeInGuest looks up the credential and VM, installs the Windows
 * agent unless the target is a VMware VM, and runs the script through the matching script
 * execution bean.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import ch.ethz.ssh2.Connection;

import com.company.product.services.agent.AgentService;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.SshCommunicationServiceImpl;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryRunScriptActionDetails;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;
import com.company.product.services.job.run.processing.service.vss.AgentHolder;
import com.company.product.utils.OsUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The step of a RUN_SCRIPT action: runs the action's command line on this server (the machine of
 * the product), as the job's pre and post scripts run, or on a remote Linux server over SSH with
 * the action's account, or with the action's credential on a Windows server or in the guest of a
 * VM. Waiting for completion, the action fails when the script does (non-zero exit); started
 * immediately, the script's outcome is only logged.
 */
@Component("SiteRecoveryRunScript")
@Scope("prototype")
public class SiteRecoveryRunScript extends AbstractSiteRecoveryAction implements SupportsMainSiteRecoveryActionRun {

    private static final int DEFAULT_SSH_PORT = 22;

    @Autowired
    private BeanFactory beanFactory;

    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Override
    public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception {
        SiteRecoveryAction action = request.getSiteRecoveryActionWithDetails();
        SiteRecoveryRunScriptActionDetails details = action.getSiteRecoveryRunScriptActionDetails();
        // A blank script path is rejected before anything is logged or started.
        if (details == null || details.getScriptPath() == null || details.getScriptPath().isBlank()) {
            return RunSiteRecoveryActionResponse.failed((Object) ("The script action " + action.getName() + " has no script."));
        }
        String command = details.getScriptPath();
        // The log names the target vid when one is set, otherwise the address, and names no target
        // for this server.
        alerter.info("site recovery action " + action.getName() + " runs the script " + command
                + (details.getTargetType() == SiteRecoveryRunScriptActionDetails.TARGET_TYPE.THIS_SERVER ? ""
                : " on " + (details.getTargetVid() != null ? details.getTargetVid() : details.getTargetIpHostname())));
        // START_IMMEDIATELY runs the script on its own thread and reports success at once, so a
        // failing script shows only as a warning in the log and never fails the action or the
        // recovery.
        if (action.getWaitingBehavior() == SiteRecoveryAction.WAITING_BEHAVIOR.START_IMMEDIATELY) {
            Thread thread = new Thread(() -> {
                try {
                    execute(request, details);
                    alerter.info("site recovery script finished: " + command);
                } catch (Throwable t) {
                    alerter.warn("site recovery script failed: " + command + ": " + Utils.getDescription(t));
                }
            }, "site-recovery-script-" + action.getId());
            // A daemon thread does not keep the JVM alive, so a script still running at shutdown
            // is not waited for.
            thread.setDaemon(true);
            thread.start();
            return RunSiteRecoveryActionResponse.succeeded();
        }
        // In the waiting case the step blocks until the script ends. An exception, including a
        // non-zero exit, becomes a failed response, and the output is logged only on success.
        try {
            String output = execute(request, details);
            alerter.info("site recovery script finished: " + command + "\n" + output);
            return RunSiteRecoveryActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionResponse.failed(t);
        }
    }

    /**
     * Runs the script and gives its output; a script that exits with an error throws.
     */
    private String execute(RunSiteRecoveryActionRequest request, SiteRecoveryRunScriptActionDetails details) throws Exception {
        if (details.getTargetType() == SiteRecoveryRunScriptActionDetails.TARGET_TYPE.THIS_SERVER) {
            return OsUtils.execReadToString(details.getScriptPath(), true, 0L);
        }
        // Any target type other than this server and a remote Linux server goes to executeInGuest.
        if (details.getTargetType() != SiteRecoveryRunScriptActionDetails.TARGET_TYPE.REMOTE_LINUX_SERVER) {
            return executeInGuest(request, details);
        }
        // The connection uses the action's username and password, on port 22 unless another port
        // is set.
        SshConnectionInfo connectionInfo = new SshConnectionInfo(details.getTargetIpHostname(),
                details.getSshPort() == null ? DEFAULT_SSH_PORT : details.getSshPort(), SshConnectionInfo.TARGET_OS.LINUX,
                new UsernamePasswordCredentials(details.getUsername(), details.getPassword()));
        RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(alerter.getLogger(), null);
        Connection connection = ssh.connectToSsh(new ConnectRequest(connectionInfo));
        // The connection is closed in the finally block whether the command succeeds, fails or
        // throws.
        try {
            // the script runs as the action's account (no sudo)
            ExecuteResponse response = ssh.execCmd(new ExecuteRequest.Builder().setConnection(connection).build(details.getScriptPath()));
            // A failed command becomes an IOException carrying the exit code and output, so run
            // reports the action as failed.
            if (response.isFailure()) {
                throw new IOException("the script failed with exit code " + response.getExitCode() + ": " + response.getResult());
            }
            return response.getResult();
        } finally {
            connection.close();
        }
    }

    /**
     * Runs the script with the action's credential as the jobs' guest scripts run: in a VMware VM's guest through its
     * guest operations; on a Windows server, or in the guest of a Hyper-V VM or an EC2 instance (at its addresses),
     * through the agent, installed for the script and removed after it. A script that exits with an error throws.
     */
    private String executeInGuest(RunSiteRecoveryActionRequest request, SiteRecoveryRunScriptActionDetails details) throws Exception {
        // For a Windows server no VM is looked up, so vm stays null and the agent is reached at
        // the action's address.
        boolean server = details.getTargetType() == SiteRecoveryRunScriptActionDetails.TARGET_TYPE.REMOTE_WINDOWS_SERVER;
        // A two-slot array carries the credential and VM out of the lambda, since the lambda
        // cannot assign local variables.
        Object[] found = new Object[2];
        gr.read(() -> {
            found[0] = ValidationUtils.isValidVid(details.getCredentialVid()) ? InventoryUtils.get(gr, details.getCredentialVid()) : null;
            found[1] = !server && ValidationUtils.isValidVid(details.getTargetVid()) ? InventoryUtils.get(gr, details.getTargetVid()) : null;
        });
        // The credential is always required; the VM is required only when the target is a machine
        // rather than a Windows server.
        if (!(found[0] instanceof Credential credential) || !server && !(found[1] instanceof VirtualMachine)) {
            throw new IllegalArgumentException("The script action names no " + (found[0] == null ? "credential." : "VM."));
        }
        VirtualMachine vm = (VirtualMachine) found[1];
        // For agent targets this context carries the installed agent as action state, and it is
        // passed to execution.init.
        JobObjectRunContext context = new JobObjectRunContext(request.getJobRunContext(), null, null, false, 0, null, false);
        HostInfo hostInfo = null;
        // Only VMware VMs skip the agent. For the others the agent is installed at the server's
        // address, or at the IP addresses that discovery reports for the VM.
        if (details.getTargetType() != SiteRecoveryRunScriptActionDetails.TARGET_TYPE.VMWARE_VM) {
            List<String> hosts = server ? List.of(details.getTargetIpHostname()) : hypervisorDiscoveryService.getIpAddresses(vm);
            hostInfo = windowsAgentService.install(new com.company.product.api.plugin.misc.Credential(hosts, credential.getUsername(),
                    credential.getPassword()), null, createStopListener(request));
            context.addActionState(new AgentHolder(hostInfo, null));
        }
        // The bean depends on whether an agent was installed: VmwareScriptExecution without one,
        // AgentScriptExecution with one.
        ScriptExecution execution = (ScriptExecution) beanFactory.getBean(hostInfo == null ? "VmwareScriptExecution" : "AgentScriptExecution");
        try {
            execution.init(vm, context);
            Integer exitCode = execution.startProgramInGuest(vm, credential, details.getScriptPath(), "", createStopListener(request));
            // A null exit code counts as a failure, like any non-zero one.
            if (exitCode == null || exitCode != 0) {
                throw new IOException("the script failed with exit code " + exitCode);
            }
            return "exit code 0";
        } finally {
            // The agent is removed after the script whether it succeeded or threw; the VMware path
            // installs none and so cleans up nothing.
            if (hostInfo != null) {
                windowsAgentService.cleanup(hostInfo);
            }
        }
    }
}
