/*
 * Holds the detailed load of each transporter as one list, set once by the generated constructor.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.core.dto.TransporterDetailedLoad;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor @Getter
public class TransporterListLoadResponse {
    private final List<TransporterDetailedLoad> detailedLoad;
}
