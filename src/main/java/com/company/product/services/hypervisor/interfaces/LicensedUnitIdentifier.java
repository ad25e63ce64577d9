/*
 * Value object that names one licensed unit by hypervisor type, unit type and identifier, together
 * with the set of vids it protects. Equality and hashing use only those three identifying fields,
 * so the vid set, description and resource name never affect them.
 */
package com.company.product.services.hypervisor.interfaces;

import com.company.product.constants.CommonConstants;
import com.company.product.utils.CollectionUtils;

import java.util.Objects;
import java.util.Set;

import lombok.Data;

@Data
public class LicensedUnitIdentifier {
    private CommonConstants.HvType hvType;

    private String type;

    private String identifier;

    private Set<String> protectedVids;

    private String description;

    private String resourceName;

    /**
     * The description starts equal to resourceName, and the vid set starts with the single given
     * vid.
     */
    public LicensedUnitIdentifier(CommonConstants.HvType hvType, String type, String identifier, String resourceName, String protectedVid) {
        this.hvType = hvType;
        this.type = type;
        this.identifier = identifier;
        this.resourceName = resourceName;
        this.description = resourceName;
        this.protectedVids = CollectionUtils.set(protectedVid);
    }

    /**
     * Adds to the existing set, so vids that are already present are not added twice.
     */
    public void addProtectedVids(Set<String> protectedVids) {
        this.protectedVids.addAll(protectedVids);
    }

    /**
     * Example: an hvType that prints as H, type vm and identifier 42 give H_vm_42.
     */
    public String toUuid() {
        return this.hvType.toString() + "_" + this.type + "_" + this.identifier;
    }

    @Override
    public boolean equals(Object comparedObject) {
        // Check for reference equality.
        if (this == comparedObject) {
            return true;
        }

        if (comparedObject == null || getClass() != comparedObject.getClass()) {
            return false;
        }

        LicensedUnitIdentifier otherIdentifier = (LicensedUnitIdentifier) comparedObject;

        return this.toUuid().equals(otherIdentifier.toUuid());
    }

    @Override
    public int hashCode() {
        return Objects.hash(hvType, type, identifier);
    }
}
