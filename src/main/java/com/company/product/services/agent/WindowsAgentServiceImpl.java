/*
 * Installs, checks, runs commands on and removes a Windows agent on a remote host. Setup works
 * over the SMB C$ share: the code checks that it can connect and that there is enough free space,
 * uploads a 7z package plus script resources, registers and starts a Windows service, probes it
 * through the transporter and can run a check script. The transporter service, the SMB deployment
 * service and the Windows service control are created lazily and together by createServices, so
 * every public entry point calls it before touching them. The command methods wrap the
 * transporter's executeCommand around cmd.exe, powershell.exe or a binary, sending output to the
 * dump alerter or to a caller stream. A failed install dumps openport.log, runs cleanup and
 * withdraws the volatile-object record that was registered before anything was deployed.
 */
package com.company.product.services.agent;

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
import com.company.product.constants.RemoteDeployConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.agent.requests.AgentExecuteCommandRequest;
import com.company.product.services.agent.requests.AgentInstallRequest;
import com.company.product.services.agent.volatiles.AgentVolatileObjectInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.core.call.CertificatePair;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.smb.call.request.CheckConnectionRequest;
import com.company.product.services.deploy.smb.call.request.CheckFolderRequest;
import com.company.product.services.deploy.smb.call.request.CreateFileRequest;
import com.company.product.services.deploy.smb.call.request.CreateFolderRequest;
import com.company.product.services.deploy.smb.call.request.CreateServiceRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFolderRequest;
import com.company.product.services.deploy.smb.call.request.DeleteServiceRequest;
import com.company.product.services.deploy.smb.call.request.DownloadFileRequest;
import com.company.product.services.deploy.smb.call.request.GetFreeSpaceRequest;
import com.company.product.services.deploy.smb.call.request.QueryServiceStatusRequest;
import com.company.product.services.deploy.smb.call.request.StartServiceRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.call.response.CheckConnectionResponse;
import com.company.product.services.deploy.smb.call.response.QueryServiceStatusResponse;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentService;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceException;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceImpl;
import com.company.product.services.deploy.smb.services.WindowsServiceControl;
import com.company.product.services.deploy.smb.services.WindowsServiceControlImpl;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.VersionUtils;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.MarkObsoleteRequest;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.sevenZip.SevenZipUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Collections;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This implementation is specific for Windows Agent management
 */
@Component("WindowsAgentService")
@Scope("prototype")
public class WindowsAgentServiceImpl implements AgentService {

  /**
   * Main localized log sink for info, warn and error messages and for streamed agent logs. It is
   * also handed to the plugin log service and the service-control logger.
   */
  @Autowired
  @Qualifier("AlerterFlr")
  private Alerter alerter;

  /**
   * Receives command output by default for the runCommand and runBinary variants that open no
   * caller stream. It also serves as the secondary logger for the plugin and service control.
   */
  @Autowired
  @Qualifier("AlerterDump")
  private Alerter alerterDump;

  /**
   * Used only in createServices, to obtain the universal plugin whose transporter service executes
   * remote commands and probes the agent.
   */
  @Autowired
  private PluginService pluginService;

  /**
   * Supplies the Windows x86 agent package in 7z form during install.
   */
  @Autowired
  private PackageStorageService packageStorageService;
  /**
   * Records the agent as a volatile object keyed by the session UUID. A failed install can then
   * report it removed or mark it obsolete.
   */
  @Autowired
  private VolatileObjectService volatileObjectService;

  /**
   * Read only by injectedScriptTimeout, which tolerates this being null.
   */
  @Autowired
  @Qualifier("SettingsService")
  private SettingsService settingsService;

  /**
   * These three stay null until createServices runs. createServices tests only transporterService,
   * so all three must be assigned in the same step or the others could remain null.
   */
  private WindowsServiceControl windowsServiceControl;
  private SmbDeploymentService deploymentService;
  /**
   * Executes remote commands, uploads streams and probes the installed agent.
   */
  private TransporterService transporterService;

  /**
   * Resolved once at class load. It names the folder under Program Files in both the SMB paths and
   * the local service paths.
   */
  private static final String PRODUCT_NAME = VersionService.getProductVersion().getProductName();
  private static final String PATH_WINDOWS_AGENT = "agent";
  private static final String PATH_WINDOWS_VM_AGENT = "vmagent";
  /**
   * Relative to the drive root, so it can be joined with the C$ share for SMB access or with "c:/"
   * for paths seen by the remote service, for example "c:/Program Files/PRODUCT_NAME/agent/".
   */
  private static final String BASE_PATH = "Program Files/" + PRODUCT_NAME + "/" + PATH_WINDOWS_AGENT + "/";
  private static final String AGENT_BASE_FOLDER = "c:/" + BASE_PATH;
  /**
   * MessageFormat template where {0} is the agent folder, {1} the executable and {2} the port. For
   * example, AGENT_BASE_FOLDER, "bhsvc.exe" and "9445" produce the quoted executable path, then
   * 9445, then the quoted openport.bat and closeport.bat paths. The template contains no single
   * quotes, so MessageFormat leaves the text intact.
   */
  private static final String SERVICE_PATH_TEMPLATE = "\"{0}{1}\" {2} \"{0}openport.bat\" " + "\"{0}closeport.bat\"";
  /**
   * cmd.exe /C strips one outer pair of quotes when the command starts with a quote and contains
   * more, which leaves the quoted script path followed by the {1} argument.
   */
  private static final String CHECK_SERVICE_CMD_TEMPLATE = "\"\"{0}checkservice.bat\" {1}\"";
  /**
   * Classpath folder that holds the agent scripts uploaded during install.
   */
  private static final String AGENT_RESOURCE_BASE_FOLDER = "scripting/agent/";
  private static final String SMB_FOLDER = "smb://{0}/C$/";
  private static final String CHECK_SERVICE_LOG = "checkservice.log";
  private static final String OPEN_PORT_LOG = "openport.log";
  /**
   * Path fragment that marks a script for the extended timeout in longRunningScriptTimeout. The
   * test is a plain substring match anywhere in the path.
   */
  private static final String EXCHANGE_FOLDER_NAME = "nakivo_exchange";
  /**
   * Expressed in seconds: 24 × 60 × 60 = 86,400, which is one day.
   */
  private static final int SCRIPT_EXECUTE_TIMEOUT = 24 * 60 * 60;
  /**
   * Path fragment that must be present before the LONG_RUNNING_SQL_SCRIPTS prefixes are considered
   * at all.
   */
  private static final String SQL_FOLDER_NAME = "nakivo_sql";
  /**
   * Prefixes matched against the file name alone, after the last slash or backslash, so extensions
   * and suffixes do not matter.
   */
  private static final String[] LONG_RUNNING_SQL_SCRIPTS = {"recoverdatabase", "exportdatabase", "recovertables", "exporttables"};


  /**
   * Uploaded after version-token replacement only. openport.ps1 is kept out of this list because
   * its port text is rewritten separately.
   */
  private static final String[] AGENT_SCRIPTS = {
      "openport.bat", "closeport.bat", "closeport.ps1", "checkservice.bat", "checkservice.ps1"
  };

  /**
   * Handled apart from AGENT_SCRIPTS because every "9445" in its text is replaced with the port
   * chosen for this host.
   */
  private static final String OPEN_PORT = "openport.ps1";
  private static final String CMD_EXE = "cmd.exe";
  private static final String POWERSHELL_EXE = "powershell.exe";

  /**
   * Log subfolder inside the agent folder that downloadAgentLogs reads from.
   */
  private static final String BH_LOGS = "bh-logs";
  private static final String LOG_FOLDER = "smb://{0}/C$/" + BASE_PATH + BH_LOGS + "/";
  /**
   * Each name here is streamed into the info log during cleanup, while the files still exist on
   * the remote host.
   */
  private static final String[] AGENT_LOGS = {
      "flr.log", "bhsvc.log"
  };

  /**
   * 1000 × 15 = 15,000, passed as the timeout of the create-service request.
   */
  private static final int INSTALL_AGENT_TIMEOUT = 1000 * 15;


  /**
   * Runs the checks in order: stop flag, SMB connection with the credential, stop flag again, then
   * free space on C$ against WINDOWS_MIN_FREE_SPACE_BYTES. Every throwable, including runtime
   * ones, leaves as an AgentServiceException.
   */
  @Override
  public void checkPrerequisites(Credential credential, Integer sshPort, StopListener stopListener) throws AgentServiceException {
    try {
      // An already-stopped operation fails with reason STOPPED before any remote contact.
      assertNotStopped(stopListener);

      // Must run before deploymentService is used, since that field is null until created.
      createServices();

      // check connection
      TransporterHostProxyInfoDto hostProxyInfoDto = null;
      // The proxy DTO is built only when the credential carries proxy details. Otherwise null
      // flows into the connection request and the HostInfo.
      if (credential.getTransporterHostProxyInfo() != null) {
        TransporterHostProxyInfo transporterHostProxyInfo = credential.getTransporterHostProxyInfo();
        hostProxyInfoDto = new TransporterHostProxyInfoDto(
            transporterHostProxyInfo.getProxyHost(),
            transporterHostProxyInfo.getProxyPort(),
            transporterHostProxyInfo.getKey(),
            transporterHostProxyInfo.getFingerprint(),
            transporterHostProxyInfo.getUuid(),
            transporterHostProxyInfo.isActiveDirectConnect(),
            transporterHostProxyInfo.getInternalPort());
      }

      // The request carries all of credential.getHosts(), and the host reported back in the
      // response is the one used for the later steps.
      CheckConnectionResponse response = deploymentService.checkConnection(new CheckConnectionRequest(credential.getHosts(),
                                                                                                      credential.getUsername(),
                                                                                                      credential.getPassword(),
                                                                                                      hostProxyInfoDto));

      // The mapped reason tells callers why SMB access failed, for example INVALID_CREDENTIAL or
      // SMB2_REQUIRED.
      if (!response.isConnected()) {
        alerter.l7error("services.agent.failure.connection.reason", response.getHost(), response.getReason());
        throw new AgentServiceException(Lang.get("services.agent.failure.connection"),
                                        toAgentException(response.getReason()));
      }

      assertNotStopped(stopListener);

      // check free space
      HostInfo hostInfo = toHostInfo(credential, response.getHost(), hostProxyInfoDto);
      String smbPath = MessageFormat.format(SMB_FOLDER, hostInfo.getHost());
      long freeSpace = deploymentService.getFreeSpace(new GetFreeSpaceRequest(hostInfo, smbPath));
      // Falls short of the platform minimum, so the check fails with reason FREE_SPACE.
      if (freeSpace < RemoteDeployConstants.WINDOWS_MIN_FREE_SPACE_BYTES) {
        throw new AgentServiceException(AgentServiceConstants.REASON.FREE_SPACE);
      }

    } catch (final Throwable t) {
      // Rewrapping with the original reason keeps the reason callers switch on. Any other
      // throwable is wrapped without a specific reason.
      if (t instanceof AgentServiceException) {
        throw new AgentServiceException(t, ((AgentServiceException) t).getReason());
      }
      throw new AgentServiceException(t);
    }
  }

  /**
   * Same sequence as the other overload, except the caller supplies the free-space threshold in
   * bytes. A null threshold fails on unboxing inside the try and comes out as a wrapped
   * AgentServiceException.
   */
  @Override
  public void checkPrerequisites(Credential credential, Integer sshPort, Long freeSpaceRequirement, StopListener stopListener) throws AgentServiceException {
    try {
      assertNotStopped(stopListener);

      // Must precede the checkConnection and getFreeSpace calls on deploymentService.
      createServices();

      // check connection
      TransporterHostProxyInfoDto hostProxyInfoDto = null;
      if (credential.getTransporterHostProxyInfo() != null) {
        TransporterHostProxyInfo transporterHostProxyInfo = credential.getTransporterHostProxyInfo();
        hostProxyInfoDto = new TransporterHostProxyInfoDto(
            transporterHostProxyInfo.getProxyHost(),
            transporterHostProxyInfo.getProxyPort(),
            transporterHostProxyInfo.getKey(),
            transporterHostProxyInfo.getFingerprint(),
            transporterHostProxyInfo.getUuid(),
            transporterHostProxyInfo.isActiveDirectConnect(),
            transporterHostProxyInfo.getInternalPort());
      }

      // The host returned here is used for the free-space path and the HostInfo.
      CheckConnectionResponse response = deploymentService.checkConnection(new CheckConnectionRequest(credential.getHosts(),
                                                                                                      credential.getUsername(),
                                                                                                      credential.getPassword(),
                                                                                                      hostProxyInfoDto));

      if (!response.isConnected()) {
        alerter.l7error("services.agent.failure.connection.reason", response.getHost(), response.getReason());
        throw new AgentServiceException(Lang.get("services.agent.failure.connection"),
                                        toAgentException(response.getReason()));
      }

      // A stop requested during the connection check ends before the free-space query.
      assertNotStopped(stopListener);

      // check free space
      HostInfo hostInfo = toHostInfo(credential, response.getHost(), hostProxyInfoDto);
      String smbPath = MessageFormat.format(SMB_FOLDER, hostInfo.getHost());
      long freeSpace = deploymentService.getFreeSpace(new GetFreeSpaceRequest(hostInfo, smbPath));
      // Example: with a requirement of 1,000,000,000 bytes and 900,000,000 free, the check fails
      // with FREE_SPACE.
      if (freeSpace < freeSpaceRequirement) {
        throw new AgentServiceException(AgentServiceConstants.REASON.FREE_SPACE);
      }

    } catch (final Throwable t) {
      // Keeps the reason of an AgentServiceException; other failures lose any specific reason.
      if (t instanceof AgentServiceException) {
        throw new AgentServiceException(t, ((AgentServiceException) t).getReason());
      }
      throw new AgentServiceException(t);
    }
  }

  /**
   * Defaults to skipping the check-service script and replacing an agent that is already running.
   */
  @Override
  public HostInfo install(Credential credential, Integer port, StopListener stopListener) throws AgentServiceException {
    return install(credential, port, false, true, stopListener);
  }

  /**
   * Packs the arguments into an AgentInstallRequest, so every install variant ends up in
   * install(AgentInstallRequest).
   */
  @Override
  public HostInfo install(Credential credential,
                          Integer port,
                          boolean useCheckService,
                          boolean deleteIfExist,
                          StopListener stopListener) throws AgentServiceException {
    AgentInstallRequest request = new AgentInstallRequest()
        .setCredential(credential)
        .setPort(port)
        .setStopListener(stopListener)
        .setUseCheckService(useCheckService)
        .setDeleteIfExists(deleteIfExist);

    return install(request);
  }

  /**
   * Order matters: package lookup, SMB connection, detection of an existing agent and of the other
   * service, port choice, clearing leftovers, volatile registration, folder creation, archive and
   * script upload, certificate and key upload, service creation and start, probe, then the
   * optional requirement check. The returned HostInfo carries host, credentials, port, fingerprint
   * and key.
   */
  @Override
  public HostInfo install(AgentInstallRequest request) throws AgentServiceException {
    HostInfo hostInfo = null;
    // When true, context is dereferenced both here and in the catch block, so a non-null context
    // is required.
    boolean runCleanupOnFailures = request.isRunCleanupOnFailures();
    AgentSessionContext context = request.getContext();
    try {

      // Creates the collaborators before packageStorageService and deploymentService calls depend
      // on them.
      createServices();

      Credential credential = request.getCredential();
      // select package
      GetPackageRequest getPackageRequest = new GetPackageRequest()
          .setPackageType(PackageStorageConstants.PACKAGE_TYPE.AGENT)
          .setPackageOs(PackageStorageConstants.PACKAGE_OS.WINDOWS)
          .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86)
          .setPackageForm(PackageStorageConstants.PACKAGE_FORM.ARCHIVE_7Z);
      // The package is resolved before any remote contact, so a missing package fails without
      // touching the host.
      GetPackageResponse packageResponse = packageStorageService.getPackage(getPackageRequest);

      // check connection
      TransporterHostProxyInfoDto hostProxyInfoDto = null;
      if (credential.getTransporterHostProxyInfo() != null) {
        TransporterHostProxyInfo transporterHostProxyInfo = credential.getTransporterHostProxyInfo();
        hostProxyInfoDto = new TransporterHostProxyInfoDto(
            transporterHostProxyInfo.getProxyHost(),
            transporterHostProxyInfo.getProxyPort(),
            transporterHostProxyInfo.getKey(),
            transporterHostProxyInfo.getFingerprint(),
            transporterHostProxyInfo.getUuid(),
            transporterHostProxyInfo.isActiveDirectConnect(),
            transporterHostProxyInfo.getInternalPort());
      }

      CheckConnectionResponse response = deploymentService.checkConnection(new CheckConnectionRequest(credential.getHosts(),
                                                                                                      credential.getUsername(),
                                                                                                      credential.getPassword(),
                                                                                                      hostProxyInfoDto));
      // A null response fails without a mapped reason, and a refused connection fails with the
      // mapped one.
      if (response == null || !response.isConnected()) {
        throw new AgentServiceException(Lang.get("services.agent.failure.connection"),
                                        ((response == null) ? null : toAgentException(response.getReason())));
      }

      // Checked after the potentially slow connection attempt and before any remote state is
      // changed.
      assertNotStopped(request.getStopListener());

      // The host actually reached, which may be one of several in the credential.
      String hostName = response.getHost();

      File packageFile = packageResponse.getPackageFile();
      alerter.l7info("services.agent.install", packageFile.getName(), hostName);

      // From here hostInfo is non-null, which is the condition the catch block uses to dump logs
      // and clean up the remote host. Failures before this point leave the host untouched.
      hostInfo = new HostInfo(hostName,
                              credential.getUsername(),
                              credential.getPassword(),
                              hostProxyInfoDto,
                              HostInfo.OS_TYPE.WINDOWS);

      String targetFolderSmb = MessageFormat.format(SMB_FOLDER + "Program Files/{1}/", hostInfo.getHost(), PRODUCT_NAME);
      String agentFolderSmb = targetFolderSmb + PATH_WINDOWS_AGENT + "/";
      String vmAgentFolderSmb = targetFolderSmb + PATH_WINDOWS_VM_AGENT + "/";

      // check if already exist
      QueryServiceStatusRequest statusRequest = new QueryServiceStatusRequest(hostInfo, AgentServiceConstants.SERVICE_NAME);
      // Queries the agent service by AgentServiceConstants.SERVICE_NAME before anything is
      // removed.
      QueryServiceStatusResponse queryResponse = windowsServiceControl.queryServiceStatus(statusRequest);
      // Counts as existing only if the service is installed and running. An installed but stopped
      // service proceeds and gets replaced.
      boolean isExistAgent = queryResponse.isInstalled() && queryResponse.isRunning();

      // Without deleteIfExists a running agent aborts the install with ALREADY_EXISTS.
      if (isExistAgent && !request.isDeleteIfExists()) {
        // Nulled before throwing so that the catch block skips cleanup, which would otherwise
        // uninstall the running agent that was left in place.
        hostInfo = null;
        throw new AgentServiceException(AgentServiceConstants.REASON.ALREADY_EXISTS);
      }

      // check if VM Agent installed
      statusRequest = new QueryServiceStatusRequest(hostInfo, "bhsvc");
      queryResponse = windowsServiceControl.queryServiceStatus(statusRequest);
      // The other service counts as present only when it is installed, running and its vmagent
      // folder exists. The port is then 9444 when present and 9445 otherwise, and that value is
      // later written into openport.ps1 and the service command line.
      boolean isExistVmAgent = queryResponse.isInstalled() && queryResponse.isRunning() &&
                               deploymentService.checkFolder(new CheckFolderRequest(hostInfo, vmAgentFolderSmb));

      // use another port when VM Agent is present
      hostInfo.setPort(isExistVmAgent ? 9444 : 9445);

      // remove that folder from possible previous runs
      try {
        // Clears any agent folder left from an earlier run. If SMB deletion fails, a full cleanup
        // of service and folders is tried, and a failure there propagates to the catch block.
        deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, agentFolderSmb));
      } catch (SmbDeploymentServiceException e) {
        // host in invalid state with agent folder leftover. Have best effort try to clean it
        cleanup(hostInfo);
      }

      // create agent volatile object before anything was deployed on remote side
      if (runCleanupOnFailures) {
        // Registered before any folder is created, so a record exists even if the process dies
        // mid-deploy. Once the record is stored on the context, the catch block withdraws it on
        // failure.
        createAgentVolatileObject(context, hostInfo);
      }

      // create install folder if needed
      deploymentService.createFolder(new CreateFolderRequest(hostInfo, targetFolderSmb));

      // create agent folder as well
      deploymentService.createFolder(new CreateFolderRequest(hostInfo, agentFolderSmb));

      // upload files recursively
      HostInfo finalHostInfo = hostInfo;
      // Each archive entry is mirrored under the agent folder by name. Directories become SMB
      // folders and files are streamed. finalHostInfo exists because hostInfo is reassigned above
      // and cannot be captured by the lambda.
      SevenZipUtils.processAllEntries(packageFile, (archiveFile, entry) -> {

        // Checked per entry, so a stop request aborts the upload between files.
        assertNotStopped(request.getStopListener());

        String fileName = entry.getName();
        // Entry names are relative, so "bin/x.dll" becomes agentFolderSmb + "bin/x.dll".
        String fileSmb = agentFolderSmb + fileName;

        alerter.l7info("services.agent.file.copy", entry.getName(), fileSmb, entry.getSize());

        // Directories are created explicitly so that later file entries under them have a parent
        // folder.
        if (entry.isDirectory()) {
          // create folder
          deploymentService.createFolder(new CreateFolderRequest(finalHostInfo, fileSmb));
        } else {
          // upload file
          try (OutputStream outputStream = deploymentService.createFile(new CreateFileRequest(finalHostInfo, fileSmb));
               InputStream sourceStream = new BufferedInputStream(archiveFile.getInputStream(entry))) {

            // The copy also receives the stop listener, so large files can be interrupted
            // mid-stream.
            StreamUtils.copyStream(sourceStream, outputStream, request.getStopListener());
          }
        }
      });

      // uploading scripting
      for (String filename : AGENT_SCRIPTS) {

        // A stop request aborts between script uploads.
        assertNotStopped(request.getStopListener());

        // Scripts land at the agent folder root, next to the service executable referenced by
        // SERVICE_PATH_TEMPLATE.
        String
            filePathSmb =
            agentFolderSmb + filename;

        String content;
        // Read from the classpath as UTF-8 and closed right after reading. A missing resource
        // fails the install inside the outer try.
        try (InputStream resourceStream = StreamUtils.getResourceAsStream(AGENT_RESOURCE_BASE_FOLDER + filename)) {
          content = IOUtils.toString(resourceStream, StandardCharsets.UTF_8);
        }
        // Version tokens in the script text are substituted before upload, so the remote copy is
        // the resolved one.
        content = VersionUtils.replaceTokens(content);

        // uploadStream file
        alerter.l7info("services.agent.file.copy", filename, filePathSmb, content.length());
        // Upload of the resolved text over SMB. The logged size is the character count of the
        // string, not a byte count.
        deploymentService.uploadFile(new UploadFileRequest(hostInfo, filePathSmb, content, request.getStopListener()));
      }

      // uploading openport.ps1 with TCP port replacement
      String filename = OPEN_PORT;
      // Same agent-folder root as the other scripts.
      String filePathSmb = agentFolderSmb + filename;
      String content;
      // Loaded and token-resolved exactly like AGENT_SCRIPTS before the port rewrite.
      try (InputStream resourceStream = StreamUtils.getResourceAsStream(AGENT_RESOURCE_BASE_FOLDER + filename)) {
        content = IOUtils.toString(resourceStream, StandardCharsets.UTF_8);
      }
      // Token replacement runs first so that the port rewrite also covers any port text introduced
      // by the tokens.
      content = VersionUtils.replaceTokens(content);

      // set port
      content = content.replace(String.valueOf(9445), String.valueOf(hostInfo.getPort()));

      // uploadStream file
      alerter.l7info("services.agent.file.copy", filename, filePathSmb, content.length());
      // Uploaded with the rewritten port, so the script matches the port passed to the service
      // below.
      deploymentService.uploadFile(new UploadFileRequest(hostInfo, filePathSmb, content, request.getStopListener()));

      // generate and upload certificate
      CertificatePair pair = DeployUtils.generateCertificate(AgentServiceConstants.SERVICE_NAME, AgentServiceConstants.SERVICE_NAME);
      // The PEM text is uploaded as certificate.pem. getBytes() here uses the platform default
      // charset.
      String keyPath = agentFolderSmb + "certificate.pem";
      // The certificate goes to the remote side, while its fingerprint is kept on hostInfo further
      // down.
      deploymentService.uploadFile(new UploadFileRequest(hostInfo, keyPath, new ByteArrayInputStream(pair.getPem().getBytes()),
                                                         request.getStopListener()));

      // generate and upload agent id and key
      byte[] idAndKey = DeployUtils.generateIdAndKey();
      // The generated identifier and key bytes are uploaded as bhsvc.id, and the key part is
      // extracted below for the returned HostInfo.
      String bhidPath = agentFolderSmb + "bhsvc.id";
      deploymentService.uploadFile(new UploadFileRequest(hostInfo, bhidPath, new ByteArrayInputStream(idAndKey),
                                                         request.getStopListener()));

      // Last stop check before hostInfo is filled with the connection secrets.
      assertNotStopped(request.getStopListener());

      // configure, i.e. store certificate fingerprint and agent key
      hostInfo.setFingerprint(pair.getFingerprint());
      // The fingerprint and key are stored on the returned HostInfo for callers that connect to
      // the agent later.
      hostInfo.setKey(DeployUtils.extractKey(idAndKey));

      // Example with port 9444: "\"c:/Program Files/PRODUCT_NAME/agent/bhsvc.exe\" 9444
      // \"…openport.bat\" \"…closeport.bat\"".
      String servicePath = MessageFormat.format(SERVICE_PATH_TEMPLATE,
                                                AGENT_BASE_FOLDER,
                                                "bhsvc.exe",
                                                hostInfo.getPort().toString());

      // A stop request here prevents registering a service that would then need removal.
      assertNotStopped(request.getStopListener());

      // register service
      try {
        // Every failure while creating or starting the service, whatever its cause, is reported as
        // SERVICE_TIMEOUT.
        alerter.l7info("services.agent.install.service.start", packageFile.getName(), hostName);
        CreateServiceRequest
            createRequest =
            new CreateServiceRequest(hostInfo,
                                     AgentServiceConstants.SERVICE_NAME,
                                     AgentServiceConstants.SERVICE_NAME,
                                     servicePath,
                                     CreateServiceRequest.START_TYPE.DEMAND,
                                     null,
                                     null,
                                     INSTALL_AGENT_TIMEOUT);

        // Registered with the DEMAND start type, so the explicit start below is what launches it.
        windowsServiceControl.createService(createRequest);

        // Started by service name right after registration.
        StartServiceRequest startServiceRequest = new StartServiceRequest(hostInfo, AgentServiceConstants.SERVICE_NAME);
        windowsServiceControl.startService(startServiceRequest);
      } catch (Throwable t) {
        throw new AgentServiceException(t, AgentServiceConstants.REASON.SERVICE_TIMEOUT);
      }

      // Checked before the probe loop, which can wait for tens of seconds.
      assertNotStopped(request.getStopListener());

      // test connection
      boolean success = testConnection(hostInfo, request.getStopListener(), request.isSkipRetries());
      // A false result is turned into SERVICE_NOT_STARTED with the host name in the message.
      if (!success) {
        throw new AgentServiceException(Lang.get("services.agent.install.failed", hostName),
                                        AgentServiceConstants.REASON.SERVICE_NOT_STARTED);
      }

      // check requirements
      if (request.isUseCheckService()) {
        // Runs only on request and after the probe has succeeded. Non-zero exit codes become
        // specific failure reasons.
        checkRequirements(hostInfo, request.getAppType(), request.getStopListener());
      }

      // done
      alerter.l7info("services.agent.install.done", packageFile.getName(), hostName);

      // Success path; the volatile-object record stays registered on the context.
      return hostInfo;
    } catch (final Throwable t) {
      // Remote cleanup runs only once hostInfo exists, that is after a successful connection and
      // not in the already-exists case. The open-port log is dumped first, while the file still
      // exists. Errors from both steps are swallowed so that the original failure is the one
      // thrown.
      if (hostInfo != null) {
        try {
          // extract open port log
          dumpToLog(hostInfo, OPEN_PORT_LOG, request.getStopListener());
        } catch (Throwable ignored) {

        }

        try {
          cleanup(hostInfo);
        } catch (Throwable ignored) {

        }
      }
      // Only a record actually stored on the context is withdrawn, so a failure before
      // registration does not report a removal.
      if (runCleanupOnFailures && context.getAgentVolatileObject() != null) {
        // remove volatile object
        removeAgentVolatileObject(context);
      }

      // Rethrown with its own reason preserved. SMB failures become GENERIC, and everything else
      // is wrapped without a reason.
      if (t instanceof AgentServiceException) {
        throw new AgentServiceException(t, ((AgentServiceException) t).getReason());
      }

      if (t instanceof SmbDeploymentServiceException) {
        throw new AgentServiceException(t, AgentServiceConstants.REASON.GENERIC);
      } else {
        throw new AgentServiceException(t);
      }
    }
  }

  /**
   * Builds a record holding host and credentials with the Windows flag, keyed by the session UUID.
   * It is stored on the context only after create succeeds. Any failure is logged and rethrown as
   * RtsItemRecoveryServiceException, which the install catch then wraps.
   */
  private void createAgentVolatileObject(AgentSessionContext context, HostInfo hostInfo) throws RtsItemRecoveryServiceException {
    try {

      // Register volatile object to cleanup later
      VolatileObjectInfo volatileInfo = new AgentVolatileObjectInfo()
          .setHost(hostInfo.getHost())
          .setUsername(hostInfo.getUsername())
          .setPassword(hostInfo.getPassword())
          .setWindows(true);

      ReportObjectCreatedRequest request = new ReportObjectCreatedRequest()
          .setHvType(CommonConstants.HvType.NONE)
          .setIntegrationObjectType(ResourceConstants.TYPE.AGENT.toString())
          .setObjectInfo(volatileInfo)
          .setObjectType(ResourceConstants.TYPE.AGENT)
          .setObjectIdentifier(context.getUuid());

      volatileObjectService.create(request);
      // A non-null value on the context therefore means the record exists in the volatile service,
      // and that is what the install catch block tests.
      context.setAgentVolatileObject(request);
    } catch (Throwable th) {
      alerter.error(th);
      throw new RtsItemRecoveryServiceException(th);
    }
  }

  /**
   * Reports removal by the session UUID. If that fails, the stored record is marked obsolete so it
   * can be recovered later. The errors are logged rather than rethrown.
   */
  private void removeAgentVolatileObject(AgentSessionContext context) {
    try {
      ReportObjectRemovedRequest request = new ReportObjectRemovedRequest()
          .setHvType(CommonConstants.HvType.NONE)
          .setIntegrationObjectType(ResourceConstants.TYPE.AGENT.toString())
          .setObjectType(ResourceConstants.TYPE.AGENT)
          .setObjectIdentifier(context.getUuid());

      volatileObjectService.reportRemoval(request);
    } catch (Throwable th) {
      // Propose recovery
      MarkObsoleteRequest request = new MarkObsoleteRequest().setObjects(Collections.singletonList(context.getAgentVolatileObject()));
      try {
        volatileObjectService.markObsolete(request);
      } catch (VolatileObjectServiceException ex) {
        alerter.error(ex);
      }

      alerter.error(th);
    }
  }

  /**
   * Copies each AGENT_LOGS file from the bh-logs folder into the info log, one stream per file. A
   * failure on one file is logged and the loop moves on to the next.
   */
  private void downloadAgentLogs(HostInfo hostInfo, StopListener stopListener) {
    alerter.l7info("services.agent.download.agent.logs", hostInfo.getHost());
    String logFolder;

    logFolder = MessageFormat.format(LOG_FOLDER, hostInfo.getHost());

    for (String logName : AGENT_LOGS) {
      String log = logFolder + logName;
      alerter.l7info("services.agent.agent.log.content", logName, hostInfo.getHost());
      // The alerter stream is closed after each file, even when the download throws.
      try (OutputStream os = alerter.getOutputStream(PlatformEventConstants.SEVERITY.INFO)) {
        downloadToStream(hostInfo, log, os, stopListener);
      } catch (Exception e) {
        alerter.error(e);
      }
    }
  }

  // remove
  @Override
  public void cleanup(HostInfo hostInfo) throws AgentServiceException {
    String targetFolder = MessageFormat.format(SMB_FOLDER + "Program Files/{1}/", hostInfo.getHost(), PRODUCT_NAME);
    String agentFolder = targetFolder + PATH_WINDOWS_AGENT + "/";

    boolean retryDeleteService = false;
    try {

      // cleanup is also called from install and directly by callers, so the collaborators may not
      // exist yet.
      createServices();

      // download agent logs if possible
      downloadAgentLogs(hostInfo, null);

      // Logged after the log download, so the download output comes before the uninstall message.
      alerter.l7info("services.agent.uninstall", hostInfo.getHost());

      // delete service
      try {
        // Deletes by the agent service name. The third constructor argument is passed as true in
        // each of the three deletion attempts.
        DeleteServiceRequest request = new DeleteServiceRequest(hostInfo, AgentServiceConstants.SERVICE_NAME, true);
        windowsServiceControl.deleteService(request);
      } catch (Exception e) {
        // possible service is in deleting state.
        retryDeleteService = true;
        // After a first failure the flag is set, the method waits 15 seconds and tries again. The
        // flag forces another attempt in finally even if this one succeeds or throws.
        alerter.error(e);
        Thread.sleep(1000 * 15);
        DeleteServiceRequest request = new DeleteServiceRequest(hostInfo, AgentServiceConstants.SERVICE_NAME, true);
        windowsServiceControl.deleteService(request);
      }

      // delete files

      try {
        // Pauses 3 seconds after service deletion before removing the folder.
        Thread.sleep(3000);
        deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, agentFolder));
      } catch (Exception e) {
        // try again later, warn if it still fails
        Thread.sleep(1000 * 15);
        // The second folder-deletion attempt comes 15 seconds after the first. If it also fails,
        // the folder is left and a warning is logged rather than an error thrown.
        try {
          deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, agentFolder));
        } catch (Throwable t) {
          alerter.l7warn("services.agent.uninstall.folder.left", hostInfo.getHost(), Utils.getDescription(t));
        }
      }

      alerter.l7info("services.agent.uninstall.done", hostInfo.getHost());
    } catch (Exception e) {
      // Failures from the service deletion retry or from the sleeps end up here as
      // AgentServiceException; the finally block still runs.
      throw new AgentServiceException(e);
    } finally {
      // Runs even when the method is leaving with an exception, and its own errors are only
      // logged.
      if (retryDeleteService) {
        // try to cleanup service again
        try {
          DeleteServiceRequest request = new DeleteServiceRequest(hostInfo, AgentServiceConstants.SERVICE_NAME, true);
          windowsServiceControl.deleteService(request);
        } catch (Throwable t) {
          // just log
          alerter.error(t);
        }
      }

      // The product folder is deleted only when empty, so siblings such as the vmagent folder keep
      // it in place. SMB errors here are ignored.
      try {
        // delete install folder only if it is empty
        boolean empty = deploymentService.checkEmptyFolder(new CheckFolderRequest(hostInfo, targetFolder));
        if (empty) {
          deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, targetFolder));
        }
      } catch (SmbDeploymentServiceException e) {
        // silently skip folder checks or delete that are perfectly fine
      }
    }
  }

  /**
   * Runs cmd.exe /C with the script path, streams output into the dump alerter and applies the
   * long-running timeout rule. The dump stream is closed in finally, and close errors are logged.
   */
  @Override
  public ExecuteCommandResponse runCommand(HostInfo hostInfo, String scriptPath, StopListener stopListener) throws AgentServiceException {
    OutputStream dumpStream = null;
    try {
      assertNotStopped(stopListener);

      createServices();

      TransporterHostInfo transporterHostInfo = RtsUtils.createTransporterHostInfo(hostInfo);

      // output stream goes to dump
      dumpStream = alerterDump.getOutputStream(PlatformEventConstants.SEVERITY.INFO);

      // The stop supplier is evaluated by the transporter. A null listener means the command is
      // never stopped.
      ExecuteCommandRequest
          request =
          new ExecuteCommandRequest(transporterHostInfo, RtsUtils.convertUsername(hostInfo.getUsername()), hostInfo.getPassword(),
                                    CMD_EXE, new String[]{"/C", scriptPath}, dumpStream, () -> stopListener != null &&
                                                                                               stopListener.isStopped());

      // Null for ordinary scripts. For exchange and matching SQL paths it is 86,400 seconds, or
      // the injected setting when that is configured.
      request.setExecuteTimeout(longRunningScriptTimeout(scriptPath, injectedScriptTimeout()));
      ExecuteCommandResponse response = transporterService.executeCommand(request);
      // Logs the result flags and exit code. A failed exit code is returned, not thrown.
      alerter.l7info("services.agent.execute.result", scriptPath, response.isOk(), response.getExitCode());

      return response;
    } catch (GenericException e) {
      throw new AgentServiceException(e);
    } finally {

      if (dumpStream != null) {
        try {
          dumpStream.close();
        } catch (Throwable t) {
          alerter.error(t);
        }
      }
    }
  }

  /**
   * Builds one PowerShell expression listing the variables, for example names {"TEMP","PATH"} give
   * "${env:TEMP}, ${env:PATH}", and splits the captured output on CRLF. Errors during execution
   * are logged and the method returns null.
   */
  @Override
  public String[] getEnvironmentalVariables(final HostInfo hostInfo, String[] names, StopListener stopListener)
      throws AgentServiceException {
    try {
      assertNotStopped(stopListener);

      createServices();

      StringBuilder sb = new StringBuilder();
      for (String name : names) {
        // The separator goes before every name except the first.
        if (!sb.isEmpty()) {
          sb.append(", ");
        }
        sb.append("${env:").append(name).append("}");
      }

      String scriptPath = sb.toString();
      // Output is captured in memory rather than sent to the dump alerter.
      try (OutputStream scriptOutput = new ByteArrayOutputStream()) {
        runCommand(hostInfo, POWERSHELL_EXE, scriptPath, null, scriptOutput, stopListener);

        String paths = scriptOutput.toString();
        // Splits on CRLF, and String.split drops trailing empty strings, so a final newline adds
        // no empty element.
        return paths.split("\\r\\n");
      } catch (Throwable t) {
        alerter.error(t);
      }
    } catch (Exception e) {
      throw new AgentServiceException(e);
    }

    return null;
  }


  /**
   * Like the cmd.exe variant, but with extra arguments appended after the script path. The dump
   * stream is closed by try-with-resources.
   */
  @Override
  public ExecuteCommandResponse runCommand(HostInfo hostInfo, String scriptPath, String[] arguments, StopListener stopListener)
      throws AgentServiceException {
    try {
      assertNotStopped(stopListener);

      createServices();

      try (OutputStream dumpStream = alerterDump.getOutputStream(PlatformEventConstants.SEVERITY.INFO);) {
        return runCommand(hostInfo, CMD_EXE, scriptPath, arguments, dumpStream, stopListener);
      } catch (Throwable t) {
        alerter.error(t);
        // Rethrown after logging, then wrapped by the outer catch.
        throw t;
      }
    } catch (Throwable e) {
      throw new AgentServiceException(e);
    }
  }

  /**
   * Output goes to the caller's stream, which the method does not close. No execute timeout is set
   * on this path.
   */
  @Override
  public ExecuteCommandResponse runCommand(HostInfo hostInfo, String scriptPath, OutputStream outputStream, StopListener stopListener)
      throws AgentServiceException {
    try {
      assertNotStopped(stopListener);

      createServices();

      TransporterHostInfo transporterHostInfo = RtsUtils.createTransporterHostInfo(hostInfo);

      ExecuteCommandRequest
          request =
          new ExecuteCommandRequest(transporterHostInfo, RtsUtils.convertUsername(hostInfo.getUsername()), hostInfo.getPassword(), CMD_EXE,
                                    new String[]{"/C", scriptPath}, outputStream, () -> stopListener != null && stopListener.isStopped());

      ExecuteCommandResponse response = transporterService.executeCommand(request);
      alerter.l7info("services.agent.execute.result", scriptPath, response.isOk(), response.getExitCode());

      return response;
    } catch (GenericException e) {
      throw new AgentServiceException(e);
    }
  }

  /**
   * Launches the binary directly with the given arguments, with no cmd.exe and no "/C". Output
   * goes to the dump stream, which is closed in finally. No execute timeout is set.
   */
  @Override
  public ExecuteCommandResponse runBinary(HostInfo hostInfo, String binaryPath, String[] arguments, StopListener stopListener)
      throws AgentServiceException {
    OutputStream dumpStream = null;
    try {
      assertNotStopped(stopListener);

      createServices();

      TransporterHostInfo transporterHostInfo = RtsUtils.createTransporterHostInfo(hostInfo);

      // output stream goes to dump
      dumpStream = alerterDump.getOutputStream(PlatformEventConstants.SEVERITY.INFO);

      ExecuteCommandRequest
          request =
          new ExecuteCommandRequest(transporterHostInfo, RtsUtils.convertUsername(hostInfo.getUsername()), hostInfo.getPassword(), binaryPath,
                                    arguments, dumpStream, () -> stopListener != null && stopListener.isStopped());

      ExecuteCommandResponse response = transporterService.executeCommand(request);
      alerter.l7info("services.agent.execute.args.result", binaryPath, response.isOk(), response.getExitCode());

      return response;
    } catch (GenericException e) {
      throw new AgentServiceException(e);
    } finally {
      if (dumpStream != null) {
        try {
          dumpStream.close();
        } catch (Throwable t) {
          alerter.error(t);
        }
      }
    }
  }
  /**
   * Uses the script path, output stream, stop listener and optional timeout from the request. The
   * timeout is only set when one is given.
   */
  @Override
  public ExecuteCommandResponse runCommand(AgentExecuteCommandRequest agentExecuteCommandRequest) throws AgentServiceException {
    try {
      StopListener stopListener = agentExecuteCommandRequest.getStopListener();

      assertNotStopped(stopListener);
      HostInfo hostInfo = agentExecuteCommandRequest.getHostInfo();
      String scriptPath = agentExecuteCommandRequest.getScriptPath();
      Integer timeout = agentExecuteCommandRequest.getTimeout();

      createServices();

      TransporterHostInfo transporterHostInfo = RtsUtils.createTransporterHostInfo(hostInfo);

      ExecuteCommandRequest
          request =
          new ExecuteCommandRequest(transporterHostInfo, RtsUtils.convertUsername(hostInfo.getUsername()), hostInfo.getPassword(), CMD_EXE,
                                    new String[]{"/C", scriptPath},
                                    agentExecuteCommandRequest.getOutputStream(),
                                    () -> stopListener != null && stopListener.isStopped());

      // timeout is given in hours
      if (timeout != null) {
        // Converts hours to seconds, for example 2 × 60 × 60 = 7,200.
        request.setExecuteTimeout(timeout * 60 * 60);
      }

      ExecuteCommandResponse response = transporterService.executeCommand(request);
      alerter.l7info("services.agent.execute.result", scriptPath, response.isOk(), response.getExitCode());

      return response;
    } catch (GenericException e) {
      throw new AgentServiceException(e);
    }
  }
  /**
   * Runs powershell.exe with "/C" and the script path as arguments, writing to the caller's
   * stream. No execute timeout is set.
   */
  @Override
  public ExecuteCommandResponse runPowershellCommand(HostInfo hostInfo, String scriptPath, OutputStream outputStream, StopListener stopListener)
      throws AgentServiceException {
    try {
      assertNotStopped(stopListener);

      createServices();

      TransporterHostInfo transporterHostInfo = RtsUtils.createTransporterHostInfo(hostInfo);

      ExecuteCommandRequest
          request =
          new ExecuteCommandRequest(transporterHostInfo, RtsUtils.convertUsername(hostInfo.getUsername()), hostInfo.getPassword(), POWERSHELL_EXE,
                                    new String[]{"/C", scriptPath}, outputStream, () -> stopListener != null && stopListener.isStopped());

      ExecuteCommandResponse response = transporterService.executeCommand(request);
      alerter.l7info("services.agent.execute.result", scriptPath, response.isOk(), response.getExitCode());

      return response;
    } catch (GenericException e) {
      throw new AgentServiceException(e);
    }
  }

  /**
   * Uploads through the transporter rather than SMB. The fully qualified request type keeps it
   * apart from the imported SMB UploadFileRequest.
   */
  @Override
  public void uploadStream(HostInfo hostInfo, String path, InputStream inputStream, StopListener stopListener) throws AgentServiceException {
    try {
      assertNotStopped(stopListener);

      createServices();

      TransporterHostInfo transporterHostInfo = RtsUtils.createTransporterHostInfo(hostInfo);
      com.company.product.api.plugin.features.transporter.call.UploadFileRequest request =
          new com.company.product.api.plugin.features.transporter.call.UploadFileRequest(transporterHostInfo, path, inputStream,
                                                                                         () -> stopListener != null && stopListener.isStopped());
      transporterService.uploadFile(request);
    } catch (GenericException e) {
      throw new AgentServiceException(e);
    }
  }

  /**
   * Reads a remote file over SMB and returns the first element of the downloaded result. A null or
   * empty path returns null without remote access.
   */
  @Override
  public String downloadText(HostInfo hostInfo, String path, StopListener stopListener) throws AgentServiceException {
    try {
      assertNotStopped(stopListener);

      createServices();

      String content = null;
      if (path != null && !path.isEmpty()) {
        try {
          content = deploymentService.downloadFile(new DownloadFileRequest(hostInfo, stopListener, path))[0];
        } catch (Exception e) {
          throw new AgentServiceException(e);
        }
      }

      return content;
    } catch (Throwable e) {
      throw new AgentServiceException(e);
    }
  }

  /**
   * Streams a remote SMB file into the given stream without closing it. It returns -1 for a null
   * or empty path, and otherwise the deployment service's result.
   */
  @Override
  public int downloadToStream(HostInfo hostInfo, String path, OutputStream os, StopListener stopListener)
      throws AgentServiceException {
    try {
      createServices();

      if (path == null || path.isEmpty()) {
        return -1;
      }

      // download file to stream
      return deploymentService.downloadFileToOutputStream(new DownloadFileRequest(hostInfo, stopListener, path), os);
    } catch (Exception e) {
      throw new AgentServiceException(e);
    }
  }

  /**
   * Probes the agent up to four times, or once when skipRetries is set. Before each retry it waits
   * twice 15 seconds with a stop check in between. Success returns true; if every probe fails it
   * throws TCP9445_BLOCKED.
   */
  private boolean testConnection(HostInfo hostInfo, StopListener stopListener, boolean skipRetries) throws AgentServiceException {
    try {

      TransporterHostInfo transporterHostInfo = RtsUtils.createTransporterHostInfo(hostInfo);

      alerter.l7info("services.agent.ping.start", transporterHostInfo.getHost(), "" + transporterHostInfo.getPort());

      ProbeTransporterResponse response;

      int i = 0;
      // Trace with maxRetry 3: probes run at i = 0, 1, 2 and 3, and the condition 3 < 3 then ends
      // the loop. That is four probes with about 90 seconds of waiting in total.
      int maxRetry = skipRetries ? 0 : 3;

      do {

        assertNotStopped(stopListener);

        // The first probe runs at once; later ones wait for the service to come up.
        if (i > 0) {
          // wait for service to start
          try {
            // An interrupted sleep is logged and the loop carries on.
            Thread.sleep(1000 * 15);
          } catch (InterruptedException e) {
            alerter.error(e);
          }

          assertNotStopped(stopListener);

          // wait for service to start
          try {
            Thread.sleep(1000 * 15);
          } catch (InterruptedException e) {
            alerter.error(e);
          }
        }
        // The probe targets the host and port from hostInfo, as converted by RtsUtils.
        ProbeTransporterRequest request = ProbeTransporterRequest.builder().transporter(transporterHostInfo).build();
        response = transporterService.probeTransporter(request);

        // Logs the remote OS and version on success.
        if (response.isAvailable()) {
          alerter.l7info("services.agent.ping.success", transporterHostInfo.getHost(), "" + transporterHostInfo.getPort(),
                         response.getCapabilityInfo().getOs(), response.getVersion());
          return true;
        } else {
          alerter.l7error("services.agent.ping.failed", transporterHostInfo.getHost(), "" + transporterHostInfo.getPort(), response.getError());
        }

      } while (i++ < maxRetry && !response.isAvailable());

      // Reached only after every probe has failed, so the failure is reported with the
      // TCP9445_BLOCKED reason.
      if (!response.isAvailable()) {
        throw new AgentServiceException(AgentServiceConstants.REASON.TCP9445_BLOCKED);
      }
    } catch (GenericException e) {
      // Transporter errors are logged with their class name, then wrapped without a specific
      // reason.
      alerter.l7error("services.agent.ping.exception", e.getMessage(), e.getClass().getSimpleName());
      throw new AgentServiceException(e);
    }

    return false;
  }

  /**
   * An exhaustive switch expression, so a new SMB reason constant needs a case here.
   * INVALID_OS_CONFIGURATION maps to GENERIC, and a null reason throws.
   */
  private AgentServiceConstants.REASON toAgentException(CheckConnectionResponse.REASON reason) {
    return switch (reason) {
      case INVALID_CREDENTIAL -> AgentServiceConstants.REASON.INVALID_CREDENTIAL;
      case CONNECTION_TIMEOUT -> AgentServiceConstants.REASON.CONNECTION_TIMEOUT;
      case SMB2REQUIRED -> AgentServiceConstants.REASON.SMB2_REQUIRED;
      case SHARES_DISABLED -> AgentServiceConstants.REASON.SHARES_DISABLED;
      case ACCESS_DENIED -> AgentServiceConstants.REASON.ACCESS_DENIED;
      case INVALID_OS_CONFIGURATION -> AgentServiceConstants.REASON.GENERIC;
    };
  }

  /**
   * Runs checkservice.bat with the app type. An execution error is logged and swallowed, and
   * checkservice.log is dumped either way. Only a response that reports failure has its exit code
   * turned into a reason.
   */
  private void checkRequirements(HostInfo hostInfo, String appType, StopListener stopListener) throws AgentServiceException {

    ExecuteCommandResponse response = null;

    try {
      // Example: appType "x" gives "\"\"c:/Program Files/PRODUCT_NAME/agent/checkservice.bat\"
      // x\"", which runs through cmd.exe /C.
      response =
          runCommand(hostInfo,
                     MessageFormat.format(CHECK_SERVICE_CMD_TEMPLATE,
                                          AGENT_BASE_FOLDER,
                                          appType), stopListener);
    } catch (AgentServiceException e) {
      alerter.error(e);
    } finally {
      // extract check service log
      dumpToLog(hostInfo, CHECK_SERVICE_LOG, stopListener);
    }

    // A null response, meaning execution itself failed, is not treated as a requirement failure.
    if (response != null && response.isFailed()) {
      // check exit code
      int exitCode = response.getExitCode();
      checkServiceExitCode(exitCode);
    }
  }

  /**
   * Exit code 0 passes. Codes 1 to 15 and 1326, 1330 and 1385 map to specific reasons, with 6 and
   * 1326 sharing one reason and 7, 8 and 9 sharing another. Any other code gives GENERIC.
   */
  private void checkServiceExitCode(Integer exitCode) throws AgentServiceException {
    switch (exitCode) {
      case 0 -> {
      }
      case 1 -> throw new AgentServiceException(AgentServiceConstants.REASON.MSISCSI_NOT_INSTALLED);
      case 2 -> throw new AgentServiceException(AgentServiceConstants.REASON.MSISCSI_NOT_RUN);
      case 3 -> throw new AgentServiceException(AgentServiceConstants.REASON.MSISCSI_DETECTION_ERROR);
      case 4 -> throw new AgentServiceException(AgentServiceConstants.REASON.NET_NOT_FOUND);
      case 5 -> throw new AgentServiceException(AgentServiceConstants.REASON.NET_DETECTION_ERROR);
      case 6, 1326 -> throw new AgentServiceException(AgentServiceConstants.REASON.USER_NOT_ADMIN);
      case 7, 8, 9 -> throw new AgentServiceException(AgentServiceConstants.REASON.FIREWALL_ENABLED);
      case 10 -> throw new AgentServiceException(AgentServiceConstants.REASON.POWERSHELL_2_REQUIRED);
      case 11 -> throw new AgentServiceException(AgentServiceConstants.REASON.NET_ACCESS_DENIED);
      case 12 -> throw new AgentServiceException(AgentServiceConstants.REASON.MSADWS_NOT_INSTALLED);
      case 13 -> throw new AgentServiceException(AgentServiceConstants.REASON.MSADWS_NOT_RUN);
      case 14 -> throw new AgentServiceException(AgentServiceConstants.REASON.MSADWS_DETECTION_ERROR);
      case 15 -> throw new AgentServiceException(AgentServiceConstants.REASON.UNSUPPORTED_OS);
      case 1330 -> throw new AgentServiceException(AgentServiceConstants.REASON.WINDOWS_ERROR_1330);
      case 1385 -> throw new AgentServiceException(AgentServiceConstants.REASON.LOGON_TYPE_NOT_GRANTED);
      default -> throw new AgentServiceException(AgentServiceConstants.REASON.GENERIC);
    }
  }

  /**
   * Downloads a file from the agent folder over SMB and writes its whole text into the info log.
   * Download failures are ignored, so logging never breaks the caller.
   */
  private void dumpToLog(HostInfo hostInfo, String logPath, StopListener stopListener) {
    String logContent = null;
    try {
      String smbPath = MessageFormat.format(SMB_FOLDER, hostInfo.getHost());

      logContent = downloadText(hostInfo, smbPath + BASE_PATH + logPath, stopListener);
    } catch (AgentServiceException ignored) {
      // silently ignore that
    }

    if (logContent != null) {
      // dump
      alerter.l7info(logContent);
    }
  }

  /**
   * Returns a longer script timeout (in seconds) for scripts whose Windows path indicates that they
   * are operations which may run for several hours (like Exchange backup). For other scripts this
   * method returns null, meaning no override should be requested.
   */
  static Integer longRunningScriptTimeout(String scriptPath) {
    // A null path gets no override.
    if (scriptPath == null) {
      return null;
    }
    // The exchange marker wins before any SQL check, wherever it appears in the path.
    if (scriptPath.contains(EXCHANGE_FOLDER_NAME)) {
      return SCRIPT_EXECUTE_TIMEOUT;
    }
    // Without the SQL marker no prefix is checked.
    if (!scriptPath.contains(SQL_FOLDER_NAME)) {
      return null;
    }
    // Takes the part after the last slash or backslash. With neither present, max(-1, -1) + 1 = 0
    // keeps the whole string. For example "d:\\sql-folder\\exportdatabase.bat" gives
    // "exportdatabase.bat", which matches a prefix.
    String name = scriptPath.substring(Math.max(scriptPath.lastIndexOf('/'), scriptPath.lastIndexOf('\\')) + 1);
    for (String script : LONG_RUNNING_SQL_SCRIPTS) {
      if (name.startsWith(script)) {
        return SCRIPT_EXECUTE_TIMEOUT;
      }
    }
    return null;
  }

  /**
   * Returns the script timeout for the given path. The injected timeout replaces the built-in one
   * only for scripts that have a built-in long-running timeout; other scripts keep no timeout
   * override even when the injected timeout is set.
   */
  static Integer longRunningScriptTimeout(String scriptPath, Integer injectedTimeout) {
    // Cases: no built-in timeout gives null; a built-in timeout with no injected value gives
    // 86,400; both present gives the injected value.
    Integer timeout = longRunningScriptTimeout(scriptPath);
    return (timeout == null || injectedTimeout == null) ? timeout : injectedTimeout;
  }

  /** Returns the injected script timeout (seconds) or null if not configured / invalid. */
  Integer injectedScriptTimeout() {
    // With no settings service, the result is "not configured".
    if (settingsService == null) {
      return null;
    }
    try {
      // The default is 0, and zero or negative values count as unset, so only positive seconds
      // override the built-in timeout.
      Integer seconds = settingsService.getIntegerValue("system.transporter.agent.injection.script.timeout.seconds", 0);
      return (seconds != null && seconds > 0) ? seconds : null;
    } catch (Exception e) {
      // A settings lookup error falls back to the built-in timeout rather than failing the
      // command.
      alerter.error(e);
      return null;
    }
  }

  /**
   * Shared core for the cmd.exe and PowerShell runs that append arguments. The caller chooses the
   * process and the output stream, and the long-running timeout rule is applied here.
   */
  private ExecuteCommandResponse runCommand(HostInfo hostInfo,
                                            String processName,
                                            String scriptPath,
                                            String[] arguments,
                                            OutputStream scriptOutput,
                                            StopListener stopListener) throws AgentServiceException {
    try {

      TransporterHostInfo transporterHostInfo = RtsUtils.createTransporterHostInfo(hostInfo);
      // Example: arguments {"a","b"} give {"/C", scriptPath, "a", "b"}. With null arguments,
      // ArrayUtils.addAll returns a copy of the first array.
      String[] args = ArrayUtils.addAll(new String[]{"/C", scriptPath}, arguments);

      ExecuteCommandRequest
          request =
          new ExecuteCommandRequest(transporterHostInfo, RtsUtils.convertUsername(hostInfo.getUsername()), hostInfo.getPassword(), processName, args,
                                    scriptOutput, () -> stopListener != null && stopListener.isStopped());

      // Same timeout rule as the dump-stream runCommand: null unless the path matches an exchange
      // or SQL marker.
      request.setExecuteTimeout(longRunningScriptTimeout(scriptPath, injectedScriptTimeout()));
      ExecuteCommandResponse response = transporterService.executeCommand(request);
      alerter.l7info("services.agent.execute.result", scriptPath, response.isOk(), response.getExitCode());

      return response;
    } catch (GenericException e) {
      throw new AgentServiceException(e);
    }
  }


  /**
   * Uploads a local file by its own name into the agent folder over SMB. Every failure, including
   * setup of the collaborators, is wrapped as SmbDeploymentServiceException.
   */
  @Override
  public void uploadFileToAgentFolder(HostInfo hostInfo, File file, StopListener stopListener) throws SmbDeploymentServiceException {
    String targetFolder = MessageFormat.format(SMB_FOLDER + "Program Files/{1}/", hostInfo.getHost(), PRODUCT_NAME);
    String agentFolder = targetFolder + PATH_WINDOWS_AGENT + "/";
    String smbPath = agentFolder + file.getName();

    try (InputStream inputStream = new FileInputStream(file)) {
      createServices();
      // The logged size comes from available() on the fresh file stream.
      alerter.l7info("services.agent.file.copy", file.getName(), smbPath, inputStream.available());
      deploymentService.uploadFile(new UploadFileRequest(hostInfo, smbPath, inputStream, stopListener));
    } catch (Throwable t) {
      throw new SmbDeploymentServiceException(t);
    }
  }

  /**
   * A null listener never stops. Otherwise a stopped listener raises reason STOPPED.
   */
  private void assertNotStopped(@N StopListener stopListener) throws AgentServiceException {
    if (stopListener != null && stopListener.isStopped()) {
      throw new AgentServiceException(AgentServiceConstants.REASON.STOPPED);
    }
  }

  /**
   * Created on first use only. The universal plugin supplies the transporter, and the SMB and
   * service-control objects are built alongside it. A plugin creation error becomes an unchecked
   * RuntimeException.
   */
  private void createServices() {
    if (transporterService == null) {
      UniversalPlugin universalPlugin;
      try {
        universalPlugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL,
                                                                               new PluginLogServiceImpl(alerter, alerterDump));
      } catch (PluginServiceException e) {
        throw new RuntimeException(e);
      }
      // Assigned before the other two fields, so from here on later calls skip this block.
      transporterService = universalPlugin.getTransporterService();

      deploymentService = new SmbDeploymentServiceImpl();
      windowsServiceControl = new WindowsServiceControlImpl(alerter.getLogger(), alerterDump.getLogger());
    }
  }

  /**
   * Builds a Windows HostInfo from the credential for the reached host. The port is left unset
   * here, while install sets the port on the HostInfo it builds.
   */
  @NonNull
  private static HostInfo toHostInfo(Credential credential, String hostName, TransporterHostProxyInfoDto hostProxyInfoDto) {
    return new HostInfo(hostName,
                        credential.getUsername(),
                        credential.getPassword(),
                        hostProxyInfoDto,
                        HostInfo.OS_TYPE.WINDOWS);
  }
}
