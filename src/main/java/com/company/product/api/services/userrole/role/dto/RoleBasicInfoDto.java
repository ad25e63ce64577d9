package com.company.product.api.services.userrole.role.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A role in a selection list: its id, name and the kind of tenant it belongs to.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class RoleBasicInfoDto {

    private Long id;
    private String name;
    private String description;
    private ApiConstants.TENANT_TYPE tenantType;
    private boolean administrator;
    private boolean builtin;
}
