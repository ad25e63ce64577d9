package com.company.product.libs.proxmox.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A NIC entry of a VM config, e.g. net0 = "virtio=BC:24:11:00:00:01,bridge=vmbr0,firewall=1,tag=10".
 */
@Getter
@Setter
@ToString
public class VirtualNic {
	/** Config key, e.g. "net0". */
	private String name;
	/** The leading "model=MAC" part, which identifies the NIC in the config string. */
	private String uuid;
	private String model;
	private String mac;
	private String bridge;
	private String firewall;
	private String rate;
	private String tag;
	private String linkDown;

	/**
	 * Parses one netN value. Options other than the known ones are ignored.
	 */
	public static VirtualNic parse(String name, String value) {
		VirtualNic nic = new VirtualNic();
		nic.setName(name);
		if (value == null) {
			return nic;
		}
		String[] parts = value.split(",");
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i].trim();
			int eq = part.indexOf('=');
			String key = eq < 0 ? part : part.substring(0, eq);
			String val = eq < 0 ? null : part.substring(eq + 1);
			switch (key) {
				case "bridge" -> nic.setBridge(val);
				case "firewall" -> nic.setFirewall(val);
				case "rate" -> nic.setRate(val);
				case "tag" -> nic.setTag(val);
				case "link_down" -> nic.setLinkDown(val);
				case "macaddr" -> nic.setMac(val);
				default -> {
					if (i == 0) {
						nic.setUuid(part);
						nic.setModel(key);
						if (val != null) {
							nic.setMac(val);
						}
					}
				}
			}
		}
		return nic;
	}
}
