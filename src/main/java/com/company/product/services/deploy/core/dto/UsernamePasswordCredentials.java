package com.company.product.services.deploy.core.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Sign-in with a user name and password.
 */
@Getter
@AllArgsConstructor
public class UsernamePasswordCredentials implements EntranceCredentials {
    private final String username;
    private final String password;

    @Override
    public String toString() {
        return "UsernamePasswordCredentials[username=" + username + "]";
    }
}
