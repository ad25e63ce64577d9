/*
 * Installs or upgrades a Windows transporter or VM agent on a host by sending every file and
 * command through the transporter channel of TransporterDiscoveryService. upgrade calls
 * deployTransporterByTransporter, which builds package options from package storage, settings and
 * product version, then calls deploy, which leads to deployWindowsTransporter and doInstall.
 * doInstall reads the existing install location from the registry, fills the header, install.bat,
 * install.ps1 and install.reg templates with MessageFormat, and uploads them with the
 * dependencies, the package archive, the Java runtime (transporter only) and 7-Zip. It then runs
 * install.bat through runScript. The host's isVmAgent flag picks the resource folder, target
 * folder name, package type, port and install type UUID at every step.
 */
package com.company.product.services.transporter.core.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.PackageDeploymentServiceException;
import com.company.product.services.deploy.core.call.DeployPackageRequest;
import com.company.product.services.deploy.core.call.DeployPackageResponse;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.model.Dependency;
import com.company.product.services.deploy.core.model.PackageOptions;
import com.company.product.services.deploy.core.model.WindowsTransporterPackageOptions;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.deploy.windows.runner.call.RunScriptResponse;
import com.company.product.services.deploy.windows.runner.dto.ExitCodeInfo;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.LangRemoteDeploy;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterRequest;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.core.integration.deploy.AbstractTransporterDeploymentService;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.TransporterDiscoveryServiceException;
import com.company.product.services.transporter.discovery.call.ExecuteCommandResponse;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.OsUtils;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Class responsible to deploy a Windows transporter
 */
@Service
@SuppressWarnings({"squid:S125", "Duplicates"})
public class GenericWindowsTransporterDeploymentService extends AbstractTransporterDeploymentService {

    // Writes localized start and failure messages prefixed by the host, and also the raw installer
    // output and full throwables.
    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    // Stores the upgrade percentage on the host record: 10 before the remote work starts and 100
    // after it succeeds.
    @Autowired
    private TransporterHostService transporterHostService;

    // Runs every remote command and upload in this class against the given TransporterHost.
    @Autowired
    TransporterDiscoveryService transporterDiscoveryService;

    // Resolves the local archive files for the transporter or agent package and for the Windows
    // Java runtime.
    @Autowired
    private PackageStorageService packageStorageService;

    // Read once for each createPackageOptions call, to get the flag that skips the VC
    // redistributable.
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    // Classpath folder with the transporter templates. The agent folder on the next line holds the
    // same file names, and isVmAgent chooses between the two.
    private static final String RESOURCE_BASE_FOLDER = "scripting/autoupdate/windows/";
    private static final String AGENT_RESOURCE_BASE_FOLDER = "scripting/autoupdate/agent/windows/";
    private static final String SCRIPT_HEADER = RESOURCE_BASE_FOLDER + "header.ps1";
    private static final String SCRIPT_HEADER_AGENT = AGENT_RESOURCE_BASE_FOLDER + "header.ps1";
    // Used only when there are no dependencies. It is inserted without quotes, while codes taken
    // from a dependency are each wrapped in double quotes.
    private static final String DEFAULT_SUCCESS_CODE = "0";
    // Remote file name for the rendered batch file. It is the same for both variants, and
    // runScript moves this exact name into the target folder.
    private static final String INSTALL_BAT = "install.bat";

    private static final String INSTALL_SCRIPT = "install.ps1";
    // Used as the uploaded file name and also passed into the header template as argument 8, so
    // the script and the upload agree on the name.
    private static final String REGISTRY_FILE = "install.reg";

    private static final String UNINSTALL_SCRIPT = "uninstall.ps1";

    private static final String ICON_FILE = "icon.ico";
    // Windows service name. The binary name below is derived from it, giving "bhsvc.exe".
    private static final String TRANSPORTER_SERVICE = "bhsvc";
    private static final String TRANSPORTER_SERVICE_BINARY = TRANSPORTER_SERVICE + ".exe";
    // cmd script with one MessageFormat argument {0}, the product UUID, which names the Uninstall
    // key whose InstallLocation value is read. Sysnative reg.exe is used when it exists, so a
    // 32-bit caller still queries the 64-bit registry view.
    private static final String INSTALL_LOCATION_QUERY_SCRIPT =
            "if exist %SystemRoot%\\Sysnative\\reg.exe ("
                    + "    %SystemRoot%\\Sysnative\\reg query HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{0} /v InstallLocation"
                    + ") else ("
                    + "    reg query HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{0} /v InstallLocation"
                    + ")";

    // Transporter template paths. Each must have the placeholder count that its MessageFormat call
    // supplies.
    private static final String INSTALL_BAT_RESOURCE = RESOURCE_BASE_FOLDER + INSTALL_BAT;
    private static final String INSTALL_SCRIPT_RESOURCE = RESOURCE_BASE_FOLDER + INSTALL_SCRIPT;
    private static final String INSTALL_REGISTRY_RESOURCE = RESOURCE_BASE_FOLDER + REGISTRY_FILE;

    // Agent counterparts of the three template paths above. isVmAgent selects them.
    private static final String INSTALL_BAT_RESOURCE_AGENT   = AGENT_RESOURCE_BASE_FOLDER + INSTALL_BAT;
    private static final String INSTALL_SCRIPT_RESOURCE_AGENT   = AGENT_RESOURCE_BASE_FOLDER + INSTALL_SCRIPT;
    private static final String INSTALL_REGISTRY_RESOURCE_AGENT = AGENT_RESOURCE_BASE_FOLDER + REGISTRY_FILE;
    // Read from a "packages" folder relative to the JVM working directory and uploaded under these
    // names next to the 7z-form package archives.
    private static final String SEVEN_ZIP_TOOL = "7z.exe";
    private static final String SEVEN_ZIP_DLL = "7z.dll";
    // Bounds for toJavaPrefsName. Characters 32 to 127 inclusive are accepted, and anything
    // outside that range throws.
    private static final int CODE_SPACE = 32;
    private static final int CODE_DELETE = 127;

    /**
     * @param request a {@link DeployPackageRequest} object
     * @return a {@link DeployPackageResponse} object
     */
    public DeployPackageResponse deploy(final DeployPackageRequest request, TransporterHost th) throws GenericTransporterDeploymentServiceException {
        // Any Throwable, including the unsupported-target exception thrown inside this try, comes
        // out wrapped in a new GenericTransporterDeploymentServiceException with the original as
        // its cause.
        try {
            DeployPackageResponse response;

            // Only the two transporter targets are handled, and both take the same install path.
            // This method reads only the target, options and progress listener from the request.
            switch (request.getTarget()){
                case TRANSPORTER:
                case PHYSICAL_TRANSPORTER:
                    response = deployWindowsTransporter(th, request.getOptions(), request.getProgressListener());
                    break;
                default:
                    throw new GenericTransporterDeploymentServiceException("target type is not supported: " + request.getTarget());
            }

            return response;
        } catch (Throwable t) {
            throw new GenericTransporterDeploymentServiceException(t);
        }
    }

    public UpgradeTransporterResponse upgrade(UpgradeTransporterRequest request) throws GenericTransporterDeploymentServiceException {

        // Read before the try so the catch block can prefix its failure message with the same
        // host.
        TransporterHost th = request.getTransporterHost();

        try {
            alerter.l7info(
                    Options.prefixedBy(new Identifiable[]{th}),
                    "services.transporter.upgrade.start",
                    new Object[]{th.getName()}
            );

            // Set before any remote work. On failure it stays at 10 or at whatever value the
            // install reached, because the catch does not reset it.
            transporterHostService.setProgress(th, 10);

            // The host's own address is the default target. deployTransporterByTransporter
            // replaces it when active direct connect is enabled.
            DeployTransporterResponse response = deployTransporterByTransporter(
                request.getProgressListener(),
                th,
                th.getHost(),
                request.getEntranceCredentials(),
                request.getProxyTransporterHost()
            );

            transporterHostService.setProgress(th, 100);

            // Success is reported only if no exception escaped. The key is passed through
            // unchanged from the deploy response.
            return new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SUCCEEDED, response.getKey());
        } catch (Throwable t) {
            // Logs the localized failure with a short description, then the full throwable, and
            // rethrows it wrapped so callers still see the failure.
            alerter.l7error(
                    Options.prefixedBy(new Identifiable[]{th}),
                    "services.transporter.upgrade.failed",
                    new Object[]{Utils.getDescription(t)}
            );

            alerter.error(t);

            throw new GenericTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Deploys the transporter package to the given host through the transporter itself.
     */
    private DeployTransporterResponse deployTransporterByTransporter(ProgressListener pl, TransporterHost th, String targetHost, EntranceCredentials credentials, TransporterHost proxyTransporterHost) throws GenericTransporterDeploymentServiceException {
        try {
            // Supplies the product name, company, UUID, version, website and support email copied
            // into the package options.
            ProductVersion productVersion = VersionService.getProductVersion();

            WindowsTransporterPackageOptions options = createPackageOptions(th, productVersion);

            // Overrides the targetHost parameter, so the address passed in by upgrade is ignored
            // for direct-connect hosts.
            if(th.isActiveDirectConnect()){
                targetHost = th.getHostBaseOnActiveDirectConnect();
            }

            // Carried in the request only. deployWindowsTransporter uses the TransporterHost
            // rather than this endpoint to reach the machine.
            EndpointInfo endpoint = new EndpointInfo()
                    .setHostname (targetHost)
                    .setCredentials(credentials)
                    .setOs(PackageDeploymentService.OS.WINDOWS)
            ;

            // Aborts before any request is built if a stop was already requested.
            pl.assertNotStopped();

            // The child listener covers the 10 to 90 band, between the 10 and 100 that upgrade
            // sets on the host. The proxy DTO is null when there is no proxy host.
            DeployPackageRequest deployRequest = new DeployPackageRequest()
                    .setEndpointInfo(endpoint)
                    .setTarget(PackageDeploymentService.TARGET.TRANSPORTER)
                    .setTransporterHostProxyInfoDto(
                            Objects.isNull(proxyTransporterHost) ?
                                    null :
                                    proxyTransporterHost.toTransporterHostProxyInfoDto()
                    )
                    .setProgressListener(pl.withSpan(10, 90))
                    .setForce(true)
                    .setUpdate(true)
                    .setOptions(options)
            ;

            DeployPackageResponse deployResponse = deploy(deployRequest, th);

            // deploy as shown returns only DEPLOYED or throws. This check only takes effect if a
            // FAILURE result is ever returned, and it carries the exit code into the exception.
            if (deployResponse.getResult() == DeployPackageResponse.RESULT.FAILURE) {

                throw new PackageDeploymentServiceException(
                        Lang.get(
                                "services.transporter.upgrade.remote.failed",
                                deployResponse.getExitCode()
                        ),
                        deployResponse.getExitCode()
                );
            }

            //Wait a while after a fresh deployment
            if (deployResponse.getResult() == DeployPackageResponse.RESULT.DEPLOYED) {
                // 10000 ms, which is 10 seconds.
                Utils.sleepPeacefully(10000L);
            }

            DeployTransporterResponse.RESULT result;

            // Maps the package result onto the transporter result. Any other value throws
            // FeatureNotSupportedException, which the catch below wraps.
            switch (deployResponse.getResult()) {
                case DEPLOYED:
                    result = DeployTransporterResponse.RESULT.DEPLOYED;
                    break;
                case ALREADY_EXIST:
                    result = DeployTransporterResponse.RESULT.ALREADY_EXIST;
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported result: " + deployResponse.getResult());
            }

            return new DeployTransporterResponse(result, deployResponse.getKey(), deployResponse.getFingerprint());
        }
        catch (Throwable t) {
            throw new GenericTransporterDeploymentServiceException(t);
        }
    }

    /**
     * @param th             a TransporterHost
     * @param options        a package options
     * @param pl             listener to catch progress of jobs
     * @return a {@link DeployPackageResponse} object
     */
    private DeployPackageResponse deployWindowsTransporter(TransporterHost th, final PackageOptions options, ProgressListener pl) throws GenericTransporterDeploymentServiceException {
        try {
            // Fails fast on a stop request before the first remote call, then reports 5.
            pl.assertNotStopped().report(5);

            doInstall(th, options, pl);

            // Returning normally always means DEPLOYED with exit code 0. Every install failure
            // reaches the caller as an exception from doInstall.
            return new DeployPackageResponse(DeployPackageResponse.RESULT.DEPLOYED, 0, null, null);
        } catch (Throwable t) {
            throw new GenericTransporterDeploymentServiceException(t);
        }
    }

    /**
     * @param th             a TransporterHost
     * @param targetFolder   folder the installer is moved to and run from
     * @param stopListener   listener to stop the running command
     * @return a {@link RunScriptResponse} object
     */
    @SuppressWarnings({ "ResourceIsNotClosedInspection", "resource" })
    public RunScriptResponse runScript(TransporterHost th, final String targetFolder, StopListener stopListener) throws GenericTransporterDeploymentServiceException {
        try {
            // The command is routed through the transporter on th. This credential only sets the
            // type, with no username or password.
            Credential credential = new Credential()
                    .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                    .setUsername(null)
                    .setPassword(null);

            String args = String.format("move %s \"%s\" && cd .. && \"%s\"", INSTALL_BAT, targetFolder, targetFolder + "\\" + INSTALL_BAT);

            // Buffers the whole command output in memory. toString decodes it with the platform
            // default charset.
            try(
                    OutputStream scriptOutput = new ByteArrayOutputStream()
            ){
                // Passing the stop listener lets a stop request end the long-running installer
                // command.
                ExecuteCommandResponse response = transporterDiscoveryService.executeCommand(
                        th, credential, args, scriptOutput, 86400, stopListener
                );

                String output = scriptOutput.toString();
                alerter.info(output);

                ExitCodeInfo.RESULT result = ExitCodeInfo.RESULT.SUCCESS;
                String reason = "";

                // A failed installer call is not final. The host is probed, and the result becomes
                // FAIL only if the probing never gets a successful answer.
                if (response.isFailed()) {

                    //Poll the host until it answers a simple command again or the wait period is over
                    int waitPeriod = 120000;
                    int waited = 0;
                    // waitTime is 120000 / 12 = 10000 ms. The loop sleeps 10 s and then sends
                    // "type version", stopping at the first success or after 12 probes, when
                    // waited reaches 120000.
                    int waitTime = waitPeriod / 12;
                    do {
                        Utils.sleepPeacefully(waitTime);
                        waited += waitTime;
                        response = transporterDiscoveryService.executeCommand(th, credential, "type version", null, 86400, null);
                    } while (!response.isSuccess() && waited < waitPeriod);

                    // Tests the last probe response, not the original installer response.
                    if (response.isFailed()) {
                        alerter.error(LangRemoteDeploy.get(
                                "service.package.ssh.running.installer.failed",
                                args,
                                response.isSuccess(),
                                response.getExitCode()
                        ));

                        result = ExitCodeInfo.RESULT.FAIL;
                        reason = LangRemoteDeploy.get("service.package.windows.install.cannot.process");
                    }
                }
                // The exit code in ExitCodeInfo is always 0. Only the result and the reason
                // distinguish a failure.
                return new RunScriptResponse(
                        new ExitCodeInfo(result, 0L, reason),
                        null
                );
            }
        } catch (Throwable t) {
            throw new GenericTransporterDeploymentServiceException(t);
        }
    }

    /**
     * @param th             a TransporterHost
     * @param options        a package options
     * @param pl             listener to catch progress of jobs
     */
    @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "SameParameterValue"})
    private void doInstall(final TransporterHost th, final PackageOptions options, ProgressListener pl) throws Exception {
        // Same credential shape as runScript: password type with no username or password.
        Credential credential = new Credential()
                .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                .setUsername(null)
                .setPassword(null);

        // options must be WindowsTransporterPackageOptions. Any other type throws
        // ClassCastException, which the outer catch wraps.
        WindowsTransporterPackageOptions packageOptions = (WindowsTransporterPackageOptions) options;

        try {
            pl.assertNotStopped().report(15);

            // An empty string comes back when the registry query fails. The batch target folder
            // then becomes "\transporter" or "\vmagent".
            String targetFolder = getInstallLocation(th, packageOptions.getProductUuid(), credential);

            // Built first because install.ps1 is uploaded as this header followed by the install
            // script body.
            String scriptHeader = this.createScriptHeader(th, packageOptions, targetFolder);

            // Scripts must be uploaded before runScript, which moves install.bat and runs it. All
            // uploads finish before any install command runs.
            createAndUpdateInstallationScript(
                th, credential, scriptHeader, packageOptions, targetFolder
            );

            uploadDependencyFiles(th, credential, options.getDependencies(), pl);

            uploadPackageFiles(th, options.getPackageFile(), credential, pl);

            // VM agents get no separate Java runtime upload.
            if( !th.isVmAgent() ){
                uploadTransporterJavaWindows(th, credential, pl);
            }

            uploadExtractTool(th, credential, pl);

            pl.assertNotStopped().report(20);

            // pl is passed as the StopListener, so stopping the progress listener can cancel the
            // remote installer.
            RunScriptResponse response = runScript(th, targetFolder, pl);

            pl.report(90);

            ExitCodeInfo exitCodeInfo = response.getExitCodeInfo();

            // A non-success result becomes a localized message built from the script exit code,
            // which runScript always sets to 0, and the failure reason.
            if(exitCodeInfo.getResult() != ExitCodeInfo.RESULT.SUCCESS)
            {
                String message = "";

                message = LangRemoteDeploy.get(
                        "service.package.windows.transporter.cannot.install.command",
                        exitCodeInfo.getScriptExitCode(),
                        exitCodeInfo.getReason()
                );

                throw new GenericTransporterDeploymentServiceException(message);
            }
        } catch (Throwable t) {
            throw new GenericTransporterDeploymentServiceException(t);
        }
    }

    /**
     * @param th             a TransporterHost
     * @param productUuid    a productUuid
     * @param credential     credential to target machine
     */
    private String getInstallLocation(final TransporterHost th, String productUuid, Credential credential) throws IOException, TransporterDiscoveryServiceException {
        // Empty default, kept when the query command does not succeed.
        String installLocation = "";
        try(
                OutputStream scriptOutput = new ByteArrayOutputStream()
        ) {
            ExecuteCommandResponse response = transporterDiscoveryService.executeCommand(
                    th, credential,
                    MessageFormat.format(INSTALL_LOCATION_QUERY_SCRIPT, productUuid),
                    scriptOutput, 86400, null
            );
            if (response.isSuccess()) {
                // reg query lists the name, type and data separated by four spaces. The last field
                // is the data, so "InstallLocation    REG_SZ    C:\Apps\X" gives "C:\Apps\X".
                String[] outputArr = scriptOutput.toString().split("\\s{4}");
                installLocation = outputArr[outputArr.length - 1];
            }
        }

        return installLocation;
    }

    /**
     * @param th             a TransporterHost
     * @param credential     credential to target machine
     * @param packageOptions PackageOption for the transporter installation
     * @param installLocation install location on the target machine
     */
    private void createAndUpdateInstallationScript(final TransporterHost th, Credential credential, final String scriptHeader, final WindowsTransporterPackageOptions packageOptions, String installLocation) throws IOException, TransporterDiscoveryServiceException {
        // The batch template takes one argument, {0}, the transporter or agent folder under the
        // install location.
        String installBatTemplate = StreamUtils.readResourceAsString(th.isVmAgent()?INSTALL_BAT_RESOURCE_AGENT:INSTALL_BAT_RESOURCE);

        String installBat = MessageFormat.format(installBatTemplate, getTransporterFolder(th, installLocation));

        // getBytes uses the platform default charset. An upload IOException is rethrown wrapped in
        // a new IOException.
        try (InputStream inputStream = new ByteArrayInputStream(installBat.getBytes());){
            transporterDiscoveryService.uploadFile(th, credential, inputStream, INSTALL_BAT, null);
        } catch (IOException t) {
            throw new IOException(t);
        }

        String installScript = StreamUtils.readResourceAsString(th.isVmAgent()?INSTALL_SCRIPT_RESOURCE_AGENT:INSTALL_SCRIPT_RESOURCE);
        // Header and script are joined with a single newline, so header placeholders must be fully
        // resolved before this point.
        String installFullScript = String.format("%s\n%s", scriptHeader, installScript);

        try (InputStream inputStream = new ByteArrayInputStream(installFullScript.getBytes())){
            transporterDiscoveryService.uploadFile(th, credential, inputStream, INSTALL_SCRIPT, null);
        }

        //The registry patch logic

        String productName        = packageOptions.getProductName();
        // Registry names are escaped with toJavaPrefsName. For example, "InstallerHive" becomes
        // "/Installer/Hive" because each uppercase letter gains a leading slash, and the root is
        // that value plus a backslash plus the escaped UUID.
        String productUuid        = packageOptions.getProductUuid();
        String productVersion = packageOptions.getVersion();
        String registryFileTemplate = StreamUtils.readResourceAsString(th.isVmAgent()?INSTALL_REGISTRY_RESOURCE_AGENT:INSTALL_REGISTRY_RESOURCE);
        String  regFileRoot = toJavaPrefsName("InstallerHive") + "\\" + toJavaPrefsName(productUuid);
        // Template arguments in order: {0} root key, {1} install type UUID, {2} install location,
        // {3} product name, {4} version. Any character outside 32 to 127 in these values throws.
        String registryFileContent = MessageFormat.format(
                registryFileTemplate,
                regFileRoot,
                toJavaPrefsName(packageOptions.getProductInstallTypeUuid()),
                toJavaPrefsName(installLocation),
                toJavaPrefsName(productName),
                toJavaPrefsName(productVersion)
        );
        try (InputStream inputStream = new ByteArrayInputStream(registryFileContent.getBytes())){
            transporterDiscoveryService.uploadFile(th, credential, inputStream, REGISTRY_FILE, null);
        }
    }

    /**
     * @param th             a TransporterHost
     * @param credential     credential to target machine
     */
    private void uploadDependencyFiles(final TransporterHost th, Credential credential, final List<Dependency> dependencies, ProgressListener pl) throws IOException, TransporterDiscoveryServiceException {
        // Files are uploaded in list order, with underscores in the name turned into hyphens:
        // "a_b.exe" is stored remotely as "a-b.exe".
        for (Dependency dependency : dependencies) {
            try (
                    InputStream inputStream = Files.newInputStream(dependency.getFile().toPath())
            ) {
               transporterDiscoveryService.uploadFile(th, credential, inputStream, dependency.getFile().getName().replace("_", "-"), pl);
            }
        }
    }

    // Uploads the 7-Zip executable and its DLL under their own names. Both files must exist
    // locally or Files.newInputStream throws.
    private void uploadExtractTool(final TransporterHost th, Credential credential, ProgressListener pl)
      throws IOException, TransporterDiscoveryServiceException {

        try (
          InputStream inputStream = Files.newInputStream(new File("packages", SEVEN_ZIP_TOOL).toPath())
        ) {
            transporterDiscoveryService.uploadFile(th, credential, inputStream, SEVEN_ZIP_TOOL, pl);
        }

        try (
          InputStream inputStream = Files.newInputStream(new File("packages", SEVEN_ZIP_DLL).toPath())
        )  {
            transporterDiscoveryService.uploadFile(th, credential, inputStream, SEVEN_ZIP_DLL, pl);
        }
    }

    /**
     * @param th             a TransporterHost
     * @param packageFile    a packageFile
     * @param credential     credential to target machine
     */
    private void uploadPackageFiles(final TransporterHost th, final File packageFile, Credential credential, ProgressListener pl) throws Exception {
        // Uploads the main archive under its file name with underscores replaced by hyphens.
        try (
                InputStream inputStream = Files.newInputStream(packageFile.toPath())
        ) {
            transporterDiscoveryService.uploadFile(th, credential, inputStream, packageFile.getName().replace("_", "-"), pl);
        }
    }

    /**
     * @param th             a TransporterHost
     * @param credential     credential to target machine
     */
    private void uploadTransporterJavaWindows(final TransporterHost th, Credential credential, ProgressListener pl) throws Exception {
        // Always fetches the 64-bit 7z Windows Java runtime with download enabled, regardless of
        // the main package architecture.
        GetPackageRequest packageRequest = new GetPackageRequest()
                .setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER_JAVA)
                .setPackageOs(PackageStorageConstants.PACKAGE_OS.WINDOWS)
                .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                .setPackageForm(PackageStorageConstants.PACKAGE_FORM.ARCHIVE_7Z)
                .setDownload(true);

        GetPackageResponse packageResponse = packageStorageService.getPackage(packageRequest);

        try (
                InputStream inputStream = Files.newInputStream(packageResponse.getPackageFile().toPath())
        ) {
            transporterDiscoveryService.uploadFile(th, credential, inputStream, packageResponse.getPackageFile().getName().replace("_", "-"), pl);
        }
    }

    /**
     * @param th             a TransporterHost
     * @param packageOptions PackageOption for the transporter installation
     * @param installLocation install location on the target machine
     * @return a {@link String} of Powershell script header code
     */
    private String createScriptHeader(final TransporterHost th, final WindowsTransporterPackageOptions packageOptions, String installLocation) throws IOException {
        // The header is the MessageFormat template whose 24 arguments are built below. Literal
        // braces or apostrophes in it must follow MessageFormat quoting rules.
        String headerTemplate = StreamUtils.readResourceAsString(th.isVmAgent()?SCRIPT_HEADER_AGENT:SCRIPT_HEADER);

        String productName        = packageOptions.getProductName();
        String productUuid        = packageOptions.getProductUuid();
        String support            = packageOptions.getSupportEmail();
        String website            = packageOptions.getWebsiteUrl();
        String version            = packageOptions.getVersion();
        String company            = packageOptions.getCompanyFull();

        // Gives the same value as getTransporterFolder, for example "C:\Apps\X\transporter".
        String  transporterInstallLocation = installLocation + "\\" + (th.isVmAgent() ? "vmagent" : "transporter");


        // Integer.toString avoids the locale grouping that a plain {n} number format would add.
        String port               = Integer.toString(packageOptions.getPort());
        // The ########## patterns print the numbers without grouping separators. Port 9446 with
        // range 9448 to 10000 gives "9446","9448-10000" instead of "10,000".
        String firewallPortRange = MessageFormat.format(
            "\"{0,number,##########}\",\"{1,number,##########}-{2,number,##########}\"",
            packageOptions.getPort(),
            packageOptions.getDataPortRangeStart(),
            packageOptions.getDataPortRangeEnd()
        );
        String  serviceDescription = LangRemoteDeploy.get(
                "service.package.windows.transporter.service.description",
                productName
        );

        // With product name "P" this gives "P VM Agent" for agents and "P Transporter" otherwise.
        String  transporterServiceDisplayName =
                MessageFormat.format(
                        th.isVmAgent() ? "{0} VM Agent" : "{0} Transporter",
                        productName
                );

        // Both dependency values are computed from the options' dependency list.
        // isOptionalDependency throws if that list is null.
        String dependencySuccessCodes = collectDependencySuccessCodes(packageOptions);
        boolean optionalDependency = isOptionalDependency(packageOptions);

        // Arguments map positionally to {0} to {23}: 0 product name, 6 install location, 7
        // transporter folder, 12 port, 13 firewall ports, 19 constant true, 20 all-optional flag,
        // 21 success codes, 22 skip VC redist, 23 package file name. Reordering them breaks the
        // header.
        return MessageFormat.format(
                headerTemplate,
                productName,
                productUuid,
                support,
                website,
                version,
                company,
                installLocation,
                transporterInstallLocation,
                REGISTRY_FILE,
                UNINSTALL_SCRIPT,
                toJavaPrefsName(productUuid),
                toJavaPrefsName("InstallerHive"),
                port,
                firewallPortRange,
                TRANSPORTER_SERVICE,
                transporterServiceDisplayName,
                TRANSPORTER_SERVICE_BINARY,
                serviceDescription,
                ICON_FILE,
                String.valueOf( true ),
                String.valueOf( optionalDependency ),
                dependencySuccessCodes,
                String.valueOf( packageOptions.isSkipVcRedist() ),
                packageOptions.getPackageFile().getName()
        );
    }

    // Only the first dependency's codes are used. For success codes {0, 3010} the result is "0",
    // "3010" with each quoted, and an empty array gives an empty string.
    private String collectDependencySuccessCodes(WindowsTransporterPackageOptions packageOptions) {
        String successCodes = DEFAULT_SUCCESS_CODE;

        List<Dependency> dependencies = packageOptions.getDependencies();
        if (dependencies != null && !dependencies.isEmpty()) {
            int[] successCodeArray = dependencies.get(0).getSuccessOn();
            successCodes =
                    Arrays.stream(successCodeArray)
                            .mapToObj(s -> "\""+s+"\"")
                            .collect(Collectors.joining(", "));
        }

        return successCodes;
    }

    // True when the list is empty or every dependency is optional. It becomes false at the first
    // required dependency.
    private boolean isOptionalDependency(WindowsTransporterPackageOptions packageOptions) {
        boolean optionalDependency = true;

        List<Dependency> dependencies = packageOptions.getDependencies();
        for (Dependency dependency : dependencies) {
            if (!dependency.isOptional()){
                optionalDependency = false;
                break;

            }
        }

        return optionalDependency;
    }

    // Applies the same escaping java.util.prefs uses for Windows registry names. "A/b\c" becomes
    // "/A\b//c", and characters outside 32 to 127 throw FeatureNotSupportedException.
    private static String toJavaPrefsName(final String javaName) {
        StringBuilder windowsName = new StringBuilder();

        for (int i = 0; i < javaName.length(); ++i) {
            char ch = javaName.charAt(i);

            if ((ch < CODE_SPACE) || (ch > CODE_DELETE)) {
                throw new FeatureNotSupportedException("unable to convert to Windows name");
            }
            else if (ch == '\\') {
                windowsName.append("//");
            }
            else if (ch == '/') {
                windowsName.append('\\');
            }
            else if (ch >= 'A' && ch <= 'Z') {
                windowsName.append('/').append(ch);
            }
            else {
                windowsName.append(ch);
            }
        }

        return (windowsName.toString());
    }

    // Appends the variant folder, so "C:\Apps\X" becomes "C:\Apps\X\vmagent" for agents and
    // "C:\Apps\X\transporter" otherwise.
    private static String getTransporterFolder(final TransporterHost th, String installLocation) {
        return installLocation + "\\"+(th.isVmAgent()?"vmagent":"transporter");
    }

    private WindowsTransporterPackageOptions createPackageOptions(TransporterHost th, ProductVersion productVersion) throws PackageStorageException {
        GetPackageRequest packageRequest;

        // Agents use the 32-bit AGENT package. Transporters use the 64-bit TRANSPORTER package,
        // downloaded only when OsUtils reports NetGear or Synology.
        if(th.isVmAgent())
            packageRequest = new GetPackageRequest()
                    .setPackageType(PackageStorageConstants.PACKAGE_TYPE.AGENT)
                    .setPackageOs(PackageStorageConstants.PACKAGE_OS.WINDOWS)
                    .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86)
                    .setPackageForm(PackageStorageConstants.PACKAGE_FORM.ARCHIVE_7Z)
            ;
        else
            packageRequest = new GetPackageRequest()
                        .setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER)
                        .setPackageOs(PackageStorageConstants.PACKAGE_OS.WINDOWS)
                        .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                        .setPackageForm(PackageStorageConstants.PACKAGE_FORM.ARCHIVE_7Z)
                        .setDownload(OsUtils.isNetGear() || OsUtils.isSynology());

        GetPackageResponse packageResponse = packageStorageService.getPackage(packageRequest);

        // Copies each stored dependency into a new Dependency with the same file, success codes
        // and optional flag.
        List<Dependency> dependencies = packageResponse.getDependencies().stream()
                .map(it -> new Dependency(it.getFile(), it.getSuccessOn(), it.isOptional()))
                .collect(Collectors.toList())
        ;

        // Defaults to false when the setting is absent.
        boolean skipVcRedist = settingsService.getBooleanValue("system.transporter.agent.injection.skip.vc.redist", false);

        WindowsTransporterPackageOptions options = new WindowsTransporterPackageOptions();

        // The two branches differ only in the control port, 9445 for agents and 9446 for
        // transporters, and in the install type UUID. Both use the data port range 9448 to 10000.
        if(th.isVmAgent()) {

            options = new WindowsTransporterPackageOptions();
            options.setPackageFile(packageResponse.getPackageFile())
                    .setDependencies(dependencies)
                    .setPort(9445)
                    .setProductName(productVersion.getProductName())
                    .setCompanyFull(productVersion.getCompanyFull());

            options.setDataPortRangeStart(9448)
                    .setDataPortRangeEnd(10000)
                    .setCompany(productVersion.getCompany())
                    .setWebsiteUrl(productVersion.getWebsiteUrl())
                    .setSupportEmail(productVersion.getSupportEmail())
                    .setProductUuid(productVersion.getProductUuid())
                    .setProductInstallTypeUuid("2C90508235DDBB670135DDBB739E0001")
                    .setVersion(productVersion.getVersion())
                    .setSkipVcRedist(skipVcRedist);
            ;

        } else {
            options = new WindowsTransporterPackageOptions();
            options.setPackageFile(packageResponse.getPackageFile())
                    .setDependencies(dependencies)
                    .setPort(9446)
                    .setProductName(productVersion.getProductName())
                    .setCompanyFull(productVersion.getCompanyFull());

            options.setDataPortRangeStart(9448)
                    .setDataPortRangeEnd(10000)
                    .setCompany(productVersion.getCompany())
                    .setWebsiteUrl(productVersion.getWebsiteUrl())
                    .setSupportEmail(productVersion.getSupportEmail())
                    .setProductUuid(productVersion.getProductUuid())
                    .setProductInstallTypeUuid("2C90508235F2BB710135F2BCA6EA0001")
                    .setVersion(productVersion.getVersion())
                    .setSkipVcRedist(skipVcRedist);
            ;
        }

        return options;
    }

    // Returns null, so this deployment provides no virtual machine for the host.
    @Override
    protected VirtualMachine getTransporterVm(TransporterHost th) {
        return null;
    }

    // Returns null, because this deployment reaches the host through the transporter channel
    // rather than SSH.
    @Override
    protected SshConnectionInfo getSshConnectionInfo(TransporterHost th) {
        return null;
    }
}
