/*
 * Serializable bundle of per-host usage, allocation info keyed by string, and overall usage;
 * Lombok adds accessors, equality and an all-field constructor.
 */
package com.company.product.services.licensing.allocation.model;

import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SupportData implements Serializable {

    private Map<String, UsedHostInfo>    hostToInfo;
    private Map<String, AllocationInfo>  tenantAllocationInfo;
    private UsageInfo                    usageInfo;

}
