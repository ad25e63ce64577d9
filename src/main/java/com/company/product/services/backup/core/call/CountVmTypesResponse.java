/*
 * An immutable pair of counts, set once through the generated two-argument constructor, with value
 * equality over both fields.
 */
package com.company.product.services.backup.core.call;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Number of VMs and VM templates.
 */
@Getter
@RequiredArgsConstructor()
@EqualsAndHashCode()
@ToString()
public class CountVmTypesResponse {

    private final int vmCount;
    private final int vmTemplateCount;

}
