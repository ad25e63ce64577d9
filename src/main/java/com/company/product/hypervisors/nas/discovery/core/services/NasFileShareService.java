/*
 * Checks NAS file shares through the transporter host assigned to each share's discovery item, and
 * stores the outcome on the share. discover builds a platform-specific command with accessCommand
 * and runs it through run. It then either parses a size from the output and marks the share
 * NORMAL, or turns the output into a typed failure with classify and marks the share INACCESSIBLE.
 * isFolderExist takes the same path with folderCommand, but looks only at whether the command
 * succeeded. Entities are reattached through the GenericResolver before they are read, and changes
 * to a share are made only inside gr.write.
 */
package com.company.product.hypervisors.nas.discovery.core.services;

import com.company.product.hypervisors.nas.discovery.core.call.DiscoverNasFileShareRequest;
import com.company.product.hypervisors.nas.discovery.core.exception.AssignedTransporterInaccessibleException;
import com.company.product.hypervisors.nas.discovery.core.exception.ShareIncorrectCredentialsException;
import com.company.product.hypervisors.nas.discovery.core.exception.ShareInsufficientPermissionsException;
import com.company.product.hypervisors.nas.discovery.core.exception.ShareUnreachableException;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.model.NasGroup;
import com.company.product.hypervisors.nas.discovery.core.services.exception.NasDiscoveryServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.call.ExecuteCommandResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The file shares of NAS discovery items: lookups, and the checks made on a share through the
 * transporter assigned to its discovery item (reachable, credentials accepted, readable, size).
 * A Linux transporter reads CIFS shares with smbclient and NFS shares with a temporary mount; a
 * Windows transporter uses "net use" and "dir".
 */
@Service
public class NasFileShareService {

    /**
     * Passed as the timeout of every command this class runs, whether on a Linux or a Windows
     * transporter.
     */
    private static final int COMMAND_TIMEOUT_SECONDS = 120;

    /** smbclient's "du": "   12345 blocks of size 1024. 678 blocks available". */
    private static final Pattern SMB_BLOCKS = Pattern.compile("(\\d+) blocks of size (\\d+)");

    /** df -k's line of the mount: "server:/export  1048576  1024  1047552  1% /mnt/x". */
    private static final Pattern DF_LINE = Pattern.compile("^\\S+\\s+(\\d+)\\s+\\d+\\s+\\d+\\s+\\d+%", Pattern.MULTILINE);

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    /**
     * The file share of the discovery item, or null before its first refresh.
     */
    public NasFileShare getByDi(final NasDiscoveryItem di) {
        // Only the first share is returned; any other share linked to the same item is ignored.
        List<NasFileShare> shares = gr.getMultipleByAttribute(NasFileShare.class, null, "discoveryItem", di);
        return shares.isEmpty() ? null : shares.get(0);
    }

    public List<NasFileShare> getByNasGroup(final NasGroup group) {
        return gr.getMultipleByAttribute(NasFileShare.class, Restriction.NAME_ASC_CI, "nasGroup", group);
    }

    /**
     * The size of the share in bytes as last found (0 when unknown).
     */
    public Long getCapacity(final NasFileShare share) {
        // A share that can no longer be reattached reports 0 rather than failing.
        NasFileShare local = gr.reattach(share);
        return local == null ? 0L : local.getCapacity();
    }

    /**
     * The transporter that reads the share: the one assigned to its discovery item.
     */
    public TransporterHost getTransporter(final NasFileShare share) {
        NasFileShare local = gr.reattach(share);
        // Null when the share or its discovery item can no longer be reattached, or when the item
        // has no transporter assigned.
        if (local == null || local.getDiscoveryItem() == null) {
            return null;
        }
        NasDiscoveryItem di = gr.reattach(local.getDiscoveryItem());
        return di == null ? null : di.getTransporterHost();
    }

    /**
     * Checks the share through its transporter and stores the outcome: condition NORMAL and its
     * size when it can be read. Fails with the reason (transporter, reachability, credentials,
     * permissions) otherwise, leaving the share INACCESSIBLE.
     */
    public NasFileShare discover(final DiscoverNasFileShareRequest request) throws NasDiscoveryServiceException {
        // Both are reattached before the try, so a failure here is not caught below and does not
        // mark the share INACCESSIBLE.
        NasFileShare share = gr.reattach(request.getNasFileShare());
        NasDiscoveryItem di = gr.reattach(share.getDiscoveryItem());
        try {
            TransporterHost th = di.getTransporterHost();
            // A missing or inaccessible transporter fails before any command runs; the catch below
            // still marks the share INACCESSIBLE.
            if (th == null || !th.isAccessible()) {
                throw new AssignedTransporterInaccessibleException("The transporter of file share " + di.getPath() + " is not accessible");
            }
            alerter.l7info(Options.prefixedBy(di), "nas.services.discovery.share.check", di.getPath(), th.getName());
            String output;
            ExecuteCommandResponse response;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // An exception while running the command is reported as the transporter being unable
            // to run commands, kept apart from an unsuccessful response, which is classified from
            // the share's own output.
            try {
                response = run(th, di, accessCommand(th, di), out);
                output = out.toString(StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new AssignedTransporterInaccessibleException("Transporter " + th.getName() + " cannot run commands: " + e.getMessage());
            }
            // An unsuccessful run is turned into a credentials, permissions or reachability
            // failure, chosen from the captured output.
            if (!response.isSuccess()) {
                throw classify(di, output);
            }
            // When the output holds no size, capacity is null and the stored capacity is left as
            // it was, while the update time and NORMAL condition are still written.
            Long capacity = parseCapacity(output);
            final NasFileShare local = share;
            gr.write(() -> {
                NasFileShare s = gr.reattach(local);
                if (capacity != null) {
                    s.setCapacity(capacity);
                }
                s.setUpdated(DatetimeUtils.getCurrentDatetime());
                s.setCondition(Hierarchical.CONDITION.NORMAL);
                gr.save(s);
            });
            // The share is reattached once more after the write and handed back to the caller.
            return gr.reattach(share);
        } catch (NasDiscoveryServiceException e) {
            markInaccessible(share);
            throw e;
        } catch (Throwable t) {
            markInaccessible(share);
            throw new NasDiscoveryServiceException(t);
        }
    }

    /**
     * Whether the folder (a path relative to the share's root) exists on the share. A share that
     * cannot be read counts as not having it.
     */
    public boolean isFolderExist(final NasFileShare share, final String folder) {
        try {
            NasFileShare local = gr.reattach(share);
            NasDiscoveryItem di = gr.reattach(local.getDiscoveryItem());
            TransporterHost th = di.getTransporterHost();
            // Only a missing transporter returns early; unlike discover, its accessibility is not
            // checked here.
            if (th == null) {
                return false;
            }
            // Only whether the command succeeded matters; its output is discarded.
            return run(th, di, folderCommand(th, di, folder), new ByteArrayOutputStream()).isSuccess();
        } catch (Throwable t) {
            // Every failure, including a share or item that no longer reattaches, is logged and
            // counts as the folder not existing.
            alerter.error(t);
            return false;
        }
    }

    // ------------------------------------------------------------------ commands

    private ExecuteCommandResponse run(TransporterHost th, NasDiscoveryItem di, String command, ByteArrayOutputStream out) throws Exception {
        // Linux transporters receive the command as the argument after "-c", other transporters as
        // a single string; both runs use COMMAND_TIMEOUT_SECONDS and write their output into out.
        if (th.isLinuxTransporter()) {
            return transporterDiscoveryService.executeCommandLinux(th, null, new String[]{"-c", command}, out,
                    COMMAND_TIMEOUT_SECONDS, null);
        }
        return transporterDiscoveryService.executeCommand(th, null, command, out, COMMAND_TIMEOUT_SECONDS, null);
    }

    private static boolean isCifs(NasDiscoveryItem di) {
        // The command builders treat every connection type other than CIFS as NFS.
        return NasDiscoveryItem.CONNECTION_TYPE.CIFS == di.getConnectionType();
    }

    /** "\\server\share" or "//server/share" for CIFS, "server:/export" for NFS. */
    private static String uncPath(NasDiscoveryItem di, boolean windows) {
        // Example: "\\srv\share" becomes "//srv/share", then "srv/share" once the leading slashes
        // are stripped, and finally "\\srv\share" for Windows or "//srv/share" for Linux.
        String path = di.getPath().replace('\\', '/');
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return windows ? "\\\\" + path.replace('/', '\\') : "//" + path;
    }

    private static String quote(String s) {
        // Wraps the value in single quotes and rewrites each inner quote as '\'' so it stays one
        // shell word; for example a'b becomes 'a'\''b'. Null becomes ''.
        return "'" + (s == null ? "" : s.replace("'", "'\\''")) + "'";
    }

    private String accessCommand(TransporterHost th, NasDiscoveryItem di) {
        // On Windows, success needs all three steps: connecting the share, listing it and then
        // deleting the connection.
        if (!th.isLinuxTransporter()) {
            String unc = uncPath(di, true);
            String user = di.getUsername() == null ? "" : " /user:\"" + di.getUsername() + "\" \"" + di.getPassword() + "\"";
            return "net use \"" + unc + "\"" + user + " && dir \"" + unc + "\" && net use \"" + unc + "\" /delete /y";
        }
        if (isCifs(di)) {
            // -N when no username is set; otherwise user and password are joined by % into a
            // single quoted -U argument.
            String auth = di.getUsername() == null ? "-N" : "-U " + quote(di.getUsername() + "%" + di.getPassword());
            // ls shows that the share can be listed, and du prints the block totals that
            // parseCapacity reads.
            return "smbclient " + quote(uncPath(di, false)) + " " + auth + " -c 'ls; du'";
        }
        // Null or empty advanced options fall back to a read-only mount.
        String options = di.getAdvancedMountOptions() == null || di.getAdvancedMountOptions().isEmpty() ? "ro"
                : di.getAdvancedMountOptions();
        // r keeps the status of the mount, ls and df chain, so the unmount and the removal of the
        // temporary directory always run and the script still exits with the result of the checks.
        return "d=$(mktemp -d) && mount -t nfs -o " + quote(options) + " " + quote(di.getPath()) + " \"$d\""
                + " && ls \"$d\" >/dev/null && df -k \"$d\"; r=$?; umount \"$d\" 2>/dev/null; rmdir \"$d\"; exit $r";
    }

    private String folderCommand(TransporterHost th, NasDiscoveryItem di, String folder) {
        if (!th.isLinuxTransporter()) {
            // The tested path ends in a backslash; for example folder a/b on share \\srv\share is
            // tested as \\srv\share\a\b\.
            return "if exist \"" + uncPath(di, true) + "\\" + folder.replace('/', '\\') + "\\\" (exit 0) else (exit 1)";
        }
        if (isCifs(di)) {
            String auth = di.getUsername() == null ? "-N" : "-U " + quote(di.getUsername() + "%" + di.getPassword());
            // The folder is wrapped in double quotes inside smbclient's script, and the whole
            // script is wrapped in single quotes for the shell.
            return "smbclient " + quote(uncPath(di, false)) + " " + auth + " -c " + quote("cd \"" + folder + "\"");
        }
        // This mount is always read-only and ignores the item's advanced mount options.
        return "d=$(mktemp -d) && mount -t nfs -o ro " + quote(di.getPath()) + " \"$d\" && test -d \"$d\"/" + quote(folder)
                + "; r=$?; umount \"$d\" 2>/dev/null; rmdir \"$d\"; exit $r";
    }

    /**
     * The reason a share could not be read, from the tool's output.
     */
    private NasDiscoveryServiceException classify(NasDiscoveryItem di, String output) {
        // Upper-casing makes the matching case-insensitive. Credentials are tested before
        // permissions, so output holding both kinds of message counts as a credentials failure.
        String text = output == null ? "" : output.toUpperCase();
        if (text.contains("NT_STATUS_LOGON_FAILURE") || text.contains("SYSTEM ERROR 1326") || text.contains("SYSTEM ERROR 86")) {
            return new ShareIncorrectCredentialsException("File share " + di.getPath() + " refused the credentials");
        }
        // The trailing space in "SYSTEM ERROR 5 " keeps longer error numbers that begin with 5
        // from matching.
        if (text.contains("NT_STATUS_ACCESS_DENIED") || text.contains("SYSTEM ERROR 5 ") || text.contains("PERMISSION DENIED")
                || text.contains("ACCESS DENIED")) {
            return new ShareInsufficientPermissionsException("No permission to read file share " + di.getPath());
        }
        // Output that matches neither list counts as unreachable, and the trimmed output is kept
        // in the message.
        return new ShareUnreachableException("File share " + di.getPath() + " cannot be reached: " + (output == null ? "" : output.trim()));
    }

    /**
     * The share's size in bytes from smbclient's "du" or df -k, or null when the output has none.
     */
    private static Long parseCapacity(String output) {
        if (output == null) {
            return null;
        }
        // smbclient's form is tried first: "12345 blocks of size 1024" gives 12345 * 1024 =
        // 12641280 bytes.
        Matcher smb = SMB_BLOCKS.matcher(output);
        if (smb.find()) {
            return Long.parseLong(smb.group(1)) * Long.parseLong(smb.group(2));
        }
        Matcher df = DF_LINE.matcher(output);
        if (df.find()) {
            // df -k counts in 1024-byte blocks: a total of 1048576 gives 1073741824 bytes.
            return Long.parseLong(df.group(1)) * 1024L;
        }
        return null;
    }

    private void markInaccessible(NasFileShare share) {
        // Failures here are only logged, so the error that discover rethrows stays the original
        // one.
        try {
            gr.write(() -> {
                NasFileShare s = gr.reattach(share);
                if (s != null) {
                    s.setCondition(Hierarchical.CONDITION.INACCESSIBLE);
                    gr.save(s);
                }
            });
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
