package com.company.product.api.services.userrole.ad.addomain.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * An Active Directory domain in a selection list.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ADDomainShortDto {

    private Long id;
    private String name;
}
