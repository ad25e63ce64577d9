package com.company.product.libs.proxmox.exception;

/**
 * The target host cannot be reached or is not a Proxmox VE server.
 */
public class InvalidTargetHostException extends ProxmoxException {

	private static final long serialVersionUID = 1L;

	public InvalidTargetHostException(String message) {
		super(message);
	}

	public InvalidTargetHostException(String message, Throwable cause) {
		super(message, cause);
	}
}
