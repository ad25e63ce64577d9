/*
 * Pairs two ProtectionInfoDto tables, one for protected items and one for unprotected items, each
 * with its own title and a separate noProtectedTitle or noUnprotectedTitle string.
 */
package com.company.product.services.reporting.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@Accessors(chain = true)
public class ProtectedHypervisorInfoDto {

  private String protectedTitle;
  private String noProtectedTitle;
  private ProtectionInfoDto protectedItemsInfo;
  private String unprotectedTitle;
  private String noUnprotectedTitle;
  private ProtectionInfoDto unprotectedItemsInfo;

}
