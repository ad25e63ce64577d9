package com.company.product.api.services.msp.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The MSP's name and contact details, which the MSP console pushes to its remote tenants.
 */
@Data
@Accessors(chain = true)
public class UpdateMspContactInfoDto {

    private String name;
    private String contactEmail;
    private String contactPhone;
    private String website;
}
