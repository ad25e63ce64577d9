package com.company.product.libs.proxmox.exception;

/**
 * Failure of a call to the Proxmox VE API.
 */
public class ProxmoxException extends Exception {

	private static final long serialVersionUID = 1L;

	public ProxmoxException(String message) {
		super(message);
	}

	public ProxmoxException(String message, Throwable cause) {
		super(message, cause);
	}

	public ProxmoxException(Throwable cause) {
		super(cause);
	}
}
