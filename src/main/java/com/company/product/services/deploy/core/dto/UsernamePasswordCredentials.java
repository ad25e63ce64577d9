package com.company.product.services.deploy.core.dto;

/**
 * Sign in with user name and password.
 */
public class UsernamePasswordCredentials extends EntranceCredentials {

    public UsernamePasswordCredentials(String username, String password) {
        super(username, password);
    }
}
