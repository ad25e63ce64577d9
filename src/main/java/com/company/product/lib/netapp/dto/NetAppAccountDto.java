package com.company.product.lib.netapp.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A cluster account (/api/security/accounts) and its role.
 */
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class NetAppAccountDto extends NetAppDto {
    private NetAppDto role;
}
