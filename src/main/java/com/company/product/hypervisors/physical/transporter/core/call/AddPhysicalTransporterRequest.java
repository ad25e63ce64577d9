/*
 * Request for adding a transporter to a physical machine, with an optional Oracle RMAN discovery
 * item, on top of AddTransporterRequest's fields; Lombok supplies getters, a no-argument
 * constructor and chained setters that return this.
 */
package com.company.product.hypervisors.physical.transporter.core.call;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.services.transporter.core.call.AddTransporterRequest;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
@NoArgsConstructor
public class AddPhysicalTransporterRequest extends AddTransporterRequest {

    private PhysicalMachine physicalMachine;
    private OracleRmanDiscoveryItem oracleRmanDiscoveryItem;

}
