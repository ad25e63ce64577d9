package com.company.product.api.plugin.features.repository.model;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A network adapter of a backed-up machine, as stored in its savepoint.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class PboNic {

	private String identifier;

	private String name;

	private String macAddress;

	private String network;
}
