/*
 * Picks the location from the folder type and runs the check for the transporter's OS. On a Linux
 * transporter it runs the fixed mount-check script through sh, passing the share details as
 * positional arguments. On a Windows transporter it builds a net use command for a CIFS share, and
 * returns not connected for NFS. Output is collected in a buffer. A successful exit gives a
 * connected response; a failed exit or an error running the command is mapped by ExportBackupUtils
 * to a reason in a not-connected response. Unusable input (no transporter, blank address, unsafe
 * Windows characters) throws instead.
 */
package com.company.product.services.exportbackup.core.operations;

import com.company.product.api.plugin.features.repository.model.PluginCifsFolder;
import com.company.product.api.plugin.features.repository.model.PluginNetworkFolder;
import com.company.product.api.plugin.features.repository.model.PluginNfsFolder;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.exportbackup.core.ExportBackupServiceException;
import com.company.product.services.exportbackup.core.ExportBackupUtils;
import com.company.product.services.exportbackup.core.call.ConnectionCheckingResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.TransporterDiscoveryServiceException;
import com.company.product.services.transporter.discovery.call.ExecuteCommandResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Checks that a transporter can reach an export target share: the share is mounted on the
 * transporter (Linux: mount into a temporary folder, Windows: net use) and released again. The
 * share address and credentials are passed as separate arguments, never pasted into a shell line
 * on Linux; on Windows they are quoted and rejected when they hold characters cmd.exe interprets.
 */
@Component
public class CheckConnectionOperation {

    /**
     * Mounts $1 (type $2, options $3) into a fresh temporary folder, then unmounts it and removes
     * the folder; exits with the mount exit code. When user name $4, password $5 and domain $6 are
     * given, they are written to a temporary credentials file that is used as the mount options.
     */
    private static final String LINUX_MOUNT_CHECK_SCRIPT =
            "c=; o=\"$3\"; d=$(mktemp -d) || exit 1; "
                    + "if [ $# -ge 4 ]; then c=$(mktemp) || { rmdir \"$d\"; exit 1; }; "
                    + "printf 'username=%s\\npassword=%s\\n' \"$4\" \"$5\" > \"$c\"; "
                    + "if [ -n \"$6\" ]; then printf 'domain=%s\\n' \"$6\" >> \"$c\"; fi; o=\"credentials=$c\"; fi; "
                    + "if [ -n \"$o\" ]; then mount -t \"$2\" -o \"$o\" \"$1\" \"$d\" 2>&1; else mount -t \"$2\" \"$1\" \"$d\" 2>&1; fi; "
                    + "rc=$?; if [ $rc -eq 0 ]; then umount \"$d\" 2>&1; fi; rmdir \"$d\"; if [ -n \"$c\" ]; then rm -f \"$c\"; fi; exit $rc";

    /**
     * Matched with containsAny as single characters, not as a sequence: any one double quote,
     * ampersand, pipe, angle bracket, caret, percent sign, carriage return or line feed rejects
     * the check.
     */
    private static final String WINDOWS_UNSAFE_CHARACTERS = "\"&|<>^%\r\n";

    /**
     * Limit in seconds for one check command, used for both the Linux and the Windows call.
     */
    private static final int CHECK_TIMEOUT_SECONDS = 120;

    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    @Autowired
    @Qualifier("AlerterExportBackup")
    protected Alerter alerter;

    /**
     * Throws only for unusable input. Any reachability outcome, including a failure to run the
     * command, comes back as a response with connected set and, when not connected, a reason.
     */
    public ConnectionCheckingResponse run(TransporterHost transporterHost, PluginNetworkFolder folder,
                                          ExportBackupConstants.EXPORT_TYPE exportType) throws ExportBackupServiceException {
        if (transporterHost == null) {
            throw new ExportBackupServiceException(Lang.get("exportbackup.check.no.transporter"));
        }
        if (folder == null || StringUtils.isBlank(folder.getAddress())) {
            throw new ExportBackupServiceException(Lang.get("exportbackup.check.no.address"));
        }
        // Anything that is not a CIFS folder counts as NFS, which matches the nfs branch of
        // linuxArguments.
        ExportBackupConstants.LOCATION location = folder instanceof PluginCifsFolder
                ? ExportBackupConstants.LOCATION.CIFS : ExportBackupConstants.LOCATION.NFS;
        boolean linux = transporterHost.isLinuxTransporter();
        // Receives the command's output, which becomes the failure reason when the exit is not a
        // success.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ExecuteCommandResponse response;
        try {
            if (linux) {
                response = transporterDiscoveryService.executeCommandLinux(transporterHost, null,
                        linuxArguments(folder), output, CHECK_TIMEOUT_SECONDS, null);
            } else if (folder instanceof PluginCifsFolder) {
                response = checkCifsOnWindows(transporterHost, (PluginCifsFolder) folder, output);
            } else {
                // The Windows transporter writes exports through SMB only.
                return new ConnectionCheckingResponse().setConnected(false)
                        .setReason(Lang.get("exportbackup.check.nfs.windows.unsupported", transporterHost.getName()));
            }
        } catch (TransporterDiscoveryServiceException e) {
            // A failure to run the command at all, as opposed to a failed mount, is logged and
            // mapped to a reason from the exception.
            alerter.l7warn("exportbackup.check.failed", folder.getAddress(), transporterHost.getName(), e.getMessage());
            return new ConnectionCheckingResponse().setConnected(false)
                    .setReason(ExportBackupUtils.getReasonTextByErrorCode(e, transporterHost.getName(), folder.getAddress(),
                            location, linux, exportType));
        }
        String text = output.toString(StandardCharsets.UTF_8);
        if (response.isSuccess()) {
            alerter.l7info("exportbackup.check.success", folder.getAddress(), transporterHost.getName());
            return new ConnectionCheckingResponse().setConnected(true);
        }
        alerter.l7warn("exportbackup.check.failed", folder.getAddress(), transporterHost.getName(),
                response.getExitCode() + " " + text);
        // When the command printed nothing, the exit code becomes the reason; for example, empty
        // output with exit code 1 gives the localized exit-code text with 1.
        String failure = StringUtils.isBlank(text) ? Lang.get("exportbackup.check.exit.code", String.valueOf(response.getExitCode())) : text;
        return new ConnectionCheckingResponse().setConnected(false)
                .setReason(ExportBackupUtils.getReasonTextByErrorCode(new ExportBackupServiceException(failure),
                        transporterHost.getName(), folder.getAddress(), location, linux, exportType));
    }

    /**
     * Builds sh -c SCRIPT sh ADDRESS TYPE OPTIONS [USER PASSWORD DOMAIN]. The word sh after the
     * script becomes $0, so the address is $1.
     */
    private String[] linuxArguments(PluginNetworkFolder folder) {
        List<String> args = new ArrayList<>();
        args.add("-c");
        args.add(LINUX_MOUNT_CHECK_SCRIPT);
        args.add("sh");
        if (folder instanceof PluginCifsFolder) {
            PluginCifsFolder cifs = (PluginCifsFolder) folder;
            // Backslashes become slashes, so a share written with backslashes reaches mount as
            // //host/share.
            args.add(cifs.getAddress().replace('\\', '/'));
            args.add("cifs");
            // Options stay empty for CIFS; with six arguments the script's $# -ge 4 test holds,
            // and the options become credentials=file.
            args.add("");
            // User, password and domain are always passed for CIFS, empty when unset, so the
            // credentials file is written even without a user. An empty domain makes the script
            // skip the domain line.
            args.add(StringUtils.defaultString(cifs.getUsername()));
            args.add(StringUtils.defaultString(cifs.getPassword()));
            args.add(StringUtils.isNotBlank(cifs.getDomain()) ? cifs.getDomain() : "");
        } else {
            args.add(folder.getAddress());
            args.add("nfs");
            // NFS gets three arguments, so the script mounts with the advanced options when they
            // are set and without -o otherwise.
            args.add(folder instanceof PluginNfsFolder
                    ? StringUtils.defaultString(((PluginNfsFolder) folder).getAdvancedMountOptions()) : "");
        }
        return args.toArray(new String[0]);
    }

    private ExecuteCommandResponse checkCifsOnWindows(TransporterHost th, PluginCifsFolder cifs, ByteArrayOutputStream output)
            throws TransporterDiscoveryServiceException, ExportBackupServiceException {
        // Slashes become backslashes, the reverse of the Linux case.
        String share = cifs.getAddress().replace('/', '\\');
        // With a non-blank domain the user is the domain, a backslash and the user name, so a
        // domain alone already makes user non-empty.
        String user = StringUtils.isNotBlank(cifs.getDomain()) ? cifs.getDomain() + "\\" + StringUtils.defaultString(cifs.getUsername())
                : StringUtils.defaultString(cifs.getUsername());
        String password = StringUtils.defaultString(cifs.getPassword());
        // Checked before anything runs, because all three values are pasted into one cmd line
        // inside double quotes.
        if (StringUtils.containsAny(share, WINDOWS_UNSAFE_CHARACTERS) || StringUtils.containsAny(user, WINDOWS_UNSAFE_CHARACTERS)
                || StringUtils.containsAny(password, WINDOWS_UNSAFE_CHARACTERS)) {
            throw new ExportBackupServiceException(Lang.get("exportbackup.check.unsafe.characters"));
        }
        StringBuilder command = new StringBuilder("net use \"").append(share).append('"');
        // Credentials are added only when user is non-empty; a password with neither user nor
        // domain is dropped.
        if (StringUtils.isNotEmpty(user)) {
            command.append(" \"").append(password).append("\" /user:\"").append(user).append('"');
        }
        // The share is connected without being remembered, and && runs the delete only after a
        // successful connect, so a failed connect's exit code is the command's.
        command.append(" /persistent:no && net use \"").append(share).append("\" /delete /y");
        return transporterDiscoveryService.executeCommand(th, null, command.toString(), output, CHECK_TIMEOUT_SECONDS, null);
    }
}
