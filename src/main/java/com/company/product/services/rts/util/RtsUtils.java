package com.company.product.services.rts.util;

import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDatabase;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.services.agent.AgentService;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.smb.call.request.CheckFolderRequest;
import com.company.product.services.deploy.smb.call.request.CreateFolderRequest;
import com.company.product.services.deploy.smb.call.request.DeleteFolderRequest;
import com.company.product.services.deploy.smb.call.request.DownloadFileRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentService;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceException;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceImpl;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.model.OperationStatus;
import com.company.product.services.rts.rts.core.FilesystemObjectNameResolverImpl;
import com.company.product.services.rts.rts.core.RtsItemRecoveryService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Helpers of the recovery sessions that work through an agent installed on a machine.
 */
public final class RtsUtils {

    private RtsUtils() {
    }

    /**
     * How a plugin reaches the agent on the machine: the machine's address, the agent's port, key and certificate
     * fingerprint (hex), and the proxy transporter the machine is reached through.
     */
    public static TransporterHostInfo createTransporterHostInfo(HostInfo hostInfo) {
        TransporterHostInfo info = new TransporterHostInfo(hostInfo.getHost(), hostInfo.getPort())
                .setName(hostInfo.getHost())
                .setKey(DeployUtils.encodeHex(hostInfo.getKey()))
                .setFingerprint(DeployUtils.encodeHex(hostInfo.getFingerprint()));
        TransporterHostProxyInfoDto proxy = hostInfo.getTransporterHostProxyInfoDto();
        if (proxy != null) {
            info.setTransporterHostProxyInfo(new TransporterHostProxyInfo(proxy.getProxyHost(), proxy.getProxyPort(), proxy.getKey(),
                    proxy.getFingerprint(), proxy.getUuid(), proxy.isActiveDirectConnect(), proxy.getInternalPort()));
        }
        return info;
    }

    /**
     * The user name as a Windows program runs it: a name without a domain ("admin") is a local account (".\admin");
     * names with a domain ("CORP\admin", "admin@corp.local") are kept.
     */
    public static String convertUsername(String username) {
        if (username == null || username.isEmpty() || username.contains("\\") || username.contains("@")) {
            return username;
        }
        return ".\\" + username;
    }

    /**
     * Converts a path of a mounted backup ("/disk/partition/folder/file") between the ids the session
     * uses for its disks and partitions and the names the user sees: to the names when
     * {@code toNames}, else from them. Parts the resolver does not know, and the rest of the path, stay
     * as they are.
     */
    public static String convertPath(String path, FilesystemObjectNameResolver resolver, boolean toNames) {
        if (path == null || resolver == null) {
            return path;
        }
        boolean leadingSeparator = path.startsWith("/");
        String[] parts = (leadingSeparator ? path.substring(1) : path).split("/", -1);
        if (parts.length == 0 || parts[0].isEmpty()) {
            return path;
        }
        String disk = parts[0];
        String convertedDisk = toNames ? resolver.diskToName(disk) : resolver.diskFromName(disk);
        parts[0] = convertedDisk == null ? disk : convertedDisk;
        if (parts.length > 1 && !parts[1].isEmpty()) {
            String partition = parts[1];
            String convertedPartition = toNames ? resolver.partitionToName(partition) : resolver.partitionFromName(disk, partition);
            parts[1] = convertedPartition == null ? partition : convertedPartition;
        }
        return (leadingSeparator ? "/" : "") + String.join("/", parts);
    }

    /**
     * What a session path ("/disk/partition/folder/file") names, by its number of parts.
     */
    public enum ITEM_TYPE {
        UNKNOWN, DISK, PARTITION, FILE
    }

    private static final String PATH_SEPARATOR = "/";
    private static final String WINDOWS_SEPARATOR = "\\";
    private static final long RUNNING_SCRIPT_POLL_MS = 15_000L;
    private static final Gson GSON = new Gson();

    /**
     * One part is a disk, two a partition, more a file or folder; the root or an empty path is
     * UNKNOWN.
     */
    public static ITEM_TYPE getItemType(String path) {
        String[] parts = splitPath(path);
        switch (parts.length) {
            case 0:
                return ITEM_TYPE.UNKNOWN;
            case 1:
                return ITEM_TYPE.DISK;
            case 2:
                return ITEM_TYPE.PARTITION;
            default:
                return ITEM_TYPE.FILE;
        }
    }

    /**
     * The result of the operation that opened the virtual mount session (its disks, partitions and
     * found databases); null while the session is not open.
     */
    public static VirtualMountOpenResult findOpenOperationResult(VirtualMountSessionContext context) {
        if (context == null) {
            return null;
        }
        synchronized (context.getLOCK()) {
            for (Object value : context.getOperations().values()) {
                ItemRecoveryOperation operation = (ItemRecoveryOperation) value;
                Object result = operation.getResult();
                if (result instanceof VirtualMountOpenResult openResult) {
                    return openResult;
                }
            }
        }
        return null;
    }

    /**
     * The path on the machine the backup disks are mounted on of a session path with disk and
     * partition ids ("/diskUuid/partitionUuid/Folder/file" gives e.g. "E:\Folder\file"); null when
     * the partition is not mounted.
     */
    public static String convertPath(AgentSessionContext context, String path) {
        String[] parts = splitPath(path);
        if (parts.length < 2) {
            return null;
        }
        String mountPath = findMountPath(context.getVirtualMountSessionContext(), parts[0], parts[1]);
        if (mountPath == null) {
            return null;
        }
        List<String> rest = new ArrayList<>();
        for (int i = 2; i < parts.length; i++) {
            rest.add(parts[i]);
        }
        return joinMountPath(mountPath, rest);
    }

    /**
     * The mount path of the partition a session path ("/diskUuid/partitionUuid") names; null when
     * it is not mounted.
     */
    public static String convertPartition(AgentSessionContext context, String path) {
        String[] parts = splitPath(path);
        return parts.length < 2 ? null : findMountPath(context.getVirtualMountSessionContext(), parts[0], parts[1]);
    }

    /**
     * The mount paths of the mounted partitions of the disk a session path ("/diskUuid") names.
     */
    public static List<String> convertDisk(AgentSessionContext context, String path) {
        List<String> result = new ArrayList<>();
        String[] parts = splitPath(path);
        VirtualMountOpenResult openResult = findOpenOperationResult(context.getVirtualMountSessionContext());
        if (parts.length == 0 || openResult == null || openResult.getDisks() == null) {
            return result;
        }
        for (VirtualMountDisk disk : openResult.getDisks()) {
            if (disk != null && parts[0].equals(disk.getUuid()) && disk.getPartitions() != null) {
                for (VirtualMountPartition partition : disk.getPartitions()) {
                    if (partition != null && partition.getMountPath() != null && !partition.getMountPath().isEmpty()) {
                        result.add(partition.getMountPath());
                    }
                }
            }
        }
        return result;
    }

    /**
     * A Windows file system path of the listing ("/C:/Users/") as the agent takes it ("C:\Users\");
     * the root stays "/".
     */
    public static String convertFileSystemPath(String path) {
        String converted = path;
        while (converted.startsWith(PATH_SEPARATOR)) {
            converted = converted.substring(1);
        }
        converted = converted.replace(PATH_SEPARATOR, WINDOWS_SEPARATOR);
        return converted.isEmpty() ? PATH_SEPARATOR : converted;
    }

    /**
     * Disks of the backup (their ids) to the disks they were attached as on the mount machine
     * (target names); disks not attached are left out.
     */
    public static Map<String, String> getDiskMapping(VirtualMountSessionContext context) {
        Map<String, String> mapping = new LinkedHashMap<>();
        VirtualMountOpenResult openResult = findOpenOperationResult(context);
        if (openResult != null && openResult.getDisks() != null) {
            for (VirtualMountDisk disk : openResult.getDisks()) {
                if (disk != null && disk.getUuid() != null && disk.getTargetName() != null && !disk.getTargetName().isEmpty()) {
                    mapping.put(disk.getUuid(), disk.getTargetName());
                }
            }
        }
        return mapping;
    }

    /**
     * Mounted partitions of the backup (their ids) to their mount paths.
     */
    public static Map<String, String> getMountedPartitionsMapping(VirtualMountSessionContext context) {
        Map<String, String> mapping = new LinkedHashMap<>();
        VirtualMountOpenResult openResult = findOpenOperationResult(context);
        if (openResult != null && openResult.getDisks() != null) {
            for (VirtualMountDisk disk : openResult.getDisks()) {
                if (disk == null || disk.getPartitions() == null) {
                    continue;
                }
                for (VirtualMountPartition partition : disk.getPartitions()) {
                    if (partition != null && partition.getUuid() != null && partition.getMountPath() != null
                            && !partition.getMountPath().isEmpty()) {
                        mapping.put(partition.getUuid(), partition.getMountPath());
                    }
                }
            }
        }
        return mapping;
    }

    /**
     * The mount paths of all mounted partitions of the session's backup.
     */
    public static List<String> getMountPaths(VirtualMountSessionContext context) {
        return new ArrayList<>(getMountedPartitionsMapping(context).values());
    }

    /**
     * The mount paths of all mounted partitions of the agent session's backup.
     */
    public static List<String> getMountedPartitions(AgentSessionContext context) {
        return getMountPaths(context.getVirtualMountSessionContext());
    }

    /**
     * A disk id written as a GUID with its first three groups in the other byte order
     * ("33221100-5544-7766-8899-aabbccddeeff" and "00112233-4455-6677-8899-aabbccddeeff" turn into
     * each other); other ids are returned as they are.
     */
    public static String reverseDiskId(String diskId) {
        if (diskId == null) {
            return null;
        }
        String[] groups = diskId.split("-", -1);
        if (groups.length != 5 || groups[0].length() != 8 || groups[1].length() != 4 || groups[2].length() != 4) {
            return diskId;
        }
        return reverseBytes(groups[0]) + "-" + reverseBytes(groups[1]) + "-" + reverseBytes(groups[2]) + "-" + groups[3] + "-" + groups[4];
    }

    private static String reverseBytes(String hex) {
        StringBuilder reversed = new StringBuilder(hex.length());
        for (int i = hex.length(); i >= 2; i -= 2) {
            reversed.append(hex, i - 2, i);
        }
        return reversed.toString();
    }

    /**
     * The path, as the user sees it (disk and partition names), of the application database the
     * virtual mount session found first; empty when it found none.
     */
    public static String getRelativeDatabasePath(VirtualMountSessionContext context) {
        VirtualMountOpenResult openResult = findOpenOperationResult(context);
        if (openResult == null || openResult.getDatabases() == null) {
            return "";
        }
        for (VirtualMountDatabase database : openResult.getDatabases()) {
            if (database != null && database.getPath() != null && !database.getPath().isEmpty()) {
                String converted = convertPath(database.getPath(), context.getResolver(), true);
                return converted == null ? "" : converted;
            }
        }
        return "";
    }

    /**
     * The state of an operation of a session, as the remote API shows it.
     */
    public static OperationStatusDto getOperationState(RtsItemRecoveryService service, String sessionUuid, String operationId)
            throws RtsItemRecoveryServiceException {
        OperationStatus status = service.getOperationState(sessionUuid, operationId);
        return new OperationStatusDto(status.getOperationId(),
                status.getState() == null ? null : OperationStatusDto.STATE.valueOf(status.getState().name()),
                status.getProgress(), status.getFound(), status.getReason(), status.getReasonHint());
    }

    /**
     * Claims the running-script flag of the agent session, waiting (polling every 15 seconds)
     * while another script runs there. The caller clears the flag when its script finishes.
     */
    public static void checkRunningScript(AgentSessionContext context, Alerter alerter) {
        while (true) {
            synchronized (context.getLOCK()) {
                if (!context.isRunningScript()) {
                    context.setRunningScript(true);
                    return;
                }
            }
            alerter.l7info("services.rts.file.script.waiting.start", context.getHostInfo().getHost());
            try {
                Thread.sleep(RUNNING_SCRIPT_POLL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Uploads the scripts (classpath resources) into the SMB folder ("smb://{0}/C$/folder/", {0}
     * the host) on the session's Windows machine, creating the folder when missing, and, for a
     * script that takes its input as a JSON file, the request as that file.
     */
    public static void uploadScriptsWindows(AgentSessionContext context, List<RecoveryScript> scripts, String smbFolder, Object request) {
        HostInfo hostInfo = context.getHostInfo();
        String smbPath = MessageFormat.format(smbFolder, hostInfo.getHost());
        SmbDeploymentService deploymentService = new SmbDeploymentServiceImpl();
        try {
            if (!deploymentService.checkFolder(new CheckFolderRequest(hostInfo, smbPath))) {
                deploymentService.createFolder(new CreateFolderRequest(hostInfo, smbPath));
            }
            for (RecoveryScript script : scripts) {
                String resourcePath = script.getFile() == null ? script.getName() : script.getFile().getPath().replace(WINDOWS_SEPARATOR, PATH_SEPARATOR);
                try (InputStream inputStream = StreamUtils.getUploadResourceStream(resourcePath)) {
                    if (inputStream == null) {
                        throw new FileNotFoundException(resourcePath);
                    }
                    deploymentService.uploadFile(new UploadFileRequest(hostInfo, smbPath + script.getName(), inputStream, null));
                }
                if (script.isJsonRequest() && request != null) {
                    deploymentService.uploadFile(new UploadFileRequest(hostInfo, smbPath + script.getRequestFileName(),
                            GSON.toJson(request), null));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(Utils.getDescription(e), e);
        }
    }

    /**
     * Runs the script on the Windows machine through the agent and reads back its response and
     * protocol files from the SMB folder.
     */
    public static ExecuteScriptResponse executeScript(AgentService agentService, HostInfo hostInfo, RecoveryScript script,
                                                      String smbFolder, Alerter alerter) {
        StringBuilder commandLine = new StringBuilder(script.getCommandLine() == null ? script.getName() : script.getCommandLine());
        for (String parameter : script.getParameters()) {
            commandLine.append(' ').append(parameter);
        }
        alerter.l7info("services.rts.file.script.processing1", script.toString(true));
        ExecuteCommandResponse commandResponse;
        try {
            commandResponse = agentService.runCommand(hostInfo, commandLine.toString(), null);
        } catch (Exception e) {
            alerter.error(e);
            return new ExecuteScriptResponse(null, null, null).setReason(Utils.getDescription(e));
        }
        String response = readWindowsFile(hostInfo, script.getResponseFileName(), smbFolder, alerter);
        String protocol = readWindowsFile(hostInfo, script.getProtocolFileName(), smbFolder, alerter);
        return new ExecuteScriptResponse(response, protocol, commandResponse);
    }

    private static String readWindowsFile(HostInfo hostInfo, String filename, String smbFolder, Alerter alerter) {
        byte[] content = getWindowsFile(hostInfo, filename, smbFolder, alerter);
        return content == null ? null : new String(content, StandardCharsets.UTF_8);
    }

    /**
     * Removes the SMB folder of the scripts from the session's Windows machine; a failure is only
     * reported.
     */
    public static void removeScriptsWindows(AgentSessionContext context, String smbFolder, Alerter alerter) {
        HostInfo hostInfo = context.getHostInfo();
        String smbPath = MessageFormat.format(smbFolder, hostInfo.getHost());
        try {
            SmbDeploymentService deploymentService = new SmbDeploymentServiceImpl();
            if (deploymentService.checkFolder(new CheckFolderRequest(hostInfo, smbPath))) {
                deploymentService.deleteFolder(new DeleteFolderRequest(hostInfo, smbPath));
            }
        } catch (Throwable t) {
            alerter.warn(t);
        }
    }

    /**
     * The content of a file of the SMB folder on the Windows machine; null (reported) when it
     * cannot be read.
     */
    public static byte[] getWindowsFile(HostInfo hostInfo, String filename, String smbFolder, Alerter alerter) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        Integer copied = getWindowsFileToOutputStream(hostInfo, filename, content, smbFolder, alerter);
        return copied == null ? null : content.toByteArray();
    }

    /**
     * Copies a file of the SMB folder on the Windows machine to the stream; returns the number of
     * bytes copied, or null (reported) when it cannot be read.
     */
    public static Integer getWindowsFileToOutputStream(HostInfo hostInfo, String filename, OutputStream outputStream,
                                                       String smbFolder, Alerter alerter) {
        String path = MessageFormat.format(smbFolder, hostInfo.getHost()) + filename;
        try {
            return new SmbDeploymentServiceImpl().downloadFileToOutputStream(new DownloadFileRequest(hostInfo, new String[]{path}), outputStream);
        } catch (SmbDeploymentServiceException e) {
            alerter.warn(e);
            return null;
        }
    }

    private static String[] splitPath(String path) {
        if (path == null) {
            return new String[0];
        }
        List<String> parts = new ArrayList<>();
        for (String part : path.split(PATH_SEPARATOR)) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts.toArray(new String[0]);
    }

    private static String findMountPath(VirtualMountSessionContext context, String diskUuid, String partitionUuid) {
        VirtualMountOpenResult openResult = findOpenOperationResult(context);
        if (openResult != null && openResult.getDisks() != null) {
            for (VirtualMountDisk disk : openResult.getDisks()) {
                if (disk == null || !Objects.equals(diskUuid, disk.getUuid()) || disk.getPartitions() == null) {
                    continue;
                }
                for (VirtualMountPartition partition : disk.getPartitions()) {
                    if (partition != null && Objects.equals(partitionUuid, partition.getUuid())
                            && partition.getMountPath() != null && !partition.getMountPath().isEmpty()) {
                        return partition.getMountPath();
                    }
                }
            }
        }
        if (context != null && context.getResolver() instanceof FilesystemObjectNameResolverImpl resolver) {
            return resolver.getMountPathByDeviceUuid(diskUuid, partitionUuid);
        }
        return null;
    }

    /**
     * Appends the parts to the mount path with its own separator (a backslash for Windows paths).
     */
    private static String joinMountPath(String mountPath, List<String> parts) {
        String separator = mountPath.contains(WINDOWS_SEPARATOR) || mountPath.matches("^[A-Za-z]:.*") ? WINDOWS_SEPARATOR : PATH_SEPARATOR;
        StringBuilder result = new StringBuilder(mountPath);
        for (String part : parts) {
            if (result.length() > 0 && !result.toString().endsWith(separator)) {
                result.append(separator);
            }
            result.append(part);
        }
        return result.toString();
    }
}
