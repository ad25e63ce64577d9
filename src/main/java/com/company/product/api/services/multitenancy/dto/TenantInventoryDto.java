package com.company.product.api.services.multitenancy.dto;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The inventory of the master tenant chosen for a tenant: per hypervisor type (its value, e.g. "VMWARE"), the
 * selected inventory nodes (maps with "vid", "children", "excludeVids" ... as the inventory tree sends them).
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class TenantInventoryDto {

    private Map<String, List> inventories = new LinkedHashMap<>();
}
