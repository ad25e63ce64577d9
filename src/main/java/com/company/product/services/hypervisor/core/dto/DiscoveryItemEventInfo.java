/*
 * Lombok-generated getters and chained setters over a name plus an untyped item type and title.
 */
package com.company.product.services.hypervisor.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class DiscoveryItemEventInfo {
	private String name;
	private Object itemType;
	private Object title;
}
