package com.company.product.api.hypervisors.aws.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Inventory node of an EC2 instance. hasTransporter tells whether its region has a transporter
 * that can process it (for a marketplace instance, one of its own platform).
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class Ec2InstanceNodeDto extends InventoryNodeImpl {

    private boolean hasTransporter;

    public Ec2InstanceNodeDto(Long identifier, String name) {
        super(identifier, name);
    }
}
