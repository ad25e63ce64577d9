package com.company.product.api.hypervisors.physical.bmr.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Download of the recovery ISO: how the booted machine reaches this server and whether the ISO is
 * streamed to the browser (local) or written to a file.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class GetIsoRequestDto {
    private String directorHost;
    private Integer directorPort;
    private boolean local;
}
