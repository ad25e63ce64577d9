/*
 * Reconciles the disk records of a stored VM with the disk entries of its Proxmox config. Each
 * entry that is not a CD-ROM is matched by its config key to an existing disk or a new one, and
 * gets its volume, size and storage. A disk is valid when that storage is supported, and a TPM
 * state disk also needs host snapshot support for its storage type. Disks whose key no longer
 * appears are then removed, so the list mirrors the config.
 */
package com.company.product.hypervisors.proxmox.discovery.core.services;

import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Keeps the disks of a Proxmox VM record in line with its config. A disk entry looks like
 * "local-lvm:vm-100-disk-0,size=32G"; CD-ROM entries are not disks.
 */
@Service("ProxmoxVirtualDiskService")
public class VirtualDiskService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private StorageService storageService;

    /**
     * Adds, updates and drops the VM's disks (the VM's disk list must be initialized). Returns
     * whether every disk is on a storage the backup can work with.
     */
    public boolean update(VirtualMachineConfig config, ProxmoxDiscoveryItem di, VirtualMachine vm, DateTime timestamp)
            throws ProxmoxDiscoveryServiceException {
        try {
            // Starts true and is ANDed with every disk's validity, so one unsupported disk makes
            // the result false, while a config with no disks gives true.
            boolean supported = true;
            // Config keys handled in this pass; any disk on the VM whose uuid is not here is
            // dropped below, including one whose entry has become a CD-ROM.
            List<String> seen = new ArrayList<>();
            for (Map.Entry<String, String> entry : config.getDisks().entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (value == null || value.contains("media=cdrom")) {
                    continue;
                }
                // The volume is the text before the first comma, and the storage name is the part
                // of it before the colon, e.g. "local-lvm" from "local-lvm:vm-100-disk-0"; a
                // volume with no colon leaves the name null, which makes the disk invalid.
                String volume = value.split(",")[0];
                String storageName = volume.contains(":") ? volume.substring(0, volume.indexOf(':')) : null;
                long sizeKb = parseSizeInKb(value);

                // The config key, e.g. "scsi0", serves as the disk's uuid, so a disk keeps its
                // record across runs for as long as its key stays the same.
                VirtualDisk disk = find(vm.getVirtualDisks(), key);
                if (disk == null) {
                    disk = new VirtualDisk().setUuid(key).setInstalledInVm(vm);
                    vm.getVirtualDisks().add(disk);
                }
                ProxmoxStorage storage = storageName == null || vm.getHost() == null ? null
                        : storageService.getByName(vm.getHost(), storageName);
                boolean valid = storage != null && ProxmoxUtils.isSupportedStorage(storage);
                // Only reached when storage is non-null, which needs a non-null host, so reading
                // the host's version here cannot hit a null host.
                if (valid && key.startsWith("tpmstate")) {
                    valid = ProxmoxUtils.isHostSnapshotSupportedForTpmDisk(vm.getHost().getVersion(), storage.getType());
                }
                if (!valid) {
                    alerter.l7warn("proxmox.services.disk.unsupported", vm.getName(), key, volume);
                }
                supported &= valid;
                disk.setName(volume).setCapacityInKb(sizeKb).setAllocatedInKb(sizeKb)
                    .setStorage(storage).setValid(valid).setUpdated(timestamp);
                seen.add(key);
            }
            for (Iterator<VirtualDisk> it = vm.getVirtualDisks().iterator(); it.hasNext();) {
                if (!seen.contains(it.next().getUuid())) {
                    it.remove();
                }
            }
            return supported;
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    private static VirtualDisk find(List<VirtualDisk> disks, String uuid) {
        for (VirtualDisk disk : disks) {
            if (uuid.equals(disk.getUuid())) {
                return disk;
            }
        }
        return null;
    }

    /**
     * The size option in KiB: "size=32G" gives 33554432, "size=512M" 524288; 0 when absent.
     */
    static long parseSizeInKb(String value) {
        for (String part : value.split(",")) {
            String p = part.trim();
            if (!p.startsWith("size=")) {
                continue;
            }
            String size = p.substring(5).toUpperCase();
            // A value ending in a digit has no unit letter and falls to the default branch as
            // bytes, e.g. "size=4194304" gives 4096; an unknown letter is stripped and lands there
            // too.
            char unit = size.isEmpty() ? 'K' : size.charAt(size.length() - 1);
            String number = Character.isDigit(unit) ? size : size.substring(0, size.length() - 1);
            double n = Double.parseDouble(number);
            return switch (unit) {
                case 'T' -> (long) (n * 1024 * 1024 * 1024);
                case 'G' -> (long) (n * 1024 * 1024);
                case 'M' -> (long) (n * 1024);
                case 'K' -> (long) n;
                default -> (long) (n / 1024);
            };
        }
        return 0L;
    }
}
