package com.company.product.services.hypervisor.core.dto;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A tenant's copy of an inventory item that is to be deleted because its master item was unassigned
 * or removed; {@code removingParent} is the copy whose removal takes this item along (null when the
 * item itself is removed).
 */
@Getter
@ToString
@AllArgsConstructor
public class DeletedAssignedItem {

    private final Identifiable item;
    private final CanAssignToTenant removingParent;
    private final String tenantUuid;
}
