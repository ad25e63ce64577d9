package com.company.product.api.services.multitenancy.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A tenant label as the console shows it.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class LabelDto {

    private Long id;
    private String name;
}
