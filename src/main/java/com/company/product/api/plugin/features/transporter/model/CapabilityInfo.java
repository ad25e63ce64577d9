/*
 * Holds what a transporter reports about its platform: operating system, version, architecture and
 * two support flags, in Serializable form.
 */
package com.company.product.api.plugin.features.transporter.model;

import java.io.Serializable;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * What a transporter reports about itself.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class CapabilityInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String os;

	private String osVersion;

	private String architecture;

	private boolean vmAgent;

	private boolean tapeSupported;
}
