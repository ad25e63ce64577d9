package com.company.product.services.authentication.core.model;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A tenant's Active Directory sign-in settings: the domain, the preferred domain controller and the groups (comma
 * separated) whose members sign in as administrators or guests.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class AdIntegrationState {

  private String tid;
  private boolean enabled;
  private String domainName;
  private String preferredDc;
  private String groupsMappedToAdmin;
  private String groupsMappedToGuest;
}
