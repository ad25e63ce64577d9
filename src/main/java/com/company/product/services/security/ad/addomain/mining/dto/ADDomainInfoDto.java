/*
 * Mutable holder of one AD domain's settings (name, preferred DC, credentials, groups, refresh
 * interval, LDAPS flag); Lombok setters return the object for chaining, and
 * changeExistingPreferredDc starts true while the other booleans start false.
 */
package com.company.product.services.security.ad.addomain.mining.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ADDomainInfoDto {
    private String domainName;
    private String preferredDc;
    private String username;
    private String password;
    private String integratedGroups;
    private int refreshInMinutes;
    private boolean useLdaps;
    private boolean changeExistingPreferredDc = true;
    private boolean locked;
}
