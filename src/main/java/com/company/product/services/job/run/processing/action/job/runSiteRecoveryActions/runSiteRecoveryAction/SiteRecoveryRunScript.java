package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import ch.ethz.ssh2.Connection;

import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.SshCommunicationServiceImpl;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryRunScriptActionDetails;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.utils.OsUtils;
import com.company.product.utils.Utils;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The step of a RUN_SCRIPT action: runs the action's command line on this server (the machine of
 * the product), as the job's pre and post scripts run, or on a remote Linux server over SSH with
 * the action's account. Waiting for completion, the action fails when the script does (non-zero
 * exit); started immediately, the script's outcome is only logged. Scripts on other targets
 * (Windows servers, guests of VMs) are not run from here: such an action fails.
 */
@Component("SiteRecoveryRunScript")
@Scope("prototype")
public class SiteRecoveryRunScript extends AbstractSiteRecoveryAction implements SupportsMainSiteRecoveryActionRun {

    private static final int DEFAULT_SSH_PORT = 22;

    @Override
    public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception {
        SiteRecoveryAction action = request.getSiteRecoveryActionWithDetails();
        SiteRecoveryRunScriptActionDetails details = action.getSiteRecoveryRunScriptActionDetails();
        if (details == null || details.getScriptPath() == null || details.getScriptPath().isBlank()) {
            return RunSiteRecoveryActionResponse.failed((Object) ("The script action " + action.getName() + " has no script."));
        }
        boolean remote = details.getTargetType() == SiteRecoveryRunScriptActionDetails.TARGET_TYPE.REMOTE_LINUX_SERVER;
        if (!remote && details.getTargetType() != SiteRecoveryRunScriptActionDetails.TARGET_TYPE.THIS_SERVER) {
            return RunSiteRecoveryActionResponse.failed((Object) ("Scripts on " + details.getTargetType() + " targets are not run from here."));
        }
        String command = details.getScriptPath();
        alerter.info("site recovery action " + action.getName() + " runs the script " + command
                + (remote ? " on " + details.getTargetIpHostname() : ""));
        if (action.getWaitingBehavior() == SiteRecoveryAction.WAITING_BEHAVIOR.START_IMMEDIATELY) {
            Thread thread = new Thread(() -> {
                try {
                    execute(details, remote);
                    alerter.info("site recovery script finished: " + command);
                } catch (Throwable t) {
                    alerter.warn("site recovery script failed: " + command + ": " + Utils.getDescription(t));
                }
            }, "site-recovery-script-" + action.getId());
            thread.setDaemon(true);
            thread.start();
            return RunSiteRecoveryActionResponse.succeeded();
        }
        try {
            String output = execute(details, remote);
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
    private String execute(SiteRecoveryRunScriptActionDetails details, boolean remote) throws Exception {
        if (!remote) {
            return OsUtils.execReadToString(details.getScriptPath(), true, 0L);
        }
        SshConnectionInfo connectionInfo = new SshConnectionInfo(details.getTargetIpHostname(),
                details.getSshPort() == null ? DEFAULT_SSH_PORT : details.getSshPort(), SshConnectionInfo.TARGET_OS.LINUX,
                new UsernamePasswordCredentials(details.getUsername(), details.getPassword()));
        RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(alerter.getLogger(), null);
        Connection connection = ssh.connectToSsh(new ConnectRequest(connectionInfo));
        try {
            // the script runs as the action's account (no sudo)
            ExecuteResponse response = ssh.execCmd(new ExecuteRequest.Builder().setConnection(connection).build(details.getScriptPath()));
            if (response.isFailure()) {
                throw new IOException("the script failed with exit code " + response.getExitCode() + ": " + response.getResult());
            }
            return response.getResult();
        } finally {
            connection.close();
        }
    }
}
