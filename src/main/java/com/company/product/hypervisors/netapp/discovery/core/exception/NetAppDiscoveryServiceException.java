package com.company.product.hypervisors.netapp.discovery.core.exception;

import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.services.core.service.GenericServiceException;

import lombok.Getter;
import lombok.Setter;

/**
 * {@link GenericServiceException} that could have a related {@link NetAppDiscoveryItem}, that is somehow related to this {@link GenericServiceException} occurrence.
 *
 * @see NetAppDiscoveryItem
 */
@Getter
@Setter
public class NetAppDiscoveryServiceException extends GenericServiceException {

	/**
	 * May be null when the failure is not tied to one item. The constructor takes only the cause,
	 * so the item is set afterwards through the setter.
	 */
	private NetAppDiscoveryItem discoveryItem;

	public NetAppDiscoveryServiceException(Throwable cause) {
		super(cause);
	}
}
