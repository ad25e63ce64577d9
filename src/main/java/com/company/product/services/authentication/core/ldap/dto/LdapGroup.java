package com.company.product.services.authentication.core.ldap.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A group read from a domain: its common name, its SID and the common name of the group it is a member of.
 */
@Getter
@ToString
@AllArgsConstructor
public class LdapGroup {

  private final String name;
  private final String sid;
  private final String parentGroup;
}
