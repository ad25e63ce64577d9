/*
 * Pairs a count of virtual machines with a count of VM templates; Lombok generates the
 * all-arguments constructor, getters and setters.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.call;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor
@Getter
@Setter
public class CountVmTypesResponse {
    private int vmCount;
    private int vmTemplateCount;
}
