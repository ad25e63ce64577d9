package com.company.product.services.authentication.core.call;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Whether the groups of an Active Directory integration are used by no other tenant of the same domain.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CheckAdIntegrationUniquenessResponse {

  private boolean unique;
  /** one of the groups mapped to administrators is already used elsewhere */
  private boolean adminGroupsNotUnique;
}
