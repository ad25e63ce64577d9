package com.company.product.services.security.ad.adgroup.core.call;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Delete the Active Directory groups {@code ids} with their child groups and users.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class DeleteADGroupsRequest {

    private Long[] ids;
}
