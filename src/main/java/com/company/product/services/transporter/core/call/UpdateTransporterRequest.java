package com.company.product.services.transporter.core.call;

import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Change a stored transporter: the id (inherited) names it, the other fields carry its new settings. A hypervisor
 * part extends it with the settings of its deployment section.
 */
@NoArgsConstructor
@Accessors(chain = true)
public class UpdateTransporterRequest extends AddTransporterRequest {
}
