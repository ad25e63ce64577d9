// Stand-in for the program maker's controller library (com.nakivo.nbr.controller), which no registry serves.
// Minimal own code: only the members the job run engine calls.
package com.nakivo.nbr.controller.vmware.realtime.replication.utils;

import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualMachineConfigInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers of the real-time replication client: request tokens, VM configuration for the journal
 * service, journal disk names and lock names.
 */
public final class RealtimeReplicationUtils {

    /** the files of a replica's journal */
    private static final Set<String> JOURNAL_DISKS = new HashSet<>(Arrays.asList("journal.vmdk", "block.vmdk", "frame.vmdk", "index.vmdk"));

    private RealtimeReplicationUtils() {
    }

    /**
     * A token that proves a request comes from the holder of the pre-shared key: the Base64 of
     * HMAC-SHA256 over the command with the key. Without a key the token is empty.
     */
    public static String createSecurityToken(byte[] preSharedKey, Object command) {
        if (preSharedKey == null || preSharedKey.length == 0) {
            return "";
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(preSharedKey, "HmacSHA256"));
            byte[] digest = mac.doFinal(String.valueOf(command).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The VM configuration the journal service needs, as Base64 text: the VM name and, for each
     * selected disk (comma separated file names, all disks when empty), its key, capacity and file.
     */
    public static String encodeVmConfig(VirtualMachineConfigInfo config, String selectedDisks) {
        List<String> selected = selectedDisks == null || selectedDisks.isBlank() ? List.of() : Arrays.asList(selectedDisks.split(","));
        StringBuilder text = new StringBuilder("name=").append(config.getName()).append('\n');
        for (VirtualDevice device : config.getHardware().getDevice()) {
            if (device instanceof VirtualDisk disk && disk.getBacking() instanceof VirtualDeviceFileBackingInfo backing
                    && (selected.isEmpty() || selected.contains(backing.getFileName()))) {
                text.append("disk=").append(disk.getKey()).append(';').append(disk.getCapacityInKB()).append(';')
                        .append(backing.getFileName()).append('\n');
            }
        }
        return Base64.getEncoder().encodeToString(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The name of the lock that keeps a replica from being failed over twice at once.
     */
    public static String getFailoverReplicaLockIdentifier(String replicaVid) {
        return "realtime-replica-failover:" + replicaVid;
    }

    /**
     * Whether the disk file is one of a replica's journal disks.
     */
    public static boolean isJournalDisk(String fileName) {
        if (fileName == null) {
            return false;
        }
        String name = fileName.contains("]") ? fileName.substring(fileName.lastIndexOf(']') + 1).trim() : fileName;
        return JOURNAL_DISKS.contains(Paths.get(name).getFileName().toString());
    }
}
