package com.company.product.libs.proxmox.exception;

/**
 * The Proxmox user has no permission for the requested path (HTTP 403).
 */
public class AccessForbiddenException extends ProxmoxException {

	private static final long serialVersionUID = 1L;

	public AccessForbiddenException(String message) {
		super(message);
	}

	public AccessForbiddenException(String message, Throwable cause) {
		super(message, cause);
	}
}
