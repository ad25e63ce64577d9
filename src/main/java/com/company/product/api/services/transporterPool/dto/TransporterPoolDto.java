package com.company.product.api.services.transporterPool.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A transporter pool as the console shows it.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class TransporterPoolDto {

    private Long id;
    private String name;
    private String description;
}
