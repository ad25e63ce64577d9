package com.company.product.services.authentication.core.ldap.dto;

import javax.naming.directory.SearchResult;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A user entry found in a domain, with the domain name to use when the entry names none.
 */
@Getter
@AllArgsConstructor
public class CompositeLdapUserDataDomain {

  private final SearchResult searchResult;
  private final String defaultDomainName;
}
