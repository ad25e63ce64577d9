/*
 * Prepares a Windows guest for file indexing and cleans up after it, either through the request's
 * ScriptExecution channel into the guest or, when a TransporterHost is given, through
 * TransporterDiscoveryService commands on that host. prepare resolves the guest temp path, creates
 * an indexing folder there, uploads a batch and PowerShell pair, runs the batch and parses the log
 * it writes into one disk volume DTO per matching line. It then attaches a list of system folders
 * to skip, built from fixed names plus environment variable paths. cleanup kills a process whose
 * id is read from a cleanup log, uploads and runs the cleanup scripts, and deletes the indexing
 * folder. Both flows depend on resolving the temp path first, and they report most failures
 * through the alerter rather than throwing.
 */
package com.company.product.services.indexing.core.collect;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceException;
import com.company.product.services.deploy.ssh.exception.AuthenticationMethodFailed;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.indexing.core.call.CleanupRequest;
import com.company.product.services.indexing.core.call.PrepareRequest;
import com.company.product.services.indexing.core.call.PrepareResponse;
import com.company.product.services.indexing.core.dto.FileIndexingDiskVolumeInfoDto;
import com.company.product.services.job.run.processing.action.jobObject.scriptExecution.ServiceConfigurationException;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.TransporterDiscoveryServiceException;
import com.company.product.services.transporter.discovery.call.ExecuteCommandResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class WindowsFileIndexingCollectService {
    /**
     * Receives both progress messages and errors; most failures in this class are logged here
     * instead of being propagated.
     */
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;
    /**
     * Used only when a TransporterHost is present: uploads, downloads, commands and folder
     * operations run on that host instead of through the guest script channel.
     */
    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    private static final String RESOURCE_BASE_FOLDER = "scripting/indexing/";
    private static final String TASK_KILL = "taskkill /f /pid ";
    /**
     * Appended to the trimmed temp path; the leading and trailing backslashes let file names be
     * concatenated directly, e.g. "C:\Temp" becomes "C:\Temp\vendor_indexing\" and then
     * "C:\Temp\vendor_indexing\cleanup.log".
     */
    private static final String INDEXING_FOLDER = "\\vendor_indexing\\";
    private static final String LIST_DISK_PS1 = "listlabeldisk.ps1";
    private static final String LIST_DISK_BAT = "listlabeldisk.bat";
    private static final String LIST_DISK_LOG = "listlabeldisk.log";
    private static final String LIST_DISK_PS1_RESOURCE = RESOURCE_BASE_FOLDER + LIST_DISK_PS1;
    private static final String LIST_DISK_BAT_RESOURCE = RESOURCE_BASE_FOLDER + LIST_DISK_BAT;
    private static final String CLEANUP_PS1 = "cleanup.ps1";
    private static final String CLEANUP_BAT = "cleanup.bat";
    private static final String CLEANUP_LOG = "cleanup.log";
    private static final String CLEANUP_PS1_RESOURCE = RESOURCE_BASE_FOLDER + CLEANUP_PS1;
    private static final String CLEANUP_BAT_RESOURCE = RESOURCE_BASE_FOLDER + CLEANUP_BAT;
    /**
     * Seeds the skipped-folder list, so these names are returned even when the environment
     * variable lookup fails.
     */
    private static final List<String> DEFAULT_WINDOWS_SYSTEM_FOLDERS = Arrays.asList("Program Files", "Program Files (x86)", "Windows", "System Volume Information");
    /**
     * The values of these variables, with the drive prefix removed, are added to the skipped
     * folders after the defaults.
     */
    private static final String[] WINDOWS_ENVIRONMENT_VARIABLE_NAMES = {"ProgramFiles", "ProgramFiles(x86)", "ProgramW6432", "windir", "TEMP", "TMP"};
    /**
     * Applied per log line: group 1 is the interface type, group 2 an optional single drive
     * letter, group 3 four colon-separated numbers used as the SCSI id, and group 4 the device id
     * up to a trailing backslash and closing brace.
     */
    private static final String PATTERN_GET_DISK_INFO = "InterfaceType=(.*);.*DriveLetter=(.?);.*=(\\d+?:\\d+?:\\d+?:\\d+);.*DeviceId=(.*)\\\\}";
    private static final String DISK_TYPE_SCSI = "SCSI";
    /**
     * Used with matches(), so the whole trimmed text must be digits, not just contain them.
     */
    private static final Pattern PROCESS_ID_PATTERN = Pattern.compile("\\d+");

    /**
     * Resolved once when the class loads; passed to processException so guest errors name this
     * action.
     */
    private static final String ACTION_NAME = Lang.get("services.file.indexing.collect.title");

    /**
     * Prints the TEMP variable, or the .NET temp path when TEMP is unset; getTempPath reads this
     * printed output.
     */
    private static final String GET_TEMP_PATH_COMMAND = "if ($env:TEMP) { $env:TEMP } else { [System.IO.Path]::GetTempPath() }";

    /**
     * System folders are looked up only when the disk listing succeeded, and the same list
     * instance is set on every returned disk DTO. Exceptions from the try block become a failed
     * response: the listed guest and credential types go through processException, and any other
     * type is logged.
     */
    public PrepareResponse prepare(PrepareRequest request) throws Exception {
        VirtualMachine vm = request.getVm();
        try {
            alerter.l7info(Options.prefixedBy(vm), "services.file.indexing.prepare.run");

            PrepareResponse result = prepareCollectAction(request);

            if (!result.isFailed()) {
                List<String> skippedFolders = getSystemFolders(request);
                for (FileIndexingDiskVolumeInfoDto disk : result.getDiskVolumeInfo()) {
                    disk.setSkippedFolders(skippedFolders);
                }
            }

            return result;
        } catch (RemoteException | ServiceConfigurationException | SmbDeploymentServiceException |
                AuthenticationMethodFailed | InvalidCredentialsException ex) {
            // The script execution from the request is used here even when the work ran through
            // the transporter.
            request.getScriptExecution().processException(vm, ex, ACTION_NAME);
            return PrepareResponse.failed(ex);
        } catch (Exception ex) {
            alerter.error(ex);
            return PrepareResponse.failed(ex);
        }
    }

    /**
     * A present transporter host takes over the whole cleanup; otherwise the guest path kills any
     * leftover process before uploading and running the cleanup scripts, and deletes the folder
     * last. Any exception in the try is logged and cleanup stops at that step.
     */
    public void cleanup(CleanupRequest request) {
        VirtualMachine vm = request.getVm();
        alerter.l7info(Options.prefixedBy(vm), "services.file.indexing.run.cleanup.vm");

        Credential credential = (Credential) request.getCredential();
        StopListener stopListener = request.getStopListener();
        TransporterHost transporterHost = request.getTransporterHost();

        try {
            if (transporterHost != null) {
                alerter.l7info(Options.prefixedBy(vm), "services.file.indexing.cleanup.via.transporter", transporterHost.getName());
                cleanupViaTransporter(transporterHost, credential, vm, stopListener);
                return;
            }

            ScriptExecution scriptExecution = request.getScriptExecution();
            String baseFolder = scriptExecution.getTempPathInGuest(vm, credential, stopListener);
            // Trimming removes trailing whitespace or a line break from the reported path before
            // the indexing folder is appended.
            String targetWinBaseFolder = baseFolder.trim().concat(INDEXING_FOLDER);

            // the cleanup log holds the id of a still running indexing process, if any
            String processId = null;
            // Any Throwable while reading the log is swallowed, so a missing or unreadable log
            // just means no process is killed.
            try {
                processId = toProcessId(scriptExecution.downloadFile(vm, credential, targetWinBaseFolder + CLEANUP_LOG));
            } catch (Throwable ignore) {
            }

            // A kill happens only for a digit-only id, e.g. a log holding "1234\r\n" gives
            // "taskkill /f /pid 1234".
            if (!Strings.isEmpty(processId)) {
                String programPath = TASK_KILL + processId;
                Integer exitCode = scriptExecution.startProgramInGuest(vm, credential, programPath, "", stopListener);
                alerter.l7info(Options.prefixedBy(vm), "services.file.indexing.kill.process.action", exitCode, processId);
            }

            // Each upload failure is rethrown with a localized message that the outer catch logs,
            // so the batch never runs without both scripts in place.
            try (InputStream stream = StreamUtils.getResourceAsStream(CLEANUP_BAT_RESOURCE)) {
                scriptExecution.uploadFile(vm, credential, stream, targetWinBaseFolder + CLEANUP_BAT);
            } catch (Exception e) {
                throw new Exception(Lang.get("services.file.indexing.cleanup.error.upload.cleanup.bat"), e);
            }
            try (InputStream stream = StreamUtils.getResourceAsStream(CLEANUP_PS1_RESOURCE)) {
                scriptExecution.uploadFile(vm, credential, stream, targetWinBaseFolder + CLEANUP_PS1);
            } catch (Exception e) {
                throw new Exception(Lang.get("services.file.indexing.cleanup.error.upload.cleanup.ps1"), e);
            }

            // The exit code is only logged; folder deletion follows whatever the script returned.
            Integer exitCode = scriptExecution.startProgramInGuest(vm, credential, targetWinBaseFolder + CLEANUP_BAT, "", stopListener);
            alerter.l7info(Options.prefixedBy(vm), "services.file.indexing.cleanup.action", exitCode);

            scriptExecution.deleteFolder(vm, credential, targetWinBaseFolder);
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * On failure of either lookup the variables stay an empty array, so only the default folder
     * names are returned.
     */
    private List<String> getSystemFolders(PrepareRequest request) {
        ScriptExecution scriptExecution = request.getScriptExecution();
        TransporterHost transporterHost = request.getTransporterHost();
        Identifiable credential = request.getCredential();

        String[] variables = new String[0];
        try {
            String[] names = WINDOWS_ENVIRONMENT_VARIABLE_NAMES;
            variables = transporterHost != null
                ? transporterDiscoveryService.getEnvironmentalVariables(
                    transporterHost, (Credential) credential, names, Integer.valueOf(86400), null)
                : scriptExecution.readEnvironmentVariableInGuest(request.getVm(), credential, names, null
            );
        } catch (Exception ex) {
            alerter.error(ex);
        }

        return removeDiskLetterFromThePaths(variables);
    }

    // strips the drive prefix such as "C:\" from each path
    private List<String> removeDiskLetterFromThePaths(final String[] variables) {
        // The result starts from the defaults and skips names already present, e.g. "C:\Program
        // Files" reduces to "Program Files" and is not added again, while "C:\Windows\Temp" adds
        // "Windows\Temp". Values shorter than three characters are dropped.
        int systemFolderNameIndex = 3;
        List<String> result = new ArrayList<>(DEFAULT_WINDOWS_SYSTEM_FOLDERS);
        Arrays.stream(variables)
                .filter(variable -> variable.length() >= systemFolderNameIndex)
                .forEach(variable -> {
                    String systemFolderName = variable.substring(systemFolderNameIndex);
                    if (!result.contains(systemFolderName)) {
                        result.add(systemFolderName);
                    }
                });
        return result;
    }

    /**
     * The scripts are uploaded under bare file names and then moved into the indexing folder by a
     * shell command, unlike the guest path, which uploads straight to full paths.
     */
    private void cleanupViaTransporter(
        TransporterHost transporterHost,
        Credential credential,
        VirtualMachine vm,
        StopListener stopListener
    ) {
        try {
            // getTempPath already appends the indexing folder, so this value is the folder that is
            // deleted at the end.
            String targetWinBaseFolder = getTempPath(transporterHost, credential, stopListener);

            String processId = null;
            try {
                String cleanupLogPath = targetWinBaseFolder + CLEANUP_LOG;
                // As on the guest path, any Throwable while reading the log is swallowed and
                // leaves processId null.
                processId = toProcessId(transporterDiscoveryService.downloadText(transporterHost, credential, cleanupLogPath, 86400, stopListener));
            } catch (Throwable ignore) {
            }

            if (!Strings.isEmpty(processId)) {
                String programPath = TASK_KILL + processId;
                // The command output is discarded; only the exit code is logged with the id.
                ExecuteCommandResponse response = transporterDiscoveryService.executeCommand(transporterHost, credential, programPath, new ByteArrayOutputStream(), 86400, stopListener);
                alerter.l7info(Options.prefixedBy(vm), "services.file.indexing.kill.process.action", response.getExitCode(), processId);
            }

            try (InputStream stream = StreamUtils.getResourceAsStream(CLEANUP_BAT_RESOURCE)) {
                transporterDiscoveryService.uploadFile(transporterHost, credential, stream, CLEANUP_BAT, stopListener);
            } catch (Exception e) {
                throw new Exception(Lang.get("services.file.indexing.cleanup.error.upload.cleanup.bat"), e);
            }
            try (InputStream stream = StreamUtils.getResourceAsStream(CLEANUP_PS1_RESOURCE)) {
                transporterDiscoveryService.uploadFile(transporterHost, credential, stream, CLEANUP_PS1, stopListener);
            } catch (Exception e) {
                throw new Exception(Lang.get("services.file.indexing.cleanup.error.upload.cleanup.ps1"), e);
            }

            // moves the uploaded scripts into the indexing folder and runs the batch file from there
            String cleanupBatFile = targetWinBaseFolder + CLEANUP_BAT;
            // The && chain stops at the first failing step, and paths are quoted because the temp
            // path may contain spaces. With "C:\Temp\vendor_indexing\" this gives: move
            // cleanup.bat "C:\Temp\vendor_indexing\" && move cleanup.ps1
            // "C:\Temp\vendor_indexing\" && cd .. && "C:\Temp\vendor_indexing\cleanup.bat".
            String command = String.format(
                "move %s \"%s\" && move %s \"%s\" && cd .. && \"%s\"",
                CLEANUP_BAT, targetWinBaseFolder, CLEANUP_PS1, targetWinBaseFolder, cleanupBatFile
            );

            // The output is captured so it can be logged with the script name. If execution
            // throws, the catch deletes the bare-named copies in case they were never moved.
            try (OutputStream scriptOutput = new ByteArrayOutputStream()) {
                ExecuteCommandResponse response = transporterDiscoveryService.executeCommand(transporterHost, credential, command, scriptOutput, 86400, stopListener);
                Integer exitCode = response.getExitCode();
                alerter.l7info("services.file.indexing.execute.script.file", CLEANUP_BAT, scriptOutput.toString());
                alerter.l7info(Options.prefixedBy(vm), "services.file.indexing.cleanup.action", exitCode);
            } catch (Exception e) {
                // If this delete command throws, the outer catch logs it and the folder deletion
                // below is skipped.
                String delCommand = String.format("del %s && del %s", CLEANUP_BAT, CLEANUP_PS1);
                transporterDiscoveryService.executeCommand(transporterHost, credential, delCommand, new ByteArrayOutputStream(), 86400, stopListener);
            }

            // Runs after either a completed script or the delete fallback.
            transporterDiscoveryService.deleteFolder(transporterHost, credential, targetWinBaseFolder, 86400, stopListener);
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Null input yields null; otherwise the trimmed text is returned only if it is entirely
     * digits, e.g. " 4321\n" gives "4321", while "4321 5" or "" gives null.
     */
    private static String toProcessId(String text) {
        if (text == null) {
            return null;
        }
        String value = text.trim();
        return PROCESS_ID_PATTERN.matcher(value).matches() ? value : null;
    }

    /**
     * Runs the PowerShell temp-path command on the transporter, trims the captured output and
     * appends the indexing folder. Any Throwable, including a failure to close the stream, is
     * wrapped in TransporterDiscoveryServiceException.
     */
    private String getTempPath(TransporterHost transporterHost, Credential credential, StopListener stopListener) throws TransporterDiscoveryServiceException {
        try (final OutputStream scriptOutput = new ByteArrayOutputStream()) {
            transporterDiscoveryService.executePowershellCommand(transporterHost, credential, GET_TEMP_PATH_COMMAND, scriptOutput, 86400, stopListener);

            String targetWinBaseFolder = scriptOutput.toString();
            return (targetWinBaseFolder != null)
                ? targetWinBaseFolder.trim().concat(INDEXING_FOLDER)
                : null;
        } catch (Throwable t) {
            throw new TransporterDiscoveryServiceException(t);
        }
    }

    /**
     * The guest flow runs in this order: temp path, create folder, upload batch then script, run
     * batch, download log, parse. An empty temp path or an empty or missing log gives a failed
     * response; upload failures are thrown and turned into a failed response by prepare.
     */
    private PrepareResponse prepareCollectAction(PrepareRequest request) throws Exception {
        VirtualMachine vm = request.getVm();
        Identifiable credential = request.getCredential();
        StopListener stopListener = request.getStopListener();
        ScriptExecution scriptExecution = request.getScriptExecution();
        List<String> skippedScsiIdList = request.getSkippedScsiIdList();
        TransporterHost transporterHost = request.getTransporterHost();

        if (transporterHost != null) {
            alerter.l7info("services.file.indexing.prepare.via.transporter", transporterHost.getName());
            return prepareCollectActionViaTransporter(transporterHost, (Credential) credential, stopListener, vm, skippedScsiIdList);
        }

        String targetWinBaseFolder = scriptExecution.getTempPathInGuest(vm, credential, stopListener);
        if (Strings.isEmpty(targetWinBaseFolder)) {
            String reason = Lang.get("services.file.indexing.error.get.temp.folder", vm.getName());
            alerter.error(reason);
            return PrepareResponse.failed(reason);
        }
        targetWinBaseFolder = targetWinBaseFolder.trim().concat(INDEXING_FOLDER);

        scriptExecution.createFolder(vm, credential, targetWinBaseFolder);

        try (InputStream stream = StreamUtils.getResourceAsStream(LIST_DISK_BAT_RESOURCE)) {
            scriptExecution.uploadFile(vm, credential, stream, targetWinBaseFolder + LIST_DISK_BAT);
        } catch (Exception e) {
            throw new Exception(Lang.get("services.file.indexing.error.upload.list.disk.bat"), e);
        }
        try (InputStream stream = StreamUtils.getResourceAsStream(LIST_DISK_PS1_RESOURCE)) {
            scriptExecution.uploadFile(vm, credential, stream, targetWinBaseFolder + LIST_DISK_PS1);
        } catch (Exception e) {
            throw new Exception(Lang.get("services.file.indexing.error.upload.list.disk.ps1"), e);
        }

        // The exit code is not checked; success depends only on whether the log has content, and
        // the code is logged with that content.
        Integer exitCode = scriptExecution.startProgramInGuest(vm, credential, targetWinBaseFolder + LIST_DISK_BAT, "", stopListener);

        String listDiskInfo = null;
        try {
            // Any download error is swallowed, so it ends in the same "no drives" failure as an
            // empty log.
            listDiskInfo = scriptExecution.downloadFile(vm, credential, targetWinBaseFolder + LIST_DISK_LOG);
        } catch (Throwable ignore) {
        }

        if (Strings.isEmpty(listDiskInfo)) {
            String reason = Lang.get("services.file.indexing.error.get.drives", vm.getName());
            alerter.error(reason);
            return PrepareResponse.failed(reason);
        }

        alerter.l7info("services.file.indexing.list.label.disk.action", exitCode, listDiskInfo);

        return PrepareResponse.success(buildVolumeInfoPack(listDiskInfo, request.getSkippedScsiIdList()));
    }

    /**
     * Unlike the guest flow, failures from executing the command or downloading the log are not
     * swallowed here; they propagate to prepare and become a failed response there.
     */
    private PrepareResponse prepareCollectActionViaTransporter(
        TransporterHost transporterHost,
        Credential credential,
        StopListener stopListener,
        VirtualMachine vm,
        List<String> skippedScsiIdList
    ) throws Exception {
        String targetWinBaseFolder = getTempPath(transporterHost, credential, stopListener);
        if (Strings.isEmpty(targetWinBaseFolder)) {
            String reason = Lang.get("services.file.indexing.error.get.temp.folder", vm.getName());
            alerter.error(reason);
            return PrepareResponse.failed(reason);
        }

        transporterDiscoveryService.createFolder(transporterHost, credential, targetWinBaseFolder, 86400, stopListener);

        try (InputStream stream = StreamUtils.getResourceAsStream(LIST_DISK_BAT_RESOURCE)) {
            transporterDiscoveryService.uploadFile(transporterHost, credential, stream, LIST_DISK_BAT, stopListener);
        } catch (Exception e) {
            throw new Exception(Lang.get("services.file.indexing.error.upload.list.disk.bat"), e);
        }
        try (InputStream stream = StreamUtils.getResourceAsStream(LIST_DISK_PS1_RESOURCE)) {
            transporterDiscoveryService.uploadFile(transporterHost, credential, stream, LIST_DISK_PS1, stopListener);
        } catch (Exception e) {
            throw new Exception(Lang.get("services.file.indexing.error.upload.list.disk.ps1"), e);
        }

        Integer exitCode;
        String scriptFile = targetWinBaseFolder + LIST_DISK_BAT;
        // The same move-then-run chain as the transporter cleanup, built with the list-disk file
        // names.
        String command = String.format(
            "move %s \"%s\" && move %s \"%s\" && cd .. && \"%s\"",
            LIST_DISK_BAT, targetWinBaseFolder, LIST_DISK_PS1, targetWinBaseFolder, scriptFile
        );

        try (OutputStream scriptOutput = new ByteArrayOutputStream()) {
            ExecuteCommandResponse response = transporterDiscoveryService.executeCommand(transporterHost, credential, command, scriptOutput, 86400, stopListener);
            exitCode = response.getExitCode();
            alerter.l7info("services.file.indexing.execute.script.file", scriptFile, scriptOutput.toString());
        }

        // Read only after the command has finished, so it reflects what the batch wrote into the
        // indexing folder.
        final String listDiskInfo = transporterDiscoveryService.downloadText(transporterHost, credential, targetWinBaseFolder + LIST_DISK_LOG, 86400, stopListener);
        if (Strings.isEmpty(listDiskInfo)) {
            String reason = Lang.get("services.file.indexing.error.get.drives", vm.getName());
            alerter.error(reason);
            return PrepareResponse.failed(reason);
        }

        alerter.l7info("services.file.indexing.list.label.disk.action", exitCode, listDiskInfo);

        return PrepareResponse.success(buildVolumeInfoPack(listDiskInfo, skippedScsiIdList));
    }

    /**
     * Splits the log on CRLF or LF and skips blank lines; lines the pattern does not find are
     * dropped silently. Each kept line gets a new random UUID, so ids differ between calls. The
     * drive label is the letter plus ":\" (e.g. "D" becomes "D:\"), the drive letter field is left
     * null, and the device id becomes the drive UUID.
     */
    private List<FileIndexingDiskVolumeInfoDto> buildVolumeInfoPack(String liskDiskInfoLog, List<String> skippedScsiIdList) {
        String[] disksInfo = liskDiskInfoLog.trim().split("\r\n|\n");
        List<FileIndexingDiskVolumeInfoDto> volumeInfoPack = new ArrayList<>();

        for (String diskInfo : disksInfo) {
            if (Strings.isEmpty(diskInfo)) {
                continue;
            }

            Pattern patternGetDiskInfo = Pattern.compile(PATTERN_GET_DISK_INFO);
            Matcher matcher = patternGetDiskInfo.matcher(diskInfo);

            // find() is used rather than matches(), so the pattern may match inside a longer line
            // with extra text around it.
            if (matcher.find()) {
                String interfaceType = matcher.group(1);
                String driveLabel = matcher.group(2);
                String scsiId = matcher.group(3);
                String deviceId = matcher.group(4);

                // Only disks whose interface type is exactly "SCSI" are checked against the skip
                // list, e.g. a SCSI line with id "0:0:1:0" is dropped when that id is listed.
                // Other types are kept even if their id is listed, and a null list skips nothing.
                if (interfaceType.equals(DISK_TYPE_SCSI) && skippedScsiIdList != null && skippedScsiIdList.contains(scsiId)) {
                    continue;
                }

                FileIndexingDiskVolumeInfoDto infoDto = new FileIndexingDiskVolumeInfoDto()
                    .setUuid(UUID.randomUUID().toString())
                    .setDriveLabel(driveLabel + ":\\")
                    .setDriveLetter(null)
                    .setDriveUuid(deviceId);

                volumeInfoPack.add(infoDto);
            }
        }

        return volumeInfoPack;
    }
}
