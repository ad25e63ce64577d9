/*
 * Upgrades a transporter or VM agent on a Linux host by running shell commands and uploading files
 * through transporterDiscoveryService. upgrade sets host progress and calls
 * deployTransporterByTransporter, which asks the host for its working directory to choose a target
 * folder, fetches the Linux x86_64 installer and its dependencies from package storage, and passes
 * them to deploy. deploy routes the three transporter targets to deployLinuxInstaller. That method
 * clears old uploads, uploads the installer, the dependencies and an update script, runs the
 * script, judges the outcome and cleans up in a finally block. Agent hosts use their own package
 * type, script and cleanup, and report their result through an exit code file. Failures at each
 * level are wrapped in GenericTransporterDeploymentServiceException, so one error can arrive
 * nested several times.
 */
package com.company.product.services.transporter.core.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.PackageDeploymentServiceException;
import com.company.product.services.deploy.core.call.DeployPackageRequest;
import com.company.product.services.deploy.core.call.DeployPackageResponse;
import com.company.product.services.deploy.core.model.Dependency;
import com.company.product.services.deploy.core.model.PackageOptions;
import com.company.product.services.deploy.core.model.TransporterPackageOptions;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.LangRemoteDeploy;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterRequest;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.core.integration.deploy.AbstractTransporterDeploymentService;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.TransporterDiscoveryServiceException;
import com.company.product.services.transporter.discovery.call.ExecuteCommandResponse;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.OsUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GenericLinuxTransporterDeploymentService extends AbstractTransporterDeploymentService {

    /**
     * Used only to set the host's progress at the start and end of upgrade.
     */
    @Autowired
    private TransporterHostService transporterHostService;

    /**
     * Carries every remote command and file upload in this class.
     */
    @Autowired
    TransporterDiscoveryService transporterDiscoveryService;

    @Autowired
    protected TransporterService transporterService;

    /**
     * Classpath folder holding the update scripts that deployLinuxInstaller reads through
     * StreamUtils.getResourceAsStream.
     */
    private static final String AUTO_UPDATE_FOLDER = "scripting/autoupdate/";

    private static final String TRANSPORTER_UPDATE_SCRIPT = "transporter.sh";

    private static final String TRANSPORTER_UPDATE_SCRIPT_PATH = AUTO_UPDATE_FOLDER + TRANSPORTER_UPDATE_SCRIPT;

    /**
     * Group 1 captures everything up to the slash before the last path segment, ignoring trailing
     * slashes: "/opt/vendor/transporter/" gives "/opt/vendor/".
     */
    private static final Pattern TARGET_PATH_PATTERN = Pattern.compile("(.*\\/)[^/]+\\/*$");

    private static final String AGENT_UPDATE_SCRIPT = "agentupdater.sh";

    private static final String AGENT_UPDATE_SCRIPT_PATH = AUTO_UPDATE_FOLDER + AGENT_UPDATE_SCRIPT;

    /**
     * Removes the agent update service files for systemd, upstart and init.d, plus the agent exit
     * code file; each rm runs only if the [ -f ] test finds that file.
     */
    private static final String AGENT_UPDATE_CLEAN_UP = "[ -f /etc/systemd/system/agent-updsvc.service ] && rm -rf /etc/systemd/system/agent-updsvc.service; [ -f /etc/init/agent-updsvc.conf ] && rm -rf /etc/init/agent-updsvc.conf; [ -f /etc/init.d/agent-updsvc ] && rm -rf /etc/init.d/agent-updsvc; [ -f /tmp/nkv-install-exitcode ] && rm -rf /tmp/nkv-install-exitcode";

    /**
     * getAgentExitCode reads this file and parses its contents as the agent installer's exit code.
     */
    private static final String NKV_INSTALL_EXIT_CODE_PATH = "/tmp/nkv-install-exitcode";

    /**
     * Any Throwable is logged, sent to alerter.error and rethrown wrapped, so callers see only
     * GenericTransporterDeploymentServiceException.
     */
    public UpgradeTransporterResponse upgrade(UpgradeTransporterRequest request) throws GenericTransporterDeploymentServiceException {
        final TransporterHost th = request.getTransporterHost();
        try {
            alerter.l7info(Options.prefixedBy(th), "services.transporter.upgrade.start", th.getName());

            transporterHostService.setProgress(th, 10);

            // The listener passed on is narrowed with withSpan(15, 95), between the progress of 10
            // set before and 100 set after.
            final DeployTransporterResponse response = deployTransporterByTransporter(th, request.getProgressListener().withSpan(15, 95));

            transporterHostService.setProgress(th, 100);
            return new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SUCCEEDED, response.getKey());
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(th), "services.transporter.upgrade.failed", Utils.getDescription(t));
            alerter.error(t);
            throw new GenericTransporterDeploymentServiceException(t);
        }
    }

    /**
     * No VM handle is provided, since every remote step here goes through
     * transporterDiscoveryService.
     */
    @Override
    protected VirtualMachine getTransporterVm(TransporterHost th) {
        return null;
    }

    /**
     * No SSH details are provided; uploads and commands go through transporterDiscoveryService
     * instead.
     */
    @Override
    protected SshConnectionInfo getSshConnectionInfo(TransporterHost th) {
        return null;
    }

    /**
     * Builds the package options and deploy request for one host, then maps the deploy result to
     * DEPLOYED or ALREADY_EXIST; every error, including its own, is wrapped.
     */
    private DeployTransporterResponse deployTransporterByTransporter(TransporterHost th, final ProgressListener pl) throws GenericTransporterDeploymentServiceException {
        try {

            // The same password-type credential with null username and password is built in each
            // method here that talks to the host.
            final Credential credential = new Credential()
                .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                .setUsername(null)
                .setPassword(null);
            final String targetFolder;
            try (final OutputStream result = new ByteArrayOutputStream()) {
                // Runs "pwd" through a shell with "-c", capturing stdout into result; 24 * 60 * 60
                // (86400) is passed as the limit to every remote command in this class.
                final ExecuteCommandResponse response = transporterDiscoveryService.executeCommandLinux(
                    th, credential, new String[] { "-c", "pwd" }, result, 24 * 60 * 60, null
                );
                if (response.isFailed()) {
                    throw new PackageDeploymentServiceException(
                        Lang.get("services.transporter.upgrade.remote.failed", response.getExitCode()), response.getExitCode()
                    );
                }
                // Empty pwd output falls back to "/opt/vendor/agent" or "/opt/vendor/transporter";
                // otherwise the trimmed output is used, e.g. "/home/x\n" becomes "/home/x".
                targetFolder = result.toString().isEmpty() ? "/opt/vendor/" + (th.isVmAgent() ? "agent" : "transporter") : result.toString().trim();
            }

            // Package type follows the host kind; the download flag comes from OsUtils checks,
            // with one extra check for agent hosts.
            final GetPackageRequest packageRequest = new GetPackageRequest()
                .setPackageType(th.isVmAgent() ? PackageStorageConstants.PACKAGE_TYPE.AGENT : PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER )
                .setPackageOs( PackageStorageConstants.PACKAGE_OS.LINUX )
                .setPackageArchitecture( PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64 )
                .setPackageForm( PackageStorageConstants.PACKAGE_FORM.INSTALLER )
                .setDownload( th.isVmAgent() ? OsUtils.isNetGear() || OsUtils.isSynology() : OsUtils.isSynology());

            final GetPackageResponse packageResponse = packageStorageService.getPackage(packageRequest);
            // Each dependency is rebuilt with the same file and success value and true as the
            // third argument.
            final List<Dependency> dependencies = packageResponse.getDependencies().stream()
                .map( it -> new Dependency(it.getFile(), it.getSuccessOn(), true))
                .collect(Collectors.toList());

            final ProductVersion productVersion = VersionService.getProductVersion();

            final TransporterPackageOptions options = new TransporterPackageOptions()
                .setPackageFile(packageResponse.getPackageFile())
                .setDependencies(dependencies)
                .setCompanyFull(productVersion.getCompanyFull())
                .setProductName(productVersion.getProductName());

            // Stop check before any file reaches the host.
            pl.assertNotStopped();

            // Temp folder is a sibling of the target: "/opt/vendor/transporter" yields
            // "/opt/vendor/" + "tmp" = "/opt/vendor/tmp", which deploy then ends with a slash.
            final String tempFolder = getParentPath(targetFolder) + "tmp";

            // force is false and update is true; the listener is narrowed again to withSpan(10,
            // 90) inside the span set by upgrade.
            final DeployPackageRequest deployRequest = new DeployPackageRequest()
                .setTarget(PackageDeploymentService.TARGET.TRANSPORTER)
                .setTargetFolder(targetFolder)
                .setTempFolder(tempFolder)
                .setProgressListener(pl.withSpan(10, 90))
                .setForce(false)
                .setUpdate(true)
                .setOptions(options);

            final DeployPackageResponse deployResponse = deploy(deployRequest, th);
            // FAILURE is turned into an exception carrying the remote exit code; DEPLOYED waits
            // 10000 before the result is mapped.
            if (deployResponse.getResult() == DeployPackageResponse.RESULT.FAILURE) {
                final int exitCode = deployResponse.getExitCode();
                throw new PackageDeploymentServiceException(
                    Lang.get(
                        "services.transporter.upgrade.remote.failed",
                        exitCode
                    ),
                    exitCode
                );
            } else if (deployResponse.getResult() == DeployPackageResponse.RESULT.DEPLOYED) {
                Utils.sleepPeacefully(10000);
            }

            final DeployTransporterResponse.RESULT result;
            // FAILURE has already thrown above, so only DEPLOYED and ALREADY_EXIST map; any other
            // result becomes FeatureNotSupportedException, wrapped by the catch below.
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
        } catch (Throwable t) {
            throw new GenericTransporterDeploymentServiceException(t);
        }
    }

    /**
     * The temp folder gets a trailing slash because deployLinuxInstaller and cleanUploadFiles
     * append file names straight onto it; the target folder is passed as given.
     */
    public DeployPackageResponse deploy(DeployPackageRequest request, TransporterHost th) throws GenericTransporterDeploymentServiceException {
        try {
            final String targetFolder = request.getTargetFolder();
            final String tempFolder = addTrailingSlash(request.getTempFolder());
            final DeployPackageResponse response;
            switch (request.getTarget()) {
                case TRANSPORTER:
                case AWS_TRANSPORTER:
                case PHYSICAL_TRANSPORTER:
                    response = deployLinuxInstaller(targetFolder, tempFolder, request.getOptions(), th, request.getProgressListener());
                    break;
                // This exception is caught by the catch below and wrapped once more.
                default:
                    throw new GenericTransporterDeploymentServiceException("target type is not supported: " + request.getTarget());
            }
            return response;
        } catch (Throwable t) {
            throw new GenericTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Returns FAILURE or DEPLOYED with the remote exit code; the finally block always attempts
     * cleanup and then reports 100, even after an early return.
     */
    private DeployPackageResponse deployLinuxInstaller(String targetFolder, String tempFolder, PackageOptions options, TransporterHost th, final ProgressListener pl) throws GenericTransporterDeploymentServiceException {
        // The cast sits outside the try, so options of another type raise ClassCastException
        // unwrapped, and the finally block does not run.
        final TransporterPackageOptions packageOptions = (TransporterPackageOptions)options;
        try {
            final File packageFile = packageOptions.getPackageFile();
            final String fileName = packageFile.getName();
            final Credential credential = new Credential()
                .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                .setUsername(null)
                .setPassword(null);

            // Clears leftovers of the same file names from the temp folder before uploading.
            cleanUploadFiles(tempFolder, packageOptions, th);

            DateTime now = DatetimeUtils.getCurrentDatetime();

            long packageSize = packageFile.length();

            alerter.info(LangRemoteDeploy.get(
                "service.package.ssh.uploading.installer",
                fileName,
                RenderingUtils.prettyBytes(packageSize)
            ));

            // Transfer rate is size divided by elapsed seconds, with 0 seconds treated as 1 to
            // avoid dividing by zero: 50 MB in 0 s is reported as 50 MB per second.
            try (InputStream inputStream = Files.newInputStream(packageFile.toPath())) {
                transporterDiscoveryService.uploadFile(th, credential, inputStream, fileName, null);

                int secondsSpent = Seconds.secondsBetween(now, DatetimeUtils.getCurrentDatetime()).getSeconds();

                alerter.info(LangRemoteDeploy.get(
                    "service.package.ssh.uploading.installer.done",
                    fileName,
                    secondsSpent,
                    RenderingUtils.prettyBytes(packageSize / (secondsSpent == 0 ? 1 : secondsSpent))
                ));
            }

            // now is reset for each dependency, so each logged rate covers that file alone.
            for (final Dependency dependency: packageOptions.getDependencies()) {
                now = DatetimeUtils.getCurrentDatetime();

                try (InputStream inputStream = Files.newInputStream(dependency.getFile().toPath())) {
                    transporterDiscoveryService.uploadFile(th, credential, inputStream, dependency.getFile().getName(), null);

                    int secondsSpent = Seconds.secondsBetween(now, DatetimeUtils.getCurrentDatetime()).getSeconds();

                    alerter.info(LangRemoteDeploy.get(
                        "service.package.ssh.uploading.dependency.done",
                        dependency.getFile().getName(),
                        secondsSpent,
                        RenderingUtils.prettyBytes(dependency.getFile().length() / (secondsSpent == 0 ? 1 : secondsSpent))
                    ));
                }
            }

            // The agent or transporter script is read from the classpath and uploaded under its
            // bare name, which the mv in the command below expects.
            try (InputStream inputStream = StreamUtils.getResourceAsStream(th.isVmAgent() ? AGENT_UPDATE_SCRIPT_PATH : TRANSPORTER_UPDATE_SCRIPT_PATH)) {
                transporterDiscoveryService.uploadFile(th, credential, inputStream, th.isVmAgent() ? AGENT_UPDATE_SCRIPT : TRANSPORTER_UPDATE_SCRIPT, null);
            }

            // Fails here if the listener was stopped; otherwise reports 80 before the script runs.
            pl.assertNotStopped().report(80);

            ExecuteCommandResponse response;

            final String updateScript = th.isVmAgent() ? AGENT_UPDATE_SCRIPT : TRANSPORTER_UPDATE_SCRIPT;
            final String updateScriptPath = tempFolder + updateScript;
            // For temp "/opt/vendor/tmp/" and an agent host this builds "[ ! -d /opt/vendor/tmp/ ]
            // && mkdir -p /opt/vendor/tmp/; mv agentupdater.sh /opt/vendor/tmp/ && chmod 777
            // /opt/vendor/tmp/agentupdater.sh && cd .. && /opt/vendor/tmp/agentupdater.sh"; the
            // ";" lets mv run whether or not the folder already existed.
            final String args = String.format("[ ! -d %s ] && mkdir -p %s; mv %s %s && chmod 777 %s && cd .. && %s" , tempFolder,
                tempFolder, updateScript, tempFolder, updateScriptPath, updateScriptPath);

            try (final OutputStream scriptOutput = new ByteArrayOutputStream()) {
                response = transporterDiscoveryService.executeCommandLinux(th, credential, new String[]{ "-c", args }, scriptOutput, 24 * 60 * 60, null);
                // Script output is logged whatever the result.
                alerter.info(scriptOutput.toString());
                // Success and the two named exit codes take the else branch; any other failure
                // starts polling for the outcome.
                if (response.isFailed() &&
                    response.getExitCode() != (PackageDeploymentServiceException.MOUNT_FOLDER_NOT_EMPTY_EXIT_CODE) &&
                    response.getExitCode() != (PackageDeploymentServiceException.NOT_ENOUGH_SPACE_EXIT_CODE)) {

                    // waitTime is 150000 / 15 = 10000, so the loop runs at most 15 rounds before
                    // giving up.
                    int waitPeriod = 150000;
                    int waited = 0 ;
                    int waitTime = waitPeriod / 15;

                    while (!(waited >= waitPeriod)) {
                        Utils.sleepPeacefully(waitTime);
                        waited = waited + waitTime;
                        // For agents, a readable exit code file ends polling, with 0 meaning
                        // SUCCESS; read failures are ignored and the next round tries again, while
                        // a non-numeric value throws NumberFormatException out to the outer catch.
                        if(th.isVmAgent()) {
                            try {
                                final int exitCode = getAgentExitCode(th, credential);
                                response = new ExecuteCommandResponse(exitCode == 0 ? ExecuteCommandResponse.RESULT.SUCCESS : ExecuteCommandResponse.RESULT.FAILED, exitCode);
                                break;
                            } catch (GenericTransporterDeploymentServiceException e) { }
                        } else {
                            // For transporters, a readable version file under the target folder
                            // ends polling; otherwise response holds the latest failed check.
                            response = transporterDiscoveryService.executeCommandLinux(
                                th, credential, new String[]{"-c", "cat " + targetFolder + "/version"}, null, 24 * 60 * 60, null
                            );
                            if(response.isSuccess()) {
                                break;
                            }
                        }
                    }
                    // Still failing after all rounds: an error is logged and the final return
                    // reports FAILURE.
                    if(response.isFailed()) {
                        alerter.error(LangRemoteDeploy.get(
                            "service.package.ssh.running.installer.failed",
                            fileName,
                            response.isSuccess(),
                            response.getExitCode()
                        ));
                    }
                } else {
                    // Agents return here with the outcome read from the exit code file; the
                    // finally block still cleans up, and a failed read reaches the outer catch.
                    pl.report(95);
                    if(th.isVmAgent()) {
                        int exitCode = getAgentExitCode(th, credential);
                        return new DeployPackageResponse(exitCode != 0 ? DeployPackageResponse.RESULT.FAILURE : DeployPackageResponse.RESULT.DEPLOYED, exitCode, null, null);
                    }
                }
            }

            pl.report(95);

            // Transporters reaching here through the else branch with one of the two named codes
            // still report FAILURE with that code.
            return new DeployPackageResponse(response.isFailed() ? DeployPackageResponse.RESULT.FAILURE : DeployPackageResponse.RESULT.DEPLOYED, response.getExitCode(), null, null);
        } catch (Throwable t) {
            throw new GenericTransporterDeploymentServiceException(t);
        } finally {
            try {
                // Only TransporterDiscoveryServiceException from cleanup is printed and swallowed,
                // so the real result or error is kept.
                cleanUploadFiles(tempFolder, packageOptions, th);
            } catch (TransporterDiscoveryServiceException e) {
                e.printStackTrace();
            }

            pl.report(100);
        }
    }

    /**
     * Reads the exit code file: e.g. output "0\n" is trimmed and parsed to 0; a failed read or an
     * IO error becomes GenericTransporterDeploymentServiceException.
     */
    private int getAgentExitCode(TransporterHost th, Credential credential) throws GenericTransporterDeploymentServiceException {
        try (OutputStream outputStream = new ByteArrayOutputStream()) {
            ExecuteCommandResponse response = transporterDiscoveryService.executeCommandLinux(
                th, credential, new String[]{"-c", "cat " + NKV_INSTALL_EXIT_CODE_PATH}, outputStream, 24 * 60 * 60, null
            );

            if (!response.isSuccess()) {
                throw new GenericTransporterDeploymentServiceException("Command execution failed with exit code: " + response.getExitCode());
            }

            return Integer.parseInt(outputStream.toString().trim());
        } catch (IOException | TransporterDiscoveryServiceException e) {
            throw new GenericTransporterDeploymentServiceException("Failed to get exit code from " + th.getName(), e);
        }
    }

    /**
     * Each rm -f succeeds even if the file is missing, and the command results are not checked.
     */
    private void cleanUploadFiles(final String tempFolder, final TransporterPackageOptions packageOptions, TransporterHost th) throws TransporterDiscoveryServiceException {
        final Credential credential = new Credential()
            .setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
            .setUsername(null)
            .setPassword(null);

        // "&" in file names is escaped with a backslash so the shell does not split the command.
        transporterDiscoveryService.executeCommandLinux(
            th, credential, new String[] { "-c", "rm -f " + tempFolder + packageOptions.getPackageFile().getName().replace( "&", "\\&" ) }, null, 24 * 60 * 60, null
        );

        for (final Dependency dependency: packageOptions.getDependencies()) {
            transporterDiscoveryService.executeCommandLinux(
                th, credential, new String[] { "-c", "rm -f " + tempFolder + dependency.getFile().getName().replace( "&", "\\&" ) }, null, 24 * 60 * 60, null
            );
        }

        // Agents also get AGENT_UPDATE_CLEAN_UP, removing the update service files and the exit
        // code file after each run.
        if(th.isVmAgent()) {
            transporterDiscoveryService.executeCommandLinux(
                th, credential, new String[] { "-c", "rm -f " + tempFolder + AGENT_UPDATE_SCRIPT }, null, 24 * 60 * 60, null
            );
            transporterDiscoveryService.executeCommandLinux(
                th, credential, new String[] { "-c", AGENT_UPDATE_CLEAN_UP }, null, 24 * 60 * 60, null
            );
        } else {
            transporterDiscoveryService.executeCommandLinux(
                th, credential, new String[] { "-c", "rm -f " + tempFolder + TRANSPORTER_UPDATE_SCRIPT }, null, 24 * 60 * 60, null
            );
        }
    }

    /**
     * "/opt/vendor/tmp" becomes "/opt/vendor/tmp/"; a path already ending in "/" is returned
     * unchanged.
     */
    private String addTrailingSlash(String path) {
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * Falls back to "/opt/vendor/" when the pattern finds no match, e.g. for "transporter" or "/",
     * which have no segment after a slash.
     */
    private String getParentPath(String path) {
        String parentPath = "/opt/vendor/";
        final Matcher matcher = TARGET_PATH_PATTERN.matcher(path);

        if (matcher.find()) {
            parentPath = matcher.group(1);
        }

        return parentPath;
    }
}
