package com.company.product.services.job.management.core.call;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Whether the checked job refers to the checked item.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CheckJobContainsReferencesResponse {

    private boolean containsReferences;
}
