package com.company.product.services.rts.msad.core.model;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A user recovered by the Active Directory recovery script, with the password it was given when
 * the recovery was asked to change passwords (read from the script's JSON response, shown in the
 * recovered-users report).
 */
@Data
@NoArgsConstructor
public class MsAdUserInfo {

    private String name;
    private String samAccountName;
    private String distinguishedName;
    @ToString.Exclude
    private String password;
}
