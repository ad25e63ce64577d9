package com.company.product.libs.proxmox.exception;

/**
 * The Proxmox user name or password was rejected (HTTP 401).
 */
public class AuthInvalidException extends ProxmoxException {

	private static final long serialVersionUID = 1L;

	public AuthInvalidException(String message) {
		super(message);
	}

	public AuthInvalidException(String message, Throwable cause) {
		super(message, cause);
	}
}
