package com.company.product.api.hypervisors.office365.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Inventory node of a folder of an Exchange Online mailbox.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class ExchangeFolderNodeDto extends InventoryNodeImpl {
    /** The vid of the mailbox the folder belongs to. */
    private String mailboxVid;

    public ExchangeFolderNodeDto(String mailboxVid) {
        this.mailboxVid = mailboxVid;
    }
}
