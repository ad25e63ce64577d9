/*
 * Runs shell commands over SSH on a repository host to create, inspect, mount, relabel, grow and
 * remove an LVM volume group and logical volume, optionally wrapped in LUKS, carrying an ext4 file
 * system. Each public method builds command strings and passes them to run, which opens a new SSH
 * connection per command, authenticates with the given key, collects the output and returns the
 * exit code; connection and authentication problems become VolumeManagerServiceException.
 * createRepositoryVolumes and resizeRepository first ask freeDisks for unused disks, and
 * mountPoint chooses the directory every command uses. The injected alerter is the only shared
 * state; group, volume, mapping and label names are fixed constants.
 */
package com.company.product.services.backup.volume;

import com.company.product.services.backup.volume.call.CreateRepositoryVolumesRequest;
import com.company.product.services.backup.volume.call.DeleteRepositoryVolumesRequest;
import com.company.product.services.backup.volume.call.FixOldRepositoryRequest;
import com.company.product.services.backup.volume.call.GetVolumeInfoRequest;
import com.company.product.services.backup.volume.call.GetVolumeInfoResponse;
import com.company.product.services.backup.volume.call.IsMountedRequest;
import com.company.product.services.backup.volume.call.MountRequest;
import com.company.product.services.backup.volume.call.ResizeRepositoryRequest;
import com.company.product.services.backup.volume.call.ResizeRepositoryResponse;
import com.company.product.services.util.logging.Alerter;

import ch.ethz.ssh2.ChannelCondition;
import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.Session;
import ch.ethz.ssh2.StreamGobbler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Manages the volume of an Amazon EBS repository on its transporter instance over SSH. The volume
 * is an LVM logical volume ("repo/repoVol") spanning the instance's EBS disks, optionally
 * encrypted with LUKS ("/dev/mapper/repo-repoVol" when encrypted), and mounted by label at the
 * repository path ("/repo" by default). Disks are the instance's block devices without partitions
 * or file system; the repository grows by taking such free disks into the volume group.
 */
@Service
public class VolumeManagerService {

    private static final String VOLUME_GROUP = "repo";
    private static final String LOGICAL_VOLUME = "repoVol";
    /**
     * Device path LVM gives the logical volume: /dev/repo/repoVol.
     */
    private static final String LV_PATH = "/dev/" + VOLUME_GROUP + "/" + LOGICAL_VOLUME;
    /**
     * Name of the opened LUKS mapping, so the decrypted device is /dev/mapper/repo-repoVol-crypt.
     */
    private static final String CRYPT_NAME = VOLUME_GROUP + "-" + LOGICAL_VOLUME + "-crypt";
    private static final String DEFAULT_MOUNT_POINT = "/repo";
    private static final String LABEL = "repo";
    /**
     * Thirty minutes: how long run waits for a command's exit status after reading its output.
     */
    private static final long COMMAND_TIMEOUT_MS = 30 * 60 * 1000L;
    /**
     * Bytes per GiB, used to turn the volume group size into whole gigabytes.
     */
    private static final long GB = 1024L * 1024L * 1024L;

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    /**
     * Result of one remote command.
     */
    private static final class CommandResult {
        private final int exitCode;
        /**
         * Holds stdout followed by stderr as one string.
         */
        private final String output;

        private CommandResult(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    public GetVolumeInfoResponse getVolumeInfo(GetVolumeInfoRequest request) throws VolumeManagerServiceException {
        // --units b --nosuffix makes vgs print plain byte counts, e.g. "214748364800 2" for a
        // group of two 100 GiB disks.
        CommandResult sizes = run(request.getHost(), request.getSshPort(), request.getUserName(), request.getKeyMaterial(),
                "sudo vgs --noheadings --units b --nosuffix -o vg_size,pv_count " + VOLUME_GROUP);
        if (sizes.exitCode != 0) {
            throw new VolumeManagerServiceException("no repository volume group on " + request.getHost() + ": " + sizes.output);
        }
        // Example: "214748364800 2" gives bytes=214748364800 and disks=2, so capacity 200 (GiB,
        // rounded down) and a chunk of 107374182400 bytes per disk; with one column the disk count
        // defaults to 1, and non-numeric text throws NumberFormatException.
        String[] parts = sizes.output.trim().split("\\s+");
        long bytes = Long.parseLong(parts[0].trim());
        int disks = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 1;
        // A disk count of 0 would divide by zero, so the whole size is then reported as one chunk.
        return new GetVolumeInfoResponse()
                .setExternalCapacity(bytes / GB)
                .setExternalChunkSize(disks == 0 ? bytes : bytes / disks)
                .setDiskCount(disks)
                .setVolumeType(readVolumeType(request));
    }

    private String readVolumeType(GetVolumeInfoRequest request) throws VolumeManagerServiceException {
        // stderr is discarded and a missing marker file gives a non-zero exit, so absence reads as
        // null; createRepositoryVolumes writes this file when a volume type is given.
        CommandResult type = run(request.getHost(), request.getSshPort(), request.getUserName(), request.getKeyMaterial(),
                "cat " + mountPoint(request.getOsPath()) + "/.volumeType 2>/dev/null");
        return type.exitCode == 0 && !type.output.trim().isEmpty() ? type.output.trim() : null;
    }

    /**
     * Mounts the volume (opening it first when encrypted) unless it is mounted already.
     */
    public void tryToMount(MountRequest request) throws VolumeManagerServiceException {
        String mountPoint = mountPoint(request.getOsPath());
        // Activates the group so the logical volume device exists; its errors are silenced, and
        // the ";" lets the rest run even if it fails.
        StringBuilder cmd = new StringBuilder("sudo vgchange -ay " + VOLUME_GROUP + " >/dev/null 2>&1; ");
        if (Boolean.TRUE.equals(request.getEncrypted())) {
            // luksOpen runs only when the mapping is absent, so an already open volume is not
            // opened twice; the password goes to cryptsetup on stdin (-d -), single-quoted by
            // shellQuote, and echo -n keeps a trailing newline out of the key.
            cmd.append("[ -e /dev/mapper/").append(CRYPT_NAME).append(" ] || echo -n ")
                    .append(shellQuote(request.getEncryptionPassword()))
                    .append(" | sudo cryptsetup luksOpen ").append(LV_PATH).append(' ').append(CRYPT_NAME).append(" -d -; ");
        }
        // mountpoint -q succeeds when something is already mounted there and || then skips the
        // mount, so repeated calls are harmless; unencrypted volumes are found by the label mkfs
        // set.
        cmd.append("sudo mkdir -p ").append(mountPoint).append("; mountpoint -q ").append(mountPoint)
                .append(" || sudo mount ").append(Boolean.TRUE.equals(request.getEncrypted()) ? "/dev/mapper/" + CRYPT_NAME : "LABEL=" + LABEL)
                .append(' ').append(mountPoint);
        CommandResult result = run(request.getHost(), request.getSshPort(), request.getUserName(), request.getKeyMaterial(), cmd.toString());
        // The exit code only goes to the alerter; a failed mount does not throw, so callers
        // needing the volume should check isMounted.
        alerter.l7info("services.backup.volume.mount", request.getHost(), result.exitCode);
    }

    public boolean isMounted(IsMountedRequest request) throws VolumeManagerServiceException {
        CommandResult result = run(request.getHost(), request.getSshPort(), request.getUserName(), request.getKeyMaterial(),
                "mountpoint -q " + mountPoint(request.getOsPath()));
        // Exit code 0 from mountpoint -q means mounted; any other code, a missing directory
        // included, reads as not mounted, while SSH failures still throw.
        return result.exitCode == 0;
    }

    /**
     * Older repositories were mounted by device name; the file system gets the label and the
     * mount table entry uses it, so the volume is found after the disks are renumbered.
     */
    public void fixOldRepository(FixOldRepositoryRequest request) throws VolumeManagerServiceException {
        // Does nothing and exits 0 when the logical volume is absent; otherwise sed replaces a
        // leading "/dev/repo/repoVol" plus whitespace in /etc/fstab with "LABEL=repo ". e2label
        // errors are silenced, so sed's result decides the exit code.
        String cmd = "if [ -e " + LV_PATH + " ]; then sudo e2label " + LV_PATH + " " + LABEL + " 2>/dev/null; "
                + "sudo sed -i 's#^" + LV_PATH + "\\s#LABEL=" + LABEL + " #' /etc/fstab; fi";
        CommandResult result = run(request.getHost(), request.getSshPort(), request.getUserName(), request.getKeyMaterial(), cmd);
        if (result.exitCode != 0) {
            throw new VolumeManagerServiceException("cannot update the repository volume on " + request.getHost() + ": " + result.output);
        }
    }

    /**
     * Builds the volume group from the instance's free disks (as many as the wanted size needs),
     * creates the logical volume, its file system (encrypted when asked) and mounts it.
     */
    public void createRepositoryVolumes(CreateRepositoryVolumesRequest request) throws VolumeManagerServiceException {
        List<String> disks = freeDisks(request.getHost(), request.getSshPort(), request.getUserName(), request.getKeyMaterial());
        // A missing or non-positive chunk size means every free disk is used.
        long chunk = request.getChunkSize() == null || request.getChunkSize() <= 0 ? 0 : request.getChunkSize();
        // Ceiling division of the wanted size by the chunk size, at least 1: storage 250 with
        // chunk 100 gives (250+99)/100 = 3 disks; both values must be in the same unit.
        int needed = chunk == 0 || request.getStorageSize() == null ? disks.size()
                : (int) Math.max(1, (request.getStorageSize() + chunk - 1) / chunk);
        // An empty list fails too, which covers the case where needed was set to the list size of
        // 0.
        if (disks.isEmpty() || disks.size() < needed) {
            throw new VolumeManagerServiceException("not enough free disks on " + request.getHost() + ": " + disks.size() + " of " + needed);
        }
        // Takes the first disks in lsblk order; the rest stay free for later resizes.
        List<String> used = disks.subList(0, needed);
        String mountPoint = mountPoint(request.getOsPath());
        // set -e stops the remote shell at the first failing step, so no later step runs on a
        // half-built volume and that step's exit code comes back; 100%FREE gives the logical
        // volume all space in the new group.
        StringBuilder cmd = new StringBuilder("set -e; sudo pvcreate ").append(String.join(" ", used))
                .append("; sudo vgcreate ").append(VOLUME_GROUP).append(' ').append(String.join(" ", used))
                .append("; sudo lvcreate -l 100%FREE -n ").append(LOGICAL_VOLUME).append(' ').append(VOLUME_GROUP).append("; ");
        String device = LV_PATH;
        if (Boolean.TRUE.equals(request.getEncrypted())) {
            cmd.append("echo -n ").append(shellQuote(request.getEncryptionPassword())).append(" | sudo cryptsetup -q luksFormat ")
                    .append(LV_PATH).append(" -d -; echo -n ").append(shellQuote(request.getEncryptionPassword()))
                    .append(" | sudo cryptsetup luksOpen ").append(LV_PATH).append(' ').append(CRYPT_NAME).append(" -d -; ");
            // From here the file system goes on the opened LUKS device, not on the raw logical
            // volume.
            device = "/dev/mapper/" + CRYPT_NAME;
        }
        // -L sets the label that tryToMount mounts unencrypted volumes by.
        cmd.append("sudo mkfs.ext4 -q -L ").append(LABEL).append(' ').append(device)
                .append("; sudo mkdir -p ").append(mountPoint)
                .append("; sudo mount ").append(device).append(' ').append(mountPoint);
        if (request.getVolumeType() != null) {
            // Written through sudo tee because a plain shell redirect would run without root
            // rights; readVolumeType reads this file back.
            cmd.append("; echo ").append(shellQuote(request.getVolumeType())).append(" | sudo tee ").append(mountPoint).append("/.volumeType >/dev/null");
        }
        if (request.getProgressListener() != null) {
            // Progress is coarse: 10 before the single remote command and 100 after it succeeds; a
            // failure throws before 100 is reported.
            request.getProgressListener().report(10);
        }
        CommandResult result = run(request.getHost(), request.getSshPort(), request.getUserName(), request.getKeyMaterial(), cmd.toString());
        if (result.exitCode != 0) {
            throw new VolumeManagerServiceException("cannot create the repository volume on " + request.getHost() + ": " + result.output);
        }
        if (request.getProgressListener() != null) {
            request.getProgressListener().report(100);
        }
    }

    /**
     * Unmounts and removes the volume and its volume group; the disks become free again.
     */
    public void deleteRepositoryVolumes(DeleteRepositoryVolumesRequest request) throws VolumeManagerServiceException {
        String mountPoint = mountPoint(request.getOsPath());
        // umount and luksClose errors are ignored so removal goes on when the volume is not
        // mounted or not encrypted. The group's physical volumes are listed before vgremove,
        // because afterwards pvs no longer ties them to the group; pvremove then wipes their LVM
        // labels so freeDisks counts them as free again.
        String cmd = "sudo umount " + mountPoint + " 2>/dev/null; sudo cryptsetup luksClose " + CRYPT_NAME + " 2>/dev/null; "
                + "pvs=$(sudo pvs --noheadings -o pv_name,vg_name | awk '$2==\"" + VOLUME_GROUP + "\"{print $1}'); "
                + "sudo vgremove -f " + VOLUME_GROUP + " && { [ -z \"$pvs\" ] || sudo pvremove -y $pvs; }";
        CommandResult result = run(request.getHost(), request.getSshPort(), request.getUserName(), request.getKeyMaterial(), cmd);
        if (result.exitCode != 0) {
            throw new VolumeManagerServiceException("cannot remove the repository volume on " + request.getHost() + ": " + result.output);
        }
    }

    /**
     * Adds free disks to the volume and grows its file system (online). Shrinking is not done: a
     * negative count leaves the volume as it is.
     */
    public ResizeRepositoryResponse resizeRepository(ResizeRepositoryRequest request) {
        try {
            // Zero or negative counts succeed at once without contacting the host.
            if (request.getChunks() <= 0) {
                return new ResizeRepositoryResponse().setSuccess(true);
            }
            List<String> disks = freeDisks(request.getHost(), request.getSshPort(), request.getUserName(), request.getKeyMaterial());
            // Too few free disks is reported in the response rather than thrown.
            if (disks.size() < request.getChunks()) {
                return new ResizeRepositoryResponse().setSuccess(false)
                        .setReason("not enough free disks: " + disks.size() + " of " + request.getChunks());
            }
            List<String> used = disks.subList(0, request.getChunks());
            boolean encrypted = Boolean.TRUE.equals(request.getEncrypted());
            String device = encrypted ? "/dev/mapper/" + CRYPT_NAME : LV_PATH;
            // Order matters: the new disks become physical volumes, join the group, the logical
            // volume takes all new space, the LUKS mapping grows to match when encrypted, and only
            // then resize2fs grows ext4 on the device that is actually mounted.
            String cmd = "set -e; sudo pvcreate " + String.join(" ", used) + "; sudo vgextend " + VOLUME_GROUP + " " + String.join(" ", used)
                    + "; sudo lvextend -l +100%FREE " + LV_PATH + "; "
                    + (encrypted ? "echo -n " + shellQuote(request.getEncryptionPassword()) + " | sudo cryptsetup resize " + CRYPT_NAME + " -d -; " : "")
                    + "sudo resize2fs " + device;
            if (request.getProgressListener() != null) {
                request.getProgressListener().report(10);
            }
            CommandResult result = run(request.getHost(), request.getSshPort(), request.getUserName(), request.getKeyMaterial(), cmd);
            // Checked whatever the resize result, so volumeDown tells the caller whether the
            // repository is still mounted even after a failure.
            CommandResult mounted = run(request.getHost(), request.getSshPort(), request.getUserName(), request.getKeyMaterial(),
                    "mountpoint -q " + mountPoint(request.getOsPath()));
            if (request.getProgressListener() != null) {
                request.getProgressListener().report(100);
            }
            return new ResizeRepositoryResponse()
                    .setSuccess(result.exitCode == 0)
                    .setVolumeDown(mounted.exitCode != 0)
                    .setReason(result.exitCode == 0 ? null : result.output);
        } catch (Throwable t) {
            // Every error, SSH failures included, is sent to the alerter and turned into an
            // unsuccessful response instead of propagating.
            alerter.error(t);
            return new ResizeRepositoryResponse().setSuccess(false).setReason(t.getMessage());
        }
    }

    /**
     * Block devices of the instance with no partitions, file system or LVM signature.
     */
    private List<String> freeDisks(String host, Integer port, String user, String key) throws VolumeManagerServiceException {
        // Lists whole disks with full paths, then keeps only those where lsblk shows no file
        // system type on the disk or its children and exactly one row, i.e. no partitions or child
        // devices; an LVM member shows an LVM2_member type and is skipped.
        CommandResult result = run(host, port, user, key,
                "lsblk -dpno NAME,TYPE | awk '$2==\"disk\"{print $1}' | while read d; do "
                        + "[ -z \"$(lsblk -no FSTYPE $d | tr -d '[:space:]')\" ] && [ $(lsblk -no NAME $d | wc -l) -eq 1 ] && echo $d; done");
        List<String> disks = new ArrayList<>();
        // A failed listing yields an empty list rather than an error, which callers then report as
        // too few free disks.
        if (result.exitCode == 0) {
            for (String line : result.output.split("\n")) {
                if (!line.trim().isEmpty()) {
                    disks.add(line.trim());
                }
            }
        }
        return disks;
    }

    private static String mountPoint(String osPath) {
        // Null, empty or a device path falls back to /repo: "/dev/xvdf" mounts at /repo, while
        // "/data/repo" is used as given.
        return osPath == null || osPath.isEmpty() || osPath.startsWith("/dev/") ? DEFAULT_MOUNT_POINT : osPath;
    }

    private static String shellQuote(String value) {
        // Wraps in single quotes and turns each embedded ' into '\'' (close, escaped quote,
        // reopen), e.g. it's becomes 'it'\''s'; null becomes ''.
        return "'" + (value == null ? "" : value.replace("'", "'\\''")) + "'";
    }

    private CommandResult run(String host, Integer port, String user, String keyMaterial, String command)
            throws VolumeManagerServiceException {
        // A new connection for each command; a null port means 22.
        Connection connection = new Connection(host, port == null ? 22 : port);
        try {
            connection.connect();
            // keyMaterial is the private key text; null gives an empty key, so authentication
            // fails and the specific exception is thrown.
            if (!connection.authenticateWithPublicKey(user, keyMaterial == null ? new char[0] : keyMaterial.toCharArray(), null)) {
                throw new VolumeManagerServiceException("SSH authentication to " + host + " failed");
            }
            Session session = connection.openSession();
            try {
                session.execCommand(command);
                // All of stdout is read before any stderr, so the text is stdout followed by
                // stderr; StreamGobbler buffers each stream in the background while the other is
                // read.
                String out = read(new StreamGobbler(session.getStdout())) + read(new StreamGobbler(session.getStderr()));
                // Output has ended by now, so the command is normally done; this covers the gap
                // before the exit status arrives, for up to thirty minutes.
                session.waitForCondition(ChannelCondition.EXIT_STATUS, COMMAND_TIMEOUT_MS);
                Integer exit = session.getExitStatus();
                // No exit status (timeout or closed channel) becomes -1, which every caller treats
                // as failure.
                return new CommandResult(exit == null ? -1 : exit, out);
            } finally {
                session.close();
            }
        } catch (VolumeManagerServiceException e) {
            // Rethrown as it is so the authentication message is not wrapped in the generic one
            // below.
            throw e;
        } catch (Throwable t) {
            // Any other error, I/O or runtime, is wrapped with the host name.
            throw new VolumeManagerServiceException("SSH to " + host + " failed", t);
        } finally {
            // Closed on every path, authentication failure included.
            connection.close();
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        // Decoded only after all bytes are in, so a multi-byte UTF-8 character split across two
        // buffer reads still decodes correctly.
        return out.toString(StandardCharsets.UTF_8);
    }
}
