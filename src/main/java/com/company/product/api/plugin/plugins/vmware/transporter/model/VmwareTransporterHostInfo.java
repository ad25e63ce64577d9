package com.company.product.api.plugin.plugins.vmware.transporter.model;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A transporter that runs as a VMware appliance, with the machine it runs in.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class VmwareTransporterHostInfo extends TransporterHostInfo {

	private String vmMorId;

	private boolean hotAddSupported;
}
