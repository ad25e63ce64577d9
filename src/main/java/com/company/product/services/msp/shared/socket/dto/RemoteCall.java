/*
 * Serializable, chain-settable holder for one remote call: action and method names, an untyped
 * parameters object, a tenant uuid and socket metadata.
 */
package com.company.product.services.msp.shared.socket.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RemoteCall implements Serializable {

	private static final long serialVersionUID = 268153920056397705L;

	private String action;
	private String method;
	private Object parameters;
	private String tenantUuid;
	private SocketCallMetadata socketCallMetadata;
}
