package com.company.product.hypervisors.netapp.discovery.core.call;

import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Request to create {@link NetAppDiscoveryItem}.
 *
 * @see NetAppDiscoveryItem
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateNetAppDiscoveryItemRequest {

	/**
	 * Set name for a new {@link NetAppDiscoveryItem}.
	 */
	private String name;

	/**
	 * Set host for a new {@link NetAppDiscoveryItem}.
	 */
	private String host;

	/**
	 * Set username for a new {@link NetAppDiscoveryItem}.
	 */
	private String username;

	/**
	 * Set password for a new {@link NetAppDiscoveryItem}.
	 */
	private String password;

	/**
	 * Set {@link NetAppDiscoveryItem.PROTOCOL_TYPE} for a new {@link NetAppDiscoveryItem}.
	 */
	private NetAppDiscoveryItem.PROTOCOL_TYPE protocolType;

	/**
	 * Set port for a new {@link NetAppDiscoveryItem}.
	 */
	private Integer port;
}
