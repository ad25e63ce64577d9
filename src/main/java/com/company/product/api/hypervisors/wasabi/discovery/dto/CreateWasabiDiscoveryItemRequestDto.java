package com.company.product.api.hypervisors.wasabi.discovery.dto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A new Wasabi account: its keys and the regions it is limited to (none for all).
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CreateWasabiDiscoveryItemRequestDto {

    private String name;
    private List<String> regions;
    private String accessKey;
    private String secretAccessKey;
}
