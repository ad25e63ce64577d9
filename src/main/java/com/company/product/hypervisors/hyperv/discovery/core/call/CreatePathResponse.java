package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.Path;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The recorded location; created is false when it was recorded before.
 */
@Getter
@AllArgsConstructor
public class CreatePathResponse {
    private final Path path;
    private final boolean created;
}
