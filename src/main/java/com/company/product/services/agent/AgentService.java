/*
 * Contract for installing an agent on a remote host reached with credentials, then running shell
 * commands, binaries and PowerShell through it and moving files to and from it. The install
 * variants return a HostInfo, which the command, transfer and cleanup methods take, so install
 * comes before them. Most operations take a StopListener, and failures surface as
 * AgentServiceException, whose REASON identifies the cause. The exception is
 * uploadFileToAgentFolder, which throws SmbDeploymentServiceException.
 */
package com.company.product.services.agent;

import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.services.agent.requests.AgentExecuteCommandRequest;
import com.company.product.services.agent.requests.AgentInstallRequest;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceException;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public interface AgentService {

    /**
     * Returns nothing; an unmet prerequisite is reported only by throwing.
     */
    void checkPrerequisites(final Credential credential, final Integer port, final StopListener stopListener) throws AgentServiceException;

    /**
     * Same check as the overload above, with an explicit timeout.
     */
    void checkPrerequisites(final Credential credential, final Integer port, final Long timeout, final StopListener stopListener) throws AgentServiceException;

    HostInfo install(final Credential credential, final @N Integer port, final StopListener stopListener) throws AgentServiceException;

    /**
     * The two flags choose whether an agent update is required and whether prerequisites are
     * scanned as part of installation.
     */
    HostInfo install(final Credential credential, final Integer port, final boolean requiresAgentUpdate, final boolean scanPrerequisites, final StopListener stopListener) throws AgentServiceException;

    HostInfo install(final AgentInstallRequest agentRequest) throws AgentServiceException;

    /**
     * Takes the HostInfo produced by install.
     */
    void cleanup(final HostInfo hostInfo) throws AgentServiceException;

    ExecuteCommandResponse runCommand(final HostInfo hostInfo, final String commandLine, final StopListener stopListener) throws AgentServiceException;

    /**
     * Like the plain form, with an env array supplied for the command.
     */
    ExecuteCommandResponse runCommand(final HostInfo hostInfo, final String commandLine, final String[] env, final StopListener stopListener) throws AgentServiceException;

    /**
     * Command output is written to the supplied stdout stream.
     */
    ExecuteCommandResponse runCommand(final HostInfo hostInfo, final String commandLine, final OutputStream stdout, final StopListener stopListener) throws AgentServiceException;

    String[] getEnvironmentalVariables(final HostInfo hostInfo, final String[] variables, final StopListener stopListener) throws AgentServiceException;

    ExecuteCommandResponse runBinary(final HostInfo hostInfo, final String executable, final String[] args, final StopListener stopListener) throws AgentServiceException;

    /**
     * Request-object form for callers that bundle host, command and options together.
     */
    ExecuteCommandResponse runCommand(final AgentExecuteCommandRequest executeBinaryRequest) throws AgentServiceException;

    ExecuteCommandResponse runPowershellCommand(final HostInfo hostInfo, final String powerShellScript, final OutputStream stdout, final StopListener stopListener) throws AgentServiceException;

    void uploadStream(final HostInfo hostInfo, final String destinationPath, final InputStream stream, final StopListener stopListener) throws AgentServiceException;

    String downloadText(final HostInfo hostInfo, final String sourcePath, final StopListener stopListener) throws AgentServiceException;

    int downloadToStream(final HostInfo hostInfo, final String sourcePath, final OutputStream outputStream, final StopListener stopListener) throws AgentServiceException;

    /**
     * Throws a different exception type, so callers catching only AgentServiceException will not
     * catch failures here.
     */
    void uploadFileToAgentFolder(final HostInfo hostInfo, final File file, final StopListener stopListener) throws SmbDeploymentServiceException;

}
