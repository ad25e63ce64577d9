package com.company.product.hypervisors.physical.transporter.core.call;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.services.transporter.core.call.UpdateTransporterRequest;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An edit of a physical machine transporter; a machine or an Oracle RMAN discovery item given
 * here is added to its deployment info.
 */
@Accessors(chain = true)
@Getter
@Setter
@NoArgsConstructor
public class UpdatePhysicalTransporterRequest extends UpdateTransporterRequest {

    private PhysicalMachine physicalMachine;
    private OracleRmanDiscoveryItem oracleRmanDiscoveryItem;
}
