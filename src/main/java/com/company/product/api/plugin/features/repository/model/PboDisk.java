package com.company.product.api.plugin.features.repository.model;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A virtual disk of a backed-up machine, as stored in its savepoint.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class PboDisk {

	private String identifier;

	private String name;

	private Long capacityKb;

	private Boolean isRoot;

	private String controllerType;

	private Integer unitNumber;
}
