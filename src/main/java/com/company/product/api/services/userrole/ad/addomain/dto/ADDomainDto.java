package com.company.product.api.services.userrole.ad.addomain.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.Collection;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * An Active Directory domain as the console shows and edits it. The password is only sent by the console; the
 * placeholder "$FAKE_PASSWORD$" keeps the stored one.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class ADDomainDto {

    private Long id;
    private String domainName;
    private String preferredDc;
    private String username;
    private String password;
    private boolean useLdaps;
    /** the groups to integrate, comma separated */
    private String integratedGroups;
    private int refreshInMinutes;
    private boolean changeExistingPreferredDc;

    private boolean locked;
    private Collection<ApiConstants.LOCK_REASON> lockReasons;
    private boolean disabled;
    private boolean connected;

    private Long alertErrorCode;
    private String alertTitle;
    private String alertDescription;
}
