/*
 * Answers whether a transporter is available, along with availability details keyed by string.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.api.plugin.features.transporter.model.AvailabilityInfo;

import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class TransporterAvailableForResponse {
    /**
     * Because the name starts with "is", Lombok names the getter isTransporterAvailable().
     */
    private final boolean isTransporterAvailable;
    private final Map<String, AvailabilityInfo> availabilityInfo;
}
