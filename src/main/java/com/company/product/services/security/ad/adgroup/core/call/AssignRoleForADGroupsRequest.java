package com.company.product.services.security.ad.adgroup.core.call;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Give the role {@code roleId} to the Active Directory groups {@code ids} (their members sign in with it).
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class AssignRoleForADGroupsRequest {

    private Long[] ids;
    private Long roleId;
}
