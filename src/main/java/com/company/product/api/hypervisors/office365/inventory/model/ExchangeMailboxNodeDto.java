package com.company.product.api.hypervisors.office365.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import java.util.Set;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Inventory node of an Exchange Online mailbox.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class ExchangeMailboxNodeDto extends InventoryNodeImpl {
    /** Licensed users (licensed unit uuids) this object counts. */
    private Set<String> licensedUnitIds;
    /** The vid of the Microsoft 365 account. */
    private String discoveryItemVid;
    /** Mailbox size in bytes. */
    private Long size;
    private String guid;
    private String userPrincipalName;
    private boolean hasLicense;
    /** The mailbox cannot be read through the Graph REST API. */
    private boolean restNotSupported;
    private String userType;
    private String mailboxType;
    /** A group mailbox whose group has no members. */
    private boolean hasNoMember;

    public ExchangeMailboxNodeDto(Set<String> licensedUnitIds, String discoveryItemVid, Long size, String guid, String userPrincipalName, boolean hasLicense, boolean restNotSupported, String userType, String mailboxType, boolean hasNoMember) {
        this.licensedUnitIds = licensedUnitIds;
        this.discoveryItemVid = discoveryItemVid;
        this.size = size;
        this.guid = guid;
        this.userPrincipalName = userPrincipalName;
        this.hasLicense = hasLicense;
        this.restNotSupported = restNotSupported;
        this.userType = userType;
        this.mailboxType = mailboxType;
        this.hasNoMember = hasNoMember;
    }

    /** USER or GROUP. */
    private String ownerType;
}
