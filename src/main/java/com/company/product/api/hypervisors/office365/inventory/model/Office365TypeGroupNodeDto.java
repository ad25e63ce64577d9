package com.company.product.api.hypervisors.office365.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Inventory node of a type group (Mailboxes, OneDrive, Sites, Teams...) of a Microsoft 365 account.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class Office365TypeGroupNodeDto extends InventoryNodeImpl {

    public Office365TypeGroupNodeDto(Long identifier, String name) {
        super(identifier, name);
    }
}
