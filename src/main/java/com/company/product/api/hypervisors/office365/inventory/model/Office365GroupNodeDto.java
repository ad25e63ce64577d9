package com.company.product.api.hypervisors.office365.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import java.util.Set;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Inventory node of a Microsoft 365 group.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class Office365GroupNodeDto extends InventoryNodeImpl {
    /** Licensed users (licensed unit uuids) this object counts. */
    private Set<String> licensedUnitIds;
    /** The vid of the Microsoft 365 account. */
    private String discoveryItemVid;
    private String guid;
    private String mail;
    private String primarySmtpAddress;
    private boolean mailEnabled;

    public Office365GroupNodeDto(Set<String> licensedUnitIds, String discoveryItemVid, String guid, String mail, String primarySmtpAddress, boolean mailEnabled) {
        this.licensedUnitIds = licensedUnitIds;
        this.discoveryItemVid = discoveryItemVid;
        this.guid = guid;
        this.mail = mail;
        this.primarySmtpAddress = primarySmtpAddress;
        this.mailEnabled = mailEnabled;
    }

    private String description;

    // Covariant forms of the base setters, so a chain can go on with this node's own setters.
    @Override
    public Office365GroupNodeDto setIdentifier(Long identifier) {
        super.setIdentifier(identifier);
        return this;
    }

    @Override
    public Office365GroupNodeDto setVid(String vid) {
        super.setVid(vid);
        return this;
    }

    @Override
    public Office365GroupNodeDto setName(String name) {
        super.setName(name);
        return this;
    }
}
