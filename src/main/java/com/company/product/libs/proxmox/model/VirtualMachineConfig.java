package com.company.product.libs.proxmox.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A QEMU VM: its config (GET /nodes/{node}/qemu/{vmid}/config) joined with its node and current
 * status. Entries of /cluster/resources?type=vm fill only vmId, node, name and status.
 */
@Getter
@Setter
@ToString
public class VirtualMachineConfig {

	/** Config keys of disk devices: ide0..3, sata0..5, scsi0..30, virtio0..15, efidisk0, tpmstate0. */
	public static final Pattern DISK_KEY = Pattern.compile("^(ide|sata|scsi|virtio)\\d+$|^efidisk0$|^tpmstate0$");
	public static final Pattern NIC_KEY = Pattern.compile("^net\\d+$");

	private Long vmId;
	private String node;
	private String name;
	/** running or stopped. */
	private String status;
	private String uuid;
	/** SMBIOS type 1 settings, e.g. "uuid=1f0e...". */
	private String smbios1;
	private int cores = 1;
	private int sockets = 1;
	/** Memory in MiB. */
	private Long memory;
	private String osType;
	/** Guest agent setting, e.g. "1" or "enabled=1,fstrim_cloned_disks=1". */
	private String agent;
	private String lock;
	private Integer template;
	/** The resource pool the machine is in (cluster resources), null for none. */
	private String pool;
	private List<VirtualNic> networks = new ArrayList<>();
	/** Disk config entries by key, e.g. scsi0 = "local-lvm:vm-100-disk-0,size=32G". */
	private Map<String, String> disks = new LinkedHashMap<>();

	/**
	 * The agent counts as disabled when it is not set or its enabled flag is 0.
	 */
	public boolean isAgentDisabled() {
		if (agent == null || agent.isBlank()) {
			return true;
		}
		for (String part : agent.split(",")) {
			String p = part.trim();
			if (p.equals("0") || p.equals("enabled=0")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the uuid out of an smbios1 value; null when it has none.
	 */
	public static String uuidOfSmbios(String smbios1) {
		if (smbios1 == null) {
			return null;
		}
		for (String part : smbios1.split(",")) {
			String p = part.trim();
			if (p.startsWith("uuid=")) {
				return p.substring(5);
			}
		}
		return null;
	}
}
