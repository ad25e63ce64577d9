package com.company.product.libs.proxmox.exception;

/**
 * The requested Proxmox object (node, VM, ...) does not exist. Not a subclass of
 * ProxmoxException: callers catch both types side by side.
 */
public class ProxmoxNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public ProxmoxNotFoundException(String message) {
		super(message);
	}
}
