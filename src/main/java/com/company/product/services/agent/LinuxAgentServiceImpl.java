/*
 * Installs, probes, drives and removes a service agent on Linux hosts, mostly over SSH. install
 * connects with the given credential and checks password expiry, the target OS and any earlier
 * agent. It then creates a temporary folder, optionally runs a bundled prerequisite script,
 * uploads and runs the installer, writes a fresh certificate and id/key file into the agent
 * folder, starts the service and verifies it through the transporter service. The other SSH-based
 * methods each open their own connection, do one upload, download or command, and close it in
 * finally. runBinary, testConnection and credential-less runCommand instead use a transporter
 * service that is built lazily from the universal plugin and cached in a field. Failures are
 * wrapped in AgentServiceException, often with a reason derived from the exception type, the
 * command output or an exit code.
 */
package com.company.product.services.agent;

import ch.ethz.ssh2.Connection;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.agent.requests.AgentExecuteCommandRequest;
import com.company.product.services.agent.requests.AgentInstallRequest;
import com.company.product.services.agent.volatiles.AgentVolatileObjectInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.core.call.CertificatePair;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.SshCommunicationServiceImpl;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.DownloadRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.call.UploadRequest;
import com.company.product.services.deploy.ssh.call.UploadStreamRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.deploy.ssh.exception.AuthenticationMethodFailed;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.deploy.ssh.exception.SshCommunicationServiceException;
import com.company.product.services.deploy.ssh.exception.TimeoutException;
import com.company.product.services.deploy.ssh.exception.UserNotAllowException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.MarkObsoleteRequest;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;
import com.company.product.utils.NetUtils;
import com.company.product.utils.OsUtils;
import com.company.product.utils.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection point its own instance, so the lazily cached
 * transporterService field belongs to one caller's instance rather than being shared
 * container-wide.
 */
@Component("LinuxAgentService")
@Scope("prototype")
public class LinuxAgentServiceImpl implements AgentService {

    /**
     * User-facing messages go through this alerter, and its logger is handed to every
     * SshCommunicationServiceImpl created here as the first logger.
     */
    @Autowired @Qualifier("AlerterFlr")                         protected Alerter alerter;
    /**
     * Its logger is the second logger of every SSH service created here, and its INFO output
     * stream receives the command output of runBinary.
     */
    @Autowired @Qualifier("AlerterDump")                        protected Alerter alerterDump;

    //--------------------------------------------------------------------------------------------//

    @Autowired
    private PluginService pluginService;
    /**
     * Supplies the Linux x86_64 agent installer file that install uploads to the temporary folder.
     */
    @Autowired
    private PackageStorageService packageStorageService;
    /**
     * Records the agent as a volatile object while an install with cleanup on failures is in
     * progress, so a failed install can report its removal or mark it obsolete.
     */
    @Autowired
    private VolatileObjectService volatileObjectService;
    /**
     * Null until createTransporterService first runs; from then on it is reused by runBinary,
     * runCommandViaTransporter and testConnection.
     */
    private TransporterService transporterService;

    //--------------------------------------------------------------------------------------------//

    private static final Integer AGENT_PORT = 9445;
    /**
     * String form of AGENT_PORT, spliced into the port-check shell command; the two constants must
     * hold the same number for the port check to look at the port the agent was started on.
     */
    private static final String AGENT_PORT_STR = "9445";
    /**
     * Every agent command, the certificate and id uploads and the log downloads resolve their
     * paths under this folder.
     */
    private static final String AGENT_FOLDER = "/opt/examplevendor/agent";
    /**
     * Holds the uploaded installer and check script; it is created per install and removed in
     * install's finally block.
     */
    private static final String TMP_FOLDER = "/opt/examplevendor/tmp";

    /**
     * Expands to "/opt/examplevendor/agent/bhsvc -r 9445", run once the certificate and bhsvc.id
     * files are in place.
     */
    private static final String START_BHSVC = String.format("%s/bhsvc -r %s", AGENT_FOLDER, AGENT_PORT);
    /**
     * Prints 9 when the agent folder is missing, 1 when it holds bhsvc.id and 0 when the folder
     * exists without it; install parses that single digit and compares it with the two constants
     * below.
     */
    private static final String CHECK_AGENT = String
            .format("[ -d %s ] && ([ -f %s/bhsvc.id ] && echo \"1\" || echo \"0\") || echo \"9\"", AGENT_FOLDER, AGENT_FOLDER);
    /**
     * Used both by install, when a folder without bhsvc.id is found, and by cleanup; each run gets
     * the SSH_EXEC_TIMEOUT cap.
     */
    private static final String KILL_AGENT = String.format("%s/uninstall -s -r", AGENT_FOLDER);
    /**
     * Removes the agent folder, then removes the parent folder only when ls -A prints nothing; the
     * && chain stops before the second rm whenever the parent still has other entries.
     */
    private static final String CLEAN_FOLDER = String
            .format("rm -rf %s && [ -z \"$(ls -A /opt/examplevendor)\" ] && rm -rf /opt/examplevendor", AGENT_FOLDER);
    /**
     * Run in install's finally block whenever an SSH connection was opened, on success as well as
     * on failure.
     */
    private static final String CLEAN_TMP_FOLDER = String.format("rm -rf %s", TMP_FOLDER);
    /**
     * The doubled %%s survives this format call as %s, leaving a placeholder that install fills
     * with the shell-quoted username so the temp folder is owned by the connecting user and closed
     * to others by mode 700.
     */
    private static final String CREATE_TEMP_FOLDER = String.format("mkdir -p %s && chown -R %%s %s && chmod 700 %s", TMP_FOLDER, TMP_FOLDER, TMP_FOLDER);
    /**
     * Expects the installer uploaded from the package storage to sit in the temp folder as
     * agent-linux.sh.
     */
    private static final String RUN_INSTALLER = String.format("%s/agent-linux.sh -0 --pam-conf", TMP_FOLDER);
    /**
     * Same %%s placeholder trick as CREATE_TEMP_FOLDER: the owner is filled in later, and go-w
     * removes group and other write access from the whole agent tree.
     */
    private static final String CHMOD = String.format("chown -R %%s %s && chmod -R go-w %s", AGENT_FOLDER, AGENT_FOLDER);
    /**
     * Run through the transporter with CHECK_COMMAND_ARGS as the credential test after a
     * successful probe, i.e. "bhsvc -v" on the agent.
     */
    private static final String CHECK_COMMAND = String.format("%s/bhsvc", AGENT_FOLDER);
    private static final String[] CHECK_COMMAND_ARGS = { "-v" };

    /**
     * Cap in milliseconds for the quick probes: KILL_AGENT, the chage expiry check and the OS
     * probe.
     */
    private static final int SSH_EXEC_TIMEOUT = 15000;
    /**
     * These three markers are matched against command output after toLowerCase, so they have to
     * stay all lower case to ever match.
     */
    private static final String SSH_USER_IS_NOT_SUDOER = "is not in the sudoers file";
    private static final String SSH_USER_IS_NOT_ALLOWED = "is not allowed to execute";
    private static final String SSH_SUDO_NOT_INSTALLED = "sudo: command not found";

    /**
     * Classpath folder; RESOURCE_FOLDER + CHECK_SERVICE_FILE names the script that runCheckService
     * uploads.
     */
    private static final String RESOURCE_FOLDER = "scripting/agent/";
    private static final String CHECK_SERVICE_FILE = "checkservice.sh";
    /**
     * Expands to "/opt/examplevendor/tmp/checkservice.sh -s -d", the path the script is uploaded
     * to by runCheckService.
     */
    private static final String RUN_CHECK_SERVICE = String.format("%s%s -s -d", TMP_FOLDER, "/" + CHECK_SERVICE_FILE);
    /**
     * Substring matched in an AuthenticationMethodFailed message, whereas the dotted variant below
     * must equal the message of an IOException cause exactly.
     */
    private static final String PASSWORD_AUTHENTICATION_FAILED = "Password authentication failed";
    private static final String GANYMED_SSH2_PASSWORD_AUTHENTICATION_FAILED = "Password authentication failed.";

    /**
     * Ping timeout in milliseconds used only by defineAgentServiceExceptionReason.
     */
    private static final Integer DEFAULT_PING_TIMEOUT = 5000;

    private static final String BH_LOGS = "bh-logs";
    /**
     * Evaluates to "/opt/examplevendor/agent/bh-logs/", the prefix for each name in AGENT_LOGS.
     */
    private static final String LOG_FOLDER = AGENT_FOLDER + "/" + BH_LOGS + "/";
    private static final String BIN_SH = "/bin/sh";

    /**
     * Downloaded one by one by downloadAgentLogs before cleanup uninstalls the agent.
     */
    private static final String[] AGENT_LOGS = { "flr.log", "bhsvc.log" };

    /**
     * 24 hours, i.e. 86,400,000 ms, applied as the execution cap for commands run by the
     * argument-array runCommand.
     */
    private static final int MAX_SCRIPT_EXEC_TIMEOUT = (int)TimeUnit.HOURS.toMillis(24L);

    // result codes of CHECK_AGENT
    private static final int BHSVC_ID_EXISTS = 1;
    /**
     * The third CHECK_AGENT result, 9 for no agent folder, has no constant because install simply
     * carries on in that case.
     */
    private static final int AGENT_FOLDER_EXISTS_BHSVC_ID_NOT_EXISTS = 0;

    //--------------------------------------------------------------------------------------------//

    @Override
    public void checkPrerequisites(Credential credential, Integer sshPort, StopListener stopListener)
            throws AgentServiceException {

        // A stop requested before the call ends it here with REASON.STOPPED, before any connection
        // is attempted.
        assertNotStopped(stopListener);

        // ----------- GET HOST -------------//
        String host = credential.getHosts().get(0);

        // ----------- GET PROXY ------------//
        TransporterHostProxyInfoDto proxyInfo = null;
        // The plugin-side proxy info is copied field by field into the DTO that SshConnectionInfo
        // takes; without a proxy the DTO stays null and the connection is direct.
        if (credential.getTransporterHostProxyInfo() != null) {
            TransporterHostProxyInfo proxyInfoBefore = credential.getTransporterHostProxyInfo();
            proxyInfo = new TransporterHostProxyInfoDto(proxyInfoBefore.getProxyHost(), proxyInfoBefore.getProxyPort(),
                    proxyInfoBefore.getKey(), proxyInfoBefore.getFingerprint(), proxyInfoBefore.getUuid(), proxyInfoBefore.isActiveDirectConnect(),
                    proxyInfoBefore.getInternalPort());
        }

        // ----------- CONNECTION INFORMATION ------------//
        SshConnectionInfo connectionInfo = new SshConnectionInfo(host, sshPort == null ? 22 : sshPort, SshConnectionInfo.TARGET_OS.UBUNTU,
                getEntranceCredentials(credential), proxyInfo);
        // Connecting and closing again is the whole check: it proves the host is reachable over
        // SSH and accepts the credential, without running any command.
        ConnectRequest connectRequest = new ConnectRequest(connectionInfo, stopListener);

        // ------------ CREATE CONNECTION --------------//
        RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(alerter.getLogger(), alerterDump.getLogger());
        // Kept outside the try so finally can close whatever connection was opened.
        Connection connection = null;
        try {
            connection = ssh.connectToSsh(connectRequest);
        } catch (InterruptedException|TimeoutException|SshCommunicationServiceException e) {
            // Interrupts, timeouts and generic SSH failures are all reported as
            // CONNECTION_TIMEOUT; unlike install, no ping is made to tell a closed SSH port from
            // an unreachable host.
            alerter.l7error("services.agent.failure.connection.reason", new Object[] { host, AgentServiceConstants.REASON.CONNECTION_TIMEOUT });
            throw new AgentServiceException(Lang.get("services.agent.failure.connection"), AgentServiceConstants.REASON.CONNECTION_TIMEOUT);
        } catch (InvalidCredentialsException|AuthenticationMethodFailed e) {
            // Rejected credentials and a failed authentication method both map to
            // INVALID_CREDENTIAL; other exceptions from connectToSsh leave this method unwrapped.
            alerter.l7error("services.agent.failure.connection.reason", new Object[] { host, AgentServiceConstants.REASON.INVALID_CREDENTIAL });
            throw new AgentServiceException(Lang.get("services.agent.failure.connection"), AgentServiceConstants.REASON.INVALID_CREDENTIAL);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }

    }

    /**
     * Returns without connecting or checking anything, unlike the three-argument overload.
     */
    @Override
    public void checkPrerequisites(Credential credential, Integer sshPort, Long freeSpaceRequirement,
            StopListener stopListener) throws AgentServiceException {
        // no check on free space are needed in Linux installer
    }

    @Override
    public HostInfo install(Credential credential, Integer port, StopListener stopListener) throws AgentServiceException {
        // Delegates with useCheckService false and deleteIfExists true.
        return this.install(credential, port, false, true, stopListener);
    }

    private AgentServiceConstants.REASON defineAgentServiceExceptionReason(String host, Throwable t) {
        // A ConnectException cause means the host refused the connection, so SSH_DISABLED is
        // returned without pinging; otherwise a 5-second ping decides: no reply gives
        // CONNECTION_TIMEOUT, a reply gives SSH_DISABLED.
        return (!(t.getCause() instanceof ConnectException) && !NetUtils.ping(host, DEFAULT_PING_TIMEOUT)) ?
                AgentServiceConstants.REASON.CONNECTION_TIMEOUT : AgentServiceConstants.REASON.SSH_DISABLED;

    }

    @Override
    public HostInfo install(Credential credential, Integer port, boolean useCheckService, boolean deleteIfExists,
            StopListener stopListener) throws AgentServiceException {

        // Packs the positional arguments into an AgentInstallRequest so both entry points share
        // the single install implementation.
        final AgentInstallRequest request = new AgentInstallRequest()
                .setDeleteIfExists(deleteIfExists)
                .setUseCheckService(useCheckService)
                .setPort(port)
                .setStopListener(stopListener)
                .setCredential(credential);

        return install(request);
    }

    @Override
    public HostInfo install(AgentInstallRequest installRequest) throws AgentServiceException {

        // These four are declared before the try so that the catch and finally blocks can reach
        // the connection, the builder and a partly filled hostInfo.
        Connection connection = null;
        RemoteConsoleCommunicationService ssh = null;
        ExecuteRequest.Builder builder = null;
        HostInfo hostInfo = null;

        // 22 is passed as the default SSH port for a request that carries none.
        final int sshPort = installRequest.getPort(22);
        final Credential credential = installRequest.getCredential();
        final String host = credential.getHosts().get(0);
        final String username = credential.getUsername();

        // ----------- BUILD PROXY CONNECTION INFORMATION ----------- //
        TransporterHostProxyInfoDto proxyInfo = null;
        if (credential.getTransporterHostProxyInfo() != null) {
            TransporterHostProxyInfo proxyInfoBefore = credential.getTransporterHostProxyInfo();
            proxyInfo = new TransporterHostProxyInfoDto(proxyInfoBefore.getProxyHost(), proxyInfoBefore.getProxyPort(),
                    proxyInfoBefore.getKey(), proxyInfoBefore.getFingerprint(), proxyInfoBefore.getUuid(), proxyInfoBefore.isActiveDirectConnect(),
                    proxyInfoBefore.getInternalPort());
        }

        // When true, install registers a volatile object for the agent before touching the target
        // and removes it again on failure; context must then be non-null.
        final boolean runCleanupOnFailures = installRequest.isRunCleanupOnFailures();
        final AgentSessionContext context = installRequest.getContext();

        try {

            // ----------------- SELECT AGENT PACKAGE DATA -----------------//
            GetPackageRequest packageRequest = new GetPackageRequest()
                    .setPackageType(PackageStorageConstants.PACKAGE_TYPE.AGENT)
                    .setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX)
                    .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                    .setPackageForm(PackageStorageConstants.PACKAGE_FORM.INSTALLER)
                    .setDownload(OsUtils.isNetGear() || OsUtils.isSynology());

            // Package lookup happens before connecting, so a missing installer fails the install
            // without any SSH session; download is requested only when either OsUtils host check
            // returns true.
            GetPackageResponse packageResponse = this.packageStorageService.getPackage(packageRequest);
            final File aghentPackageInstaller = packageResponse.getPackageFile();

            // -----------------------------------------------------------------//

            // ----------- BUILD CONNECTION INFORMATION ------------//
            final SshConnectionInfo connectionInfo = new SshConnectionInfo(host, sshPort, SshConnectionInfo.TARGET_OS.UBUNTU, getEntranceCredentials(credential),
                    proxyInfo).setReadTimeout((int)TimeUnit.MINUTES.toMillis(30L));

            // With skipRetries set, a failed connection is reported at once instead of being
            // retried.
            if (installRequest.isSkipRetries()) {
                connectionInfo.setRetryCount(0);
            }

            final ConnectRequest connectRequest = new ConnectRequest(connectionInfo, installRequest.getStopListener());

            // ------------ CREATE CONNECTION --------------//
            ssh = new SshCommunicationServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            connection = ssh.connectToSsh(connectRequest);

            // Logged only after the connection succeeds, naming the installer file and the host.
            alerter.l7info("services.agent.install", aghentPackageInstaller.getName(),  host );
            assertNotStopped(installRequest.getStopListener());

            // -------------- BUILD EXECUTE REQUEST ---------------//
            builder = new ExecuteRequest.Builder().setConnection(connection).setStopListener(installRequest.getStopListener());

            // The expiry and OS probes run with a reset builder before configureBuilder is called,
            // so they go out in SUDO_MODE.SKIP with the 15-second cap.
            if (isPasswordExpired(builder, ssh, username)) {
                throw new AgentServiceException(AgentServiceConstants.REASON.PASSWORD_EXPIRED);
            }

            if (!checkTargetOs(builder, ssh)) {
                throw new AgentServiceException(AgentServiceConstants.REASON.UNSUPPORTED_OS);
            }

            // From here on the builder carries the settings configureBuilder derives from
            // connectionInfo, which reset() is expected to keep for every later command.
            ssh.configureBuilder(connectionInfo, builder, true);
            ExecuteResponse response = ssh.execCmd(builder.reset().build(CHECK_AGENT));

            if (response.isSuccess()) {

                // Line breaks are removed before parsing, so output such as "1\n" becomes "1".
                String responseText = response.getResult().replace("\r\n", "").replace("\r", "").replace("\n", "");

                // When a sudo password prompt is echoed in front of the result, only the final
                // character, the CHECK_AGENT digit, is kept; for example "[sudo] password for u:
                // 0" becomes "0".
                if (responseText.length() > 1 && responseText.startsWith("[sudo] password")) {
                    responseText = responseText.substring(responseText.length() - 1);
                }

                // Output that is still not a number makes parseInt throw NumberFormatException,
                // which the outer catch turns into a generic AgentServiceException.
                final int code = Integer.parseInt(responseText);
                // An existing bhsvc.id stops the install with ALREADY_EXISTS rather than
                // overwriting a working agent.
                if (code == BHSVC_ID_EXISTS) {
                    throw new AgentServiceException(AgentServiceConstants.REASON.ALREADY_EXISTS);
                } else if (code == AGENT_FOLDER_EXISTS_BHSVC_ID_NOT_EXISTS) {
                    // A folder left behind without bhsvc.id is uninstalled and removed so the new
                    // install starts from an empty location; any failure in that step becomes
                    // AGENT_EXISTS_BHSVC_ID_NOT_EXISTS.
                    final HostInfo currentHostInfo = getCurrentHostInfo(credential, host, sshPort);
                    try {
                        alerter.l7info("services.agent.uninstall", currentHostInfo.getHost());
                        ssh.execCmd(builder.reset().setMaxExecTimeout(SSH_EXEC_TIMEOUT).build(KILL_AGENT));
                        ssh.execCmd(builder.reset().build(CLEAN_FOLDER));
                        alerter.l7info("services.agent.uninstall.done", currentHostInfo.getHost());
                    } catch (Throwable t) {
                        throw new AgentServiceException(AgentServiceConstants.REASON.AGENT_EXISTS_BHSVC_ID_NOT_EXISTS);
                    }
                }

            } else {
                // A failed CHECK_AGENT usually means sudo itself refused, so the lowercased output
                // is searched for the known sudo messages before falling back to the exit code.
                if (response.getResult().toLowerCase().contains(SSH_USER_IS_NOT_SUDOER)) {
                    throw new AgentServiceException(AgentServiceConstants.REASON.USER_NOT_SUDO);
                } else if (response.getResult().toLowerCase().contains(SSH_USER_IS_NOT_ALLOWED)) {
                    throw new AgentServiceException(AgentServiceConstants.REASON.USER_NOT_SUDO);
                } else if (response.getResult().toLowerCase().contains(SSH_SUDO_NOT_INSTALLED)) {
                    throw new AgentServiceException(AgentServiceConstants.REASON.SUDO_NOT_INSTALLED);
                } else {
                    // Only exit code 0 passes, 13 gives INVALID_CREDENTIAL and any other code
                    // gives GENERIC.
                    checkExitCode(response.getExitCode());
                }
            }

            // The volatile object is recorded before the first change on the target, so every
            // later failure can undo the record in the catch block.
            if (runCleanupOnFailures) {
                final HostInfo currentHostInfo = getCurrentHostInfo(credential, host, sshPort);
                createAgentVolatileObject(context, currentHostInfo);
            }

            // Single-quoted so a username with spaces or shell characters cannot split the chown
            // argument.
            final String owner = quoteForShell(username);
            ssh.execCmd(builder.reset().build(String.format(CREATE_TEMP_FOLDER, owner)));
            assertNotStopped(installRequest.getStopListener());

            // The optional prerequisite script runs after the temp folder exists because it is
            // uploaded there.
            if (installRequest.isUseCheckService()) {
                runCheckService(builder, ssh);
            }

            // uploading and executing agent-linux.sh
            assertNotStopped(installRequest.getStopListener());
            // The installer is uploaded only after the stop check, so a stop requested during the
            // prerequisite step avoids the transfer.
            UploadRequest uploadRequest = new UploadRequest()
                    .setConnection(connection)
                    .setSourceFile(aghentPackageInstaller)
                    .setUploadPath( TMP_FOLDER );
            ssh.uploadFile(uploadRequest);
            assertNotStopped(installRequest.getStopListener());
            // On failure the installer's exit code is mapped the same way as CHECK_AGENT's: 13 is
            // INVALID_CREDENTIAL, anything else GENERIC.
            response = ssh.execCmd(builder.reset().build(RUN_INSTALLER));
            if (response.isFailure()) {
                checkExitCode(response.getExitCode());
            }
            // Runs after the installer so the ownership and permission change covers the files the
            // installer created.
            ssh.execCmd(builder.reset().build(String.format(CHMOD, owner)));

            // generating certificate and key
            final CertificatePair pair = DeployUtils.generateCertificate(AgentServiceConstants.SERVICE_NAME, AgentServiceConstants.SERVICE_NAME);
            // creating certificate.pem file
            UploadStreamRequest request = new UploadStreamRequest()
                    .setConnection(connection)
                    .setStream(new ByteArrayInputStream(pair.getPem().getBytes()))
                    .setUploadPath(AGENT_FOLDER)
                    .setFileName("certificate.pem");
            // The PEM is written into the agent folder as certificate.pem; its fingerprint is
            // later stored in hostInfo so the agent can be checked against it.
            ssh.uploadStream(request);

            // The same byte array is uploaded as bhsvc.id and passed to extractKey below, so the
            // key kept in hostInfo matches the one the agent reads.
            final byte[] idAndKey = DeployUtils.generateIdAndKey();
            // creating bhsvc.id file
            request = new UploadStreamRequest()
                    .setConnection(connection)
                    .setStream(new ByteArrayInputStream(idAndKey))
                    .setUploadPath(AGENT_FOLDER)
                    .setFileName("bhsvc.id");
            // After this upload a rerun of CHECK_AGENT would report 1, so the install can no
            // longer be repeated without cleanup.
            ssh.uploadStream(request);

            // Built only once bhsvc.id exists; from this point the catch block treats the target
            // as holding an agent and runs cleanup.
            hostInfo = getCurrentHostInfo(credential, host, sshPort);
            hostInfo.setFingerprint(pair.getFingerprint());
            // Together with the fingerprint and proxy info this is the data a caller needs to
            // reach the agent through the transporter afterwards.
            hostInfo.setKey(DeployUtils.extractKey(idAndKey));
            hostInfo.setTransporterHostProxyInfoDto(proxyInfo);

            // Starting bhsvc is the last SSH command; a non-zero exit code goes through
            // checkExitCode.
            response = ssh.execCmd(builder.reset().build(START_BHSVC));

            if (response.isFailure()) {
                checkExitCode(response.getExitCode());
            }

            assertNotStopped(installRequest.getStopListener());
            // give the agent time to start
            Thread.sleep(15000);
            // After the 15-second wait the port check polls up to four times, two seconds apart;
            // it only logs warnings and never fails the install.
            checkAgentStartedOnPort(builder, ssh, host);

            // check connection & certificate
            testConnection(hostInfo, installRequest.getStopListener());

            // Reached only when every step above succeeded; hostInfo is then non-null and is
            // returned after finally has removed the temp folder.
            alerter.l7info("services.agent.install.done", aghentPackageInstaller.getName(),  host );

        } catch (Throwable t) {

            // hostInfo is set only after bhsvc.id was uploaded, so cleanup (log download plus
            // uninstall) runs only for failures from the agent start onward. Earlier failures only
            // get the temp folder removed in finally. Cleanup errors are swallowed so the original
            // cause is what gets rethrown.
            if (hostInfo != null) {
                try {
                    // soft clean up
                    cleanup(hostInfo);
                } catch (Throwable tCleanup) {
                    // ignore
                }
            }

            // The volatile object is removed only if createAgentVolatileObject got as far as
            // storing its request in the context.
            if (runCleanupOnFailures && context.getAgentVolatileObject() != null) {
                removeAgentVolatileObject(context);
            }

            // An AgentServiceException is rewrapped with its reason kept, so reasons chosen above,
            // such as ALREADY_EXISTS or UNSUPPORTED_OS, reach the caller unchanged.
            if (t instanceof AgentServiceException) {
                throw new AgentServiceException(t, ((AgentServiceException)t).getReason());
            } else if (t instanceof TimeoutException) {
                // SSH timeouts are split into CONNECTION_TIMEOUT or SSH_DISABLED by the ping logic
                // in defineAgentServiceExceptionReason.
                throw new AgentServiceException(t, defineAgentServiceExceptionReason(host, t));
            } else if (t instanceof InvalidCredentialsException
                    || t instanceof SshCommunicationServiceException && (t.getCause() instanceof IOException)
                    && Objects.equals(t.getCause().getMessage(), GANYMED_SSH2_PASSWORD_AUTHENTICATION_FAILED)) {
                // && binds tighter than ||, so this matches either any InvalidCredentialsException
                // or an SshCommunicationServiceException whose IOException cause reads exactly
                // "Password authentication failed.".
                throw new AgentServiceException(t, AgentServiceConstants.REASON.INVALID_CREDENTIAL);
            } else if (t instanceof UserNotAllowException) {
                throw new AgentServiceException(t, AgentServiceConstants.REASON.USER_NOT_SUDO);
            } else if (t instanceof AuthenticationMethodFailed
                    && (t.getMessage() != null && t.getMessage().contains(PASSWORD_AUTHENTICATION_FAILED))) {
                // Only an AuthenticationMethodFailed whose message contains the password failure
                // text gets this reason; other authentication method failures fall to the generic
                // branch.
                throw new AgentServiceException(t, AgentServiceConstants.REASON.PASSWORD_AUTHENTICATION_FAILED);
            } else {
                // Anything unmatched, including NumberFormatException from parsing and
                // RtsItemRecoveryServiceException, is wrapped without a reason.
                throw new AgentServiceException(t);
            }

        } finally {

            // Temp folder removal runs on success and failure alike whenever a connection was
            // opened; its errors are only logged so they cannot replace the result or the original
            // exception.
            if (connection != null) {
                try {
                    ssh.execCmd(builder.reset().build(CLEAN_TMP_FOLDER));
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            // Closed after the temp folder command because that command needs the open connection.
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }

        }

        // Reached only without an exception, so the returned hostInfo always has its fingerprint,
        // key and proxy info set.
        return hostInfo;

    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell sees
     * it literally; for example a'b becomes 'a'\''b'.
     */
    private static String quoteForShell(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Uses the key-based HostInfo constructor only when the credential carries a private key; the
     * password is passed in both cases.
     */
    private HostInfo getCurrentHostInfo(Credential credential, final String host, final int sshPort) {
        final HostInfo hostInfo = null == credential.getPrivateKey()
                ? new HostInfo(host, credential.getUsername(), credential.getPassword(), HostInfo.OS_TYPE.LINUX)
                : new HostInfo(host, credential.getUsername(), credential.getPrivateKey(), credential.getPassword(), HostInfo.OS_TYPE.LINUX);
        // The agent port is always 9445, while the SSH port is the one used for this install.
        return hostInfo.setPort(AGENT_PORT).setSshPort(sshPort);
    }

    /**
     * Any failure is logged and rethrown as RtsItemRecoveryServiceException, which aborts the
     * install before the temp folder is created.
     */
    private void createAgentVolatileObject(AgentSessionContext context, HostInfo hostInfo) throws RtsItemRecoveryServiceException {
        try {
            final VolatileObjectInfo volatileInfo = new AgentVolatileObjectInfo().setHost(hostInfo.getHost())
                    .setUsername(hostInfo.getUsername()).setPassword(hostInfo.getPassword()).setWindows(false);

            // Identified by the session context UUID, the same identifier
            // removeAgentVolatileObject later reports as removed.
            final ReportObjectCreatedRequest request = new ReportObjectCreatedRequest()
                    .setHvType(CommonConstants.HvType.NONE)
                    .setIntegrationObjectType(ResourceConstants.TYPE.AGENT.toString())
                    .setObjectInfo(volatileInfo)
                    .setObjectType(ResourceConstants.TYPE.AGENT)
                    .setObjectIdentifier(context.getUuid());

            volatileObjectService.create(request);

            // Storing the request in the context is what lets install's catch block know there is
            // something to remove, and lets the obsolete fallback reuse it.
            context.setAgentVolatileObject(request);
        } catch (Throwable th) {
            alerter.error(th);
            throw new RtsItemRecoveryServiceException(th);
        }
    }

    /**
     * Never throws: a failed removal report falls back to marking the stored object obsolete, and
     * both failures are only logged.
     */
    private void removeAgentVolatileObject(AgentSessionContext context) {
        try {
            final ReportObjectRemovedRequest request = new ReportObjectRemovedRequest()
                    .setHvType(CommonConstants.HvType.NONE)
                    .setIntegrationObjectType(ResourceConstants.TYPE.AGENT.toString())
                    .setObjectType(ResourceConstants.TYPE.AGENT).setObjectIdentifier(context.getUuid());

            volatileObjectService.reportRemoval(request);
        } catch (Throwable th) {
            // Builds a one-element list from the request stored by createAgentVolatileObject.
            MarkObsoleteRequest request = new MarkObsoleteRequest()
                    .setObjects(Collections.singletonList(context.getAgentVolatileObject()));
            try {
                volatileObjectService.markObsolete(request);
            } catch (VolatileObjectServiceException ex) {
                alerter.error(ex);
            }
            alerter.error(th);
        }
    }

    /**
     * Errors are logged per file, so a missing first log does not stop the second from being
     * fetched.
     */
    private void downloadAgentLogs(final HostInfo hostInfo, final StopListener stopListener) {
        alerter.l7info("services.agent.download.agent.logs", hostInfo.getHost());
        // Each log is fetched through downloadToStream, which opens and closes its own SSH
        // connection, so this loop makes two separate connections.
        for (String logName : AGENT_LOGS) {
            String log = LOG_FOLDER + logName;
            alerter.l7info("services.agent.agent.log.content", logName, hostInfo.getHost());
            // try-with-resources closes the alerter stream after every log so each file's content
            // ends as its own INFO output.
            try (OutputStream os = alerter.getOutputStream(PlatformEventConstants.SEVERITY.INFO)) {
                this.downloadToStream(hostInfo, log, os, stopListener);
            } catch (Exception e) {
                alerter.error(e);
            }
        }
    }

    /**
     * Runs on install failures after the agent id exists; logs are fetched first because
     * CLEAN_FOLDER deletes the log folder with the rest of the agent tree.
     */
    @Override
    public void cleanup(HostInfo hostInfo) throws AgentServiceException {

        Connection connection = null;
        try {

            // downloading logs
            downloadAgentLogs(hostInfo, null);

            // ----------- CONNECTION INFORMATION ------------//
            SshConnectionInfo connectionInfo = createConnectionInfo(hostInfo);
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo, null);

            // ------------ CREATE CONNECTION --------------//
            RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            connection = ssh.connectToSsh(connectRequest);

            // -------------- BUILD EXECUTE REQUEST ---------------//
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection).setStopListener(null);

            // The two-argument configureBuilder is used here, as in every method other than
            // install.
            ssh.configureBuilder(connectionInfo, builder);

            // uninstall
            alerter.l7info("services.agent.uninstall", hostInfo.getHost());
            // The uninstall gets the 15-second cap, while the folder removal after it runs without
            // that cap.
            ssh.execCmd(builder.reset().setMaxExecTimeout(SSH_EXEC_TIMEOUT).build(KILL_AGENT));
            ssh.execCmd(builder.reset().build(CLEAN_FOLDER));
            alerter.l7info("services.agent.uninstall.done", hostInfo.getHost());

        } catch (Throwable t) {
            throw new AgentServiceException(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }

    }

    /**
     * Delegates with an empty argument array, so the command is the script path alone.
     */
    @Override
    public ExecuteCommandResponse runCommand(HostInfo hostInfo, String scriptPath,
            StopListener stopListener) throws AgentServiceException {
        return runCommand( hostInfo, scriptPath, new String[0], stopListener );
    }

    /**
     * Returns only the exit status mapped into success or failed; the command's text output is not
     * passed back to the caller.
     */
    @Override
    public ExecuteCommandResponse runCommand(HostInfo hostInfo, String scriptPath, String[] arguments,
            StopListener stopListener) throws AgentServiceException {

        Connection connection = null;
        try {
            assertNotStopped(stopListener);

            // ----------- CONNECTION INFORMATION ------------//
            SshConnectionInfo connectionInfo = createConnectionInfo(hostInfo);
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo, stopListener);

            // ------------ CREATE CONNECTION --------------//
            RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            connection = ssh.connectToSsh(connectRequest);

            // -------------- BUILD EXECUTE REQUEST ---------------//
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection).setMaxExecTimeout(MAX_SCRIPT_EXEC_TIMEOUT)
                    .setStopListener(stopListener);

            ssh.configureBuilder(connectionInfo, builder);

            // execute command
            StringBuilder command = new StringBuilder(scriptPath);
            // Arguments are appended as they are with single spaces and no quoting; for example
            // "/s.sh" with {"-a","1"} runs "/s.sh -a 1".
            for(String arg: arguments) {
                command.append(" ").append(arg);
            }

            // The 24-hour cap is set on the builder above and again after reset(), which
            // guarantees it applies to this request.
            ExecuteResponse response = ssh.execCmd(builder.reset().setMaxExecTimeout(MAX_SCRIPT_EXEC_TIMEOUT).build(command.toString()));

            if (response.isSuccess()) {
                return ExecuteCommandResponse.success(response.getExitCode());
            } else {
                return ExecuteCommandResponse.failed(response.getExitCode());
            }

        } catch (Throwable t) {
            throw new AgentServiceException(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }

    }

    /**
     * Not part of the interface contract as an override; simply forwards an empty argument array.
     */
    public ExecuteCommandResponse runBinary(HostInfo hostInfo, String binaryPath, StopListener stopListener) throws AgentServiceException {
        return runBinary(hostInfo, binaryPath, new String[0], stopListener);
    }

    /**
     * Runs the binary through the transporter service on the agent instead of SSH, so hostInfo
     * must describe a reachable agent.
     */
    @Override
    public ExecuteCommandResponse runBinary(HostInfo hostInfo, String binaryPath, String[] arguments, StopListener stopListener)
            throws AgentServiceException {

        try {
            assertNotStopped(stopListener);

            // ------------ CREATE CONNECTION --------------//
            createTransporterService();
            // Converts hostInfo into the transporter's host model, which carries the agent host
            // and port used by the request.
            final TransporterHostInfo transporterHostInfo = RtsUtils.createTransporterHostInfo(hostInfo);

            // Command output is streamed into the dump alerter's INFO stream rather than returned.
            final OutputStream dumpStream = this.alerterDump.getOutputStream(PlatformEventConstants.SEVERITY.INFO);

            // The stop check is passed as a lambda so the transporter can poll it while the
            // command runs; a null listener never reports a stop.
            final ExecuteCommandRequest request = new ExecuteCommandRequest(transporterHostInfo,
                    RtsUtils.convertUsername(hostInfo.getUsername()),
                    hostInfo.getPassword(), binaryPath, arguments, dumpStream,
                    () -> ((stopListener != null) && stopListener.isStopped()));

            // Only GenericException and PluginServiceException are wrapped below; any other
            // exception leaves the method as it is.
            final ExecuteCommandResponse response = this.transporterService.executeCommand(request);

            alerter.l7info("services.agent.execute.result", binaryPath, response.isOk(), response.getExitCode());

            return response;

        } catch (GenericException | PluginServiceException e) {
            throw new AgentServiceException(e);
        }

    }

    /**
     * Chooses between SSH and the transporter based only on whether hostInfo has a username.
     */
    @Override
    public ExecuteCommandResponse runCommand(AgentExecuteCommandRequest request) throws AgentServiceException {
        Connection connection = null;
        final HostInfo hostInfo = request.getHostInfo();
        final String scriptPath = request.getScriptPath();
        final StopListener stopListener = request.getStopListener();
        final OutputStream outputStream = request.getOutputStream();
        final Integer timeout = request.getTimeout();
        // Decided once up front so finally knows whether an SSH connection can exist to be closed.
        boolean useTransporter = hostInfo.getUsername() == null;

        try {
            assertNotStopped(stopListener);

            // Use transporter service for credential-less operations
            if (useTransporter) {
                // The transporter path returns its response directly and ignores the SSH setup
                // below.
                return runCommandViaTransporter(hostInfo, scriptPath, timeout, outputStream, stopListener);
            }

            // ----------- CONNECTION INFORMATION ------------//
            SshConnectionInfo connectionInfo = createConnectionInfo(hostInfo);

            // Set SSH read timeout if specified
            if (timeout != null) {
                // The timeout is in hours and is applied both as SSH read timeout and as execution
                // cap; for example 2 gives 7,200,000 ms for each.
                connectionInfo.setReadTimeout(parseTimeoutToMilliseconds(timeout));
            }

            ConnectRequest connectRequest = new ConnectRequest(connectionInfo, stopListener);

            // ------------ CREATE CONNECTION --------------//
            RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            connection = ssh.connectToSsh(connectRequest);

            // -------------- BUILD EXECUTE REQUEST ---------------//
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection)
                    .setStopListener(stopListener);

            ssh.configureBuilder(connectionInfo, builder);

            // execute command
            StringBuilder command = new StringBuilder(scriptPath);

            // Only the script path is sent, so it must already hold any arguments.
            ExecuteRequest executeRequest = builder.reset().build(command.toString());
            // Set execute command timeout if specified
            if(timeout != null) {
                // Set on the built request, after reset(), so it overrides whatever the builder
                // supplied.
                executeRequest.setMaxExecTimeout(parseTimeoutToMilliseconds(timeout));
            }

            ExecuteResponse response = ssh.execCmd(executeRequest);

            // Write response output to the provided output stream
            if (response.getResult() != null) {
                // Written as UTF-8 before the status is checked, so the caller gets the output of
                // failed commands too; the stream is not closed here.
                outputStream.write(response.getResult().getBytes(StandardCharsets.UTF_8));
            }

            if (response.isSuccess()) {
                return ExecuteCommandResponse.success(response.getExitCode());
            } else {
                return ExecuteCommandResponse.failed(response.getExitCode());
            }

        } catch (Throwable t) {
            throw new AgentServiceException(t);
        } finally {
            // The transporter path never opens an SSH connection, so only the SSH path closes one.
            if (!useTransporter && connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    private int parseTimeoutToMilliseconds(Integer scanTimeout) {
        // Treats the value as hours: 1 becomes 3,600,000 ms; the int result holds up to 596 hours.
        return scanTimeout * 60 * 60 * 1000;
    }

    /**
     * Execute command via transporter service.
     * Used when no username is provided.
     */
    private ExecuteCommandResponse runCommandViaTransporter(HostInfo hostInfo, String scriptPath,
            Integer timeout, OutputStream outputStream, StopListener stopListener)
            throws AgentServiceException {
        // The script is passed to /bin/sh -c as one argument, so the shell parses any arguments
        // and operators inside it.
        try {
            createTransporterService();
            final TransporterHostInfo transporterHostInfo = RtsUtils.createTransporterHostInfo(hostInfo);

            // Output goes straight to the caller's stream; the lambda gives the transporter a way
            // to notice a stop while the command runs.
            final ExecuteCommandRequest request = new ExecuteCommandRequest(transporterHostInfo,
                    RtsUtils.convertUsername(hostInfo.getUsername()),
                    hostInfo.getPassword(), "/bin/sh", new String[]{"-c", scriptPath}, outputStream,
                    () -> (stopListener != null && stopListener.isStopped()));

            if (timeout != null) {
                // The hour count is multiplied by 3600; for example 2 becomes 7200.
                request.setExecuteTimeout(timeout * 60 * 60);
            }

            return this.transporterService.executeCommand(request);
        } catch (Throwable t) {
            throw new AgentServiceException(t);
        }
    }

    /**
     * The output-stream overload without a request object is not available here and always throws.
     */
    @Override
    public ExecuteCommandResponse runCommand(HostInfo hostInfo, final String scriptPath, final OutputStream outputStream,
            final StopListener stopListener) {
        throw new FeatureNotSupportedException();
    }

    /**
     * Returns null instead of throwing, so callers must handle a null response.
     */
    @Override
    public ExecuteCommandResponse runPowershellCommand(HostInfo hostInfo, final String scriptPath, final OutputStream outputStream,
            final StopListener stopListener) throws AgentServiceException {
        // not supported on Linux
        return null;
    }

    /**
     * Always throws FeatureNotSupportedException.
     */
    @Override
    public String[] getEnvironmentalVariables(HostInfo hostInfo, String[] names, StopListener stopListener) {
        throw new FeatureNotSupportedException();
    }

    /**
     * Opens a dedicated SSH connection, writes the stream to path on the target and closes the
     * connection; the input stream is handed to the SSH service as is.
     */
    @Override
    public void uploadStream(HostInfo hostInfo, String path, InputStream inputStream, StopListener stopListener)
            throws AgentServiceException {

        Connection connection = null;
        // path must contain a '/': for "/opt/x/a.txt" the folder is "/opt/x" and the file "a.txt";
        // without a slash substring(0, -1) throws before the try, so that exception is not
        // wrapped.
        String folder = path.substring(0, path.lastIndexOf("/"));
        String file = path.substring(path.lastIndexOf("/") + 1);
        try {

            // ----------- CONNECTION INFORMATION ------------//
            SshConnectionInfo connectionInfo = createConnectionInfo(hostInfo);
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo, stopListener);
            // ------------ CREATE CONNECTION --------------//
            RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            connection = ssh.connectToSsh(connectRequest);
            // -------------- BUILD EXECUTE REQUEST ---------------//
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection).setStopListener(stopListener);
            ssh.configureBuilder(connectionInfo, builder);
            // execute commands

            UploadStreamRequest request = new UploadStreamRequest()
                    .setConnection(connection)
                    .setStream(inputStream)
                    .setUploadPath(folder)
                    .setFileName(file);
            // Any upload failure is wrapped in AgentServiceException by the catch below.
            ssh.uploadStream(request);

        } catch (Throwable t) {
            throw new AgentServiceException(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }

    }

    /**
     * Opens its own SSH connection, reads the remote file as text and closes the connection before
     * returning.
     */
    @Override
    public String downloadText(HostInfo hostInfo, String path, StopListener stopListener) throws AgentServiceException {

        Connection connection = null;
        try {

            // ----------- CONNECTION INFORMATION ------------//
            SshConnectionInfo connectionInfo = createConnectionInfo(hostInfo);
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo, stopListener);
            // ------------ CREATE CONNECTION --------------//
            RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            connection = ssh.connectToSsh(connectRequest);
            // -------------- BUILD EXECUTE REQUEST ---------------//
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection).setStopListener(stopListener);
            ssh.configureBuilder(connectionInfo, builder);
            // execute commands
            DownloadRequest request = new DownloadRequest()
                    .setConnection(connection)
                    .setRemotePath(path);
            return ssh.downloadText(request);

        } catch (Throwable t) {
            throw new AgentServiceException(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }

    }

    /**
     * Returns the SSH service's int result for the copy into os; the stream itself is left open
     * for the caller.
     */
    @Override
    public int downloadToStream(HostInfo hostInfo, String path, OutputStream os, StopListener stopListener) throws AgentServiceException {

        Connection connection = null;
        try {

            // ----------- CONNECTION INFORMATION ------------//
            SshConnectionInfo connectionInfo = createConnectionInfo(hostInfo);
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo, stopListener);
            // ------------ CREATE CONNECTION --------------//
            RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            connection = ssh.connectToSsh(connectRequest);
            // -------------- BUILD EXECUTE REQUEST ---------------//
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection).setStopListener(stopListener);
            ssh.configureBuilder(connectionInfo, builder);
            // execute commands
            DownloadRequest request = new DownloadRequest()
                    .setConnection(connection)
                    .setRemotePath(path);

            return ssh.downloadFileToOutputStream(request, os);

        } catch (Throwable t) {
            throw new AgentServiceException(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }

    }

    /**
     * Does nothing on Linux; callers get no error and no upload.
     */
    @Override
    public void uploadFileToAgentFolder(HostInfo hostInfo, File file, StopListener stopListener) {
        // not supported on Linux
    }

    /**
     * Creates the transporter service on first use and keeps it in the field, so later calls on
     * the same instance reuse it.
     */
    private void createTransporterService() throws PluginServiceException {
        if (this.transporterService == null) {
            final UniversalPlugin universalPlugin = (UniversalPlugin)this.pluginService
                    .createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL,
                            new PluginLogServiceImpl(this.alerter, this.alerterDump));
            this.transporterService = universalPlugin.getTransporterService();
        }
    }

    /**
     * Checks that the started agent answers on its port and that a command can run through it,
     * retrying the probe for a slow start.
     */
    private void testConnection(HostInfo hostInfo, StopListener stopListener) throws AgentServiceException {
        try {
            createTransporterService();

            final TransporterHostInfo transporterHostInfo = RtsUtils.createTransporterHostInfo(hostInfo);

            alerter.l7info("services.agent.ping.start", transporterHostInfo.getHost(), "" + transporterHostInfo.getPort());

            // attempts: 1 initial + 3 retries = 4
            int MAX_RETRIES = (3000) / 1000;
            boolean success;
            int attempt = 0;
            do {
                assertNotStopped(stopListener);

                // The first probe runs at once; each later attempt first waits 5 seconds, and an
                // interrupted wait is logged and the probe made anyway.
                if (attempt > 0) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException exc) {
                        alerter.error(exc);
                    }
                }

                ProbeTransporterResponse response =
                        transporterService.probeTransporter(ProbeTransporterRequest.builder().transporter(transporterHostInfo).build());

                // The assignment records availability for the loop condition; a reachable agent
                // then gets the credential test, whose AgentServiceException passes through the
                // catch below unchanged.
                if (success = response.isAvailable()) {
                    alerter.l7info("services.agent.ping.success", transporterHostInfo.getHost(), "" + transporterHostInfo.getPort(),
                            response.getCapabilityInfo().getOs(), response.getVersion());
                    testCredentials(hostInfo, stopListener);
                } else {
                    alerter.l7error("services.agent.ping.failed", transporterHostInfo.getHost(), ""
                                    + transporterHostInfo.getPort(), response.getError());
                }
            } while (attempt++ < MAX_RETRIES && !success);

            // Never reaching the agent is reported as TCP9445_BLOCKED.
            if (!success) {
                throw new AgentServiceException(AgentServiceConstants.REASON.TCP9445_BLOCKED);
            }
        } catch (GenericException | PluginServiceException e) {
            alerter.l7error("services.agent.ping.exception", e.getMessage(), e.getClass().getSimpleName());
            throw new AgentServiceException(e);
        }
    }


    //-------------------------------------------------------------------------------//

    private SshConnectionInfo createConnectionInfo(HostInfo hostInfo) {
        // Defaults the SSH port to 22 when hostInfo has none and reuses the proxy DTO stored on
        // hostInfo.
        return new SshConnectionInfo(hostInfo.getHost(), hostInfo.getSshPort() != null ? hostInfo.getSshPort() : 22,
                SshConnectionInfo.TARGET_OS.UBUNTU, getEntranceCredentials(hostInfo), hostInfo.getTransporterHostProxyInfoDto());
    }

    /**
     * A private key selects key-based Linux credentials, which also carry the password; otherwise
     * username and password are used.
     */
    private EntranceCredentials getEntranceCredentials(Credential credential) {
        return null == credential.getPrivateKey() ? new UsernamePasswordCredentials(credential.getUsername(), credential.getPassword())
                : new LinuxPkiCredentials(String.valueOf(credential.getPrivateKey()), credential.getUsername(), credential.getPassword());
    }

    /**
     * Same choice as the Credential overload, made from the fields stored on a HostInfo.
     */
    private EntranceCredentials getEntranceCredentials(HostInfo hostInfo) {
        return null == hostInfo.getPrivateKey() ? new UsernamePasswordCredentials(hostInfo.getUsername(), hostInfo.getPassword())
                : new LinuxPkiCredentials(String.valueOf(hostInfo.getPrivateKey()), hostInfo.getUsername(), hostInfo.getPassword());
    }

    /**
     * The response is not inspected; only an exception from runBinary fails the credential test.
     */
    private void testCredentials(HostInfo hostInfo, StopListener stopListener) throws AgentServiceException {
        runBinary(hostInfo, CHECK_COMMAND, CHECK_COMMAND_ARGS, stopListener);
    }

    /**
     * Unboxes the Integer, so a null exit code throws NullPointerException instead of mapping to a
     * reason.
     */
    private void checkExitCode(Integer exitCode) throws AgentServiceException {

        switch (exitCode) {
            case 0:
                break;
            case 13:
                throw new AgentServiceException(AgentServiceConstants.REASON.INVALID_CREDENTIAL);
            default:
                throw new AgentServiceException(AgentServiceConstants.REASON.GENERIC);
        }

    }

    /**
     * Uploads the bundled check script to the temp folder, runs it, and on failure removes the
     * agent folder before mapping the exit code to a reason.
     */
    private void runCheckService(ExecuteRequest.Builder builder, RemoteConsoleCommunicationService ssh)
            throws InterruptedException, AgentServiceException, IOException {

        // The classpath stream is closed as soon as the upload finishes, before the script is run.
        try (InputStream inputStream = StreamUtils.getResourceAsStream(RESOURCE_FOLDER + CHECK_SERVICE_FILE)) {
            UploadStreamRequest request = new UploadStreamRequest()
                    .setConnection(builder.getConnection())
                    .setStream(inputStream)
                    .setUploadPath(TMP_FOLDER)
                    .setFileName(CHECK_SERVICE_FILE);
            ssh.uploadStream(request);
        }

        ExecuteResponse response = ssh.execCmd(builder.reset().build(RUN_CHECK_SERVICE));
        if (response.isFailure()) {
            // A failed check still removes the agent folder before the exception is thrown.
            ssh.execCmd(builder.reset().build(CLEAN_FOLDER));
            checkServiceExitCode(response.getExitCode());
        }

    }

    // check that the service actually started and listens on the agent port.
    // Runs only when `ss` or `netstat` and `grep` are available on the
    // target host; otherwise the check is skipped and logged.
    private static final int PORT_CHECK_ATTEMPTS = 4;
    /**
     * Attempts and interval give at most four port checks and six seconds of waiting between them.
     */
    private static final long PORT_CHECK_INTERVAL_MS = 2000L;
    // `ss` first, falling back to `netstat`.
    private static final String CHECK_STARTED_AGENT = "if out=$(ss -lnt 2>/dev/null); then"
            + " n=$(echo \"$out\" | grep -cE \":" + AGENT_PORT_STR + "([[:space:]]|$)\" || true);"
            + " elif out=$(netstat -lnt 2>/dev/null); then"
            + " n=$(echo \"$out\" | grep -cE \":" + AGENT_PORT_STR + "([[:space:]]|$)\" || true);"
            + " else n=\"?\"; fi; echo \"${n:-?}\"";
    /**
     * CHECK_STARTED_AGENT prints the number of listening lines ending in ":9445" followed by
     * whitespace or end of line, using ss and then netstat, or "?" when neither runs or the count
     * is empty; "|| true" keeps grep's no-match status from ending the chain, and the anchor keeps
     * ":94450" from matching.
     */
    private static final String PORT_CHECK_UNKNOWN = "?";

    /**
     * Only warns and never throws for a missing listener; IO errors and interrupts from execCmd or
     * sleep still propagate to install.
     */
    private void checkAgentStartedOnPort(ExecuteRequest.Builder builder, RemoteConsoleCommunicationService ssh, String host)
            throws IOException, InterruptedException {
        // A count of 1 or more returns at once; a count of 0 is retried until PORT_CHECK_ATTEMPTS
        // is reached.
        for (int attempt = 1; ; attempt++) {
            ExecuteResponse response = ssh.execCmd(builder.reset().build(CHECK_STARTED_AGENT));
            if (response.isFailure()) {
                alerter.l7warn("services.agent.port.check.failed", host, response.getExitCode());
                return;
            }
            // Only the final non-empty line counts, so output lines printed before the number are
            // ignored.
            String result = lastNonEmptyLine(response.getResult());
            // "?" means no listener tool was usable, so the check is skipped rather than failed.
            if (PORT_CHECK_UNKNOWN.equals(result)) {
                alerter.l7warn("services.agent.port.check.skipped", AGENT_PORT_STR, host);
                return;
            }
            // Non-numeric text yields null and is logged as a failed check.
            Integer value = parsePortCheckResult(result);
            if (value == null) {
                alerter.l7warn("services.agent.port.check.failed", host, result);
                return;
            }
            if (value > 0) {
                return;
            }
            if (attempt >= PORT_CHECK_ATTEMPTS) {
                alerter.l7warn("services.agent.port.check.not.listening", AGENT_PORT_STR, host);
                return;
            }
            // Reached only for a count of 0 before the last attempt.
            Thread.sleep(PORT_CHECK_INTERVAL_MS);
        }
    }

    /**
     * Returns "" for null or all-blank output; for "x\n 1 \n\n" it returns "1".
     */
    private static String lastNonEmptyLine(String result) {
        if (result == null) {
            return "";
        }
        // The pattern splits on LF and CRLF, so Windows-style line ends do not leave a trailing
        // '\r' on a line.
        String[] lines = result.split("\\r?\\n");
        for (int i = lines.length - 1; i >= 0; i--) {
            String line = lines[i].trim();
            if (!line.isEmpty()) {
                return line;
            }
        }
        return "";
    }

    /**
     * Returns null instead of throwing, e.g. for "abc".
     */
    private static Integer parsePortCheckResult(String result) {
        try {
            return Integer.valueOf(result);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Reports an expired password only when chage's output contains the expiry message; failures
     * and other output give false.
     */
    private boolean isPasswordExpired(ExecuteRequest.Builder builder, RemoteConsoleCommunicationService ssh, final String username) throws IOException, InterruptedException{
        // quote the username for the shell
        final String quotedUsername = username == null ? null : "'" + username.replace("'", "'\\''") + "'";
        // The username is quoted the same way as quoteForShell; the 15-second cap keeps the probe
        // short.
        final ExecuteRequest request = builder.reset().setMaxExecTimeout(SSH_EXEC_TIMEOUT).setSudoMode(ExecuteRequest.SUDO_MODE.SKIP)
                .build("chage -l " + quotedUsername);

        final ExecuteResponse out = ssh.execCmd(request);
        // A null result counts as not expired.
        if (out.getResult() != null && out.getResult().contains("Your password has expired") ) {
            return true;
        }

        return false;
    }

    /**
     * Runs a shell probe that prints kernel name, distribution, release, machine, pseudoname and
     * kernel release joined by "::", then asks AgentOS whether that platform is accepted.
     */
    private boolean checkTargetOs(ExecuteRequest.Builder builder, RemoteConsoleCommunicationService ssh) throws IOException, InterruptedException {

        // prints kernel name, distribution, release, machine, pseudoname and kernel release of the target host
        final String cmd = "kernel_name=`uname -s`; kernel_release=`uname -r`; machine=`uname -m`; dist=\"\";  pseudoname=\"\"; rev=\"\"; if [ -f /etc/centos-release ]; then dist='CentOS'; pseudoname=`cat  /etc/centos-release | sed s/.*\\\\(// | sed s/\\\\)//`; rev=`cat /etc/centos-release | sed s/.*release\\\\ // | sed s/\\\\ .*//`; elif [ -f /etc/redhat-release ]; then dist='RedHat';   pseudoname=`cat /etc/redhat-release | sed s/.*\\(// | sed s/\\)//`; rev=`cat /etc/redhat-release | sed s/.*release\\ // | sed s/\\ .*//`;  elif [ -f /etc/SuSE-release ]; then dist=\"SuSe\"; pseudoname=\"$(head -1 /etc/SuSE-release) SP$(cat /etc/SuSE-release | grep \"PATCH\" | sed s/.*=\\ //)\"; rev=`cat /etc/SuSE-release | grep \"VERSION\" | sed s/.*=\\ //`; elif [ -f /etc/lsb-release ]; then dist=`grep -ihs \"DISTRIB_ID\" /etc/lsb-release | cut -d '=' -f2`; pseudoname=`grep -ihs \"DISTRIB_CODENAME\" /etc/lsb-release | cut -d '=' -f2`; rev=`grep -ihs \"DISTRIB_RELEASE\" /etc/lsb-release | cut -d '=' -f2`; elif [ -f /etc/os-release ]; then dist=`grep -ihs \"NAME\" /etc/os-release | cut -d '=' -f2 | head -n 1 | tr -d \\\" | cut -d \" \" -f1`; dist=${dist/SLES/SuSe}; dist=${dist/SLED/SuSe}; pseudoname=`grep -ihs \"VERSION\" /etc/os-release | cut -d '=' -f2 | head -n 1 | tr -d \\\"`; rev=`grep -ihs \"VERSION_ID\" /etc/os-release | cut -d '=' -f2 | tr -d \\\"`; else dist=`uname -n`;  pseudoname=`uname -v`; rev=\"0\"; fi; echo \"${kernel_name}::${dist}::${rev}::${machine}::${pseudoname}::${kernel_release}\"";

        // Runs in SUDO_MODE.SKIP with the 15-second cap, like the password expiry probe before it.
        final ExecuteRequest request = builder.reset().setMaxExecTimeout(SSH_EXEC_TIMEOUT).setSudoMode(ExecuteRequest.SUDO_MODE.SKIP).build(cmd);

        final ExecuteResponse out = ssh.execCmd(request);
        if (out.isSuccess()) {
            // The output is lowercased and trimmed before parsing, so any names AgentOS compares
            // against must be lower case.
            AgentOS agentOS = new AgentOS(out.getResult().toLowerCase().trim());
            alerter.info(agentOS.toString());
            // A failed probe falls through to false, which install reports as UNSUPPORTED_OS.
            return agentOS.getName().isValidOs(agentOS);
        }

        // ssh operation was failed
        return false;
    }

    /**
     * Maps the check script's exit code to a reason; codes not listed, such as 1, 12 or 15, give
     * GENERIC, and a null code throws NullPointerException on unboxing.
     */
    private void checkServiceExitCode(Integer exitCode) throws AgentServiceException {

        switch (exitCode) {
            case 0: // OK
                break;
            case 4: // Firewalld
                throw new AgentServiceException(AgentServiceConstants.REASON.FIREWALLD_ENABLED);
            case 5: // PAM
                throw new AgentServiceException(AgentServiceConstants.REASON.PAM_REQUIRED);
            case 6: // Parted
                throw new AgentServiceException(AgentServiceConstants.REASON.PARTED_NOT_INSTALLED);
            case 7: // Parted permission
                throw new AgentServiceException(AgentServiceConstants.REASON.PARTED_PERM_REQUIRED);
            case 8: // fdisk
                throw new AgentServiceException(AgentServiceConstants.REASON.FDISK_NOT_INSTALLED);
            case 9: // fdisk permission
                throw new AgentServiceException(AgentServiceConstants.REASON.FDISK_PERM_REQUIRED);
            case 10: // iscsi
                throw new AgentServiceException(AgentServiceConstants.REASON.ISCSI_NOT_INSTALLED);
            case 11: // iscsi
                throw new AgentServiceException(AgentServiceConstants.REASON.ISCSI_NOT_RUN);
            case 14: // SELinux
                throw new AgentServiceException(AgentServiceConstants.REASON.SELINUX_ENABLED);
            case 16: // iscsid sudo
                throw new AgentServiceException(AgentServiceConstants.REASON.ISCSID_PERM_REQUIRED);
            case 17: // iscsiadmim sudo
                throw new AgentServiceException(AgentServiceConstants.REASON.ISCSIADM_PERM_REQUIRED);
            default:
                throw new AgentServiceException(AgentServiceConstants.REASON.GENERIC);
        }

    }

    /**
     * Checks whether the operation has been stopped and throws an exception if it
     * has.
     *
     * @param stopListener stop listener, may be {@code null}
     * @throws AgentServiceException if the stop listener is not {@code null} and
     *                               indicates that the operation has been stopped
     */
    private void assertNotStopped(@N StopListener stopListener) throws AgentServiceException {
        if ( (stopListener != null) && stopListener.isStopped() ) {
            throw new AgentServiceException(AgentServiceConstants.REASON.STOPPED);
        }
    }

}
