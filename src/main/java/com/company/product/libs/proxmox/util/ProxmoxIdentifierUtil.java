package com.company.product.libs.proxmox.util;

/**
 * Identifiers of Proxmox VMs as the plugins report them: the vmid alone ("101") or qualified by
 * its node ("pve1/101", "pve1:101").
 */
public class ProxmoxIdentifierUtil {

	private ProxmoxIdentifierUtil() {
	}

	/**
	 * The vmid of an identifier, or null for a null or empty one.
	 * @throws NumberFormatException when the last part is not a number
	 */
	public static Long getVmIdAsLong(String identifier) {
		if (identifier == null || identifier.isBlank()) {
			return null;
		}
		String id = identifier.trim();
		int sep = Math.max(id.lastIndexOf('/'), id.lastIndexOf(':'));
		return Long.valueOf(sep < 0 ? id : id.substring(sep + 1));
	}

}
