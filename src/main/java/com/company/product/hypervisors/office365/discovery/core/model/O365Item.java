package com.company.product.hypervisors.office365.discovery.core.model;

import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;

import java.util.Set;

/**
 * A Microsoft 365 object that licensing looks at: mailboxes, OneDrives, sites, groups, teams and
 * channels. Each is known to Microsoft by its guid and yields the licensed units (users) it uses.
 */
public interface O365Item {

    /**
     * The object's id in Microsoft Graph.
     */
    String getGuid();

    /**
     * The users this object counts against the licence; empty when it counts none.
     */
    Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers();
}
