package com.company.product.api.services.userrole.user.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A user as the console edits it (e.g. a tenant's administrator, created with the tenant). The password is sent
 * only when it is set or changed.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class UserDto {

    private Long id;
    private String login;
    private String fullName;
    private String email;
    private String password;
    private String description;
    private Long roleId;
    private boolean disabled;
    private boolean twoFaEnabled;
}
