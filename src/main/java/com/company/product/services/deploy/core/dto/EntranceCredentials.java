package com.company.product.services.deploy.core.dto;

/**
 * How the server signs in to a remote host it deploys to: a user name with a password, or with a private key.
 */
public abstract class EntranceCredentials {

    private final String username;
    private final String password;

    protected EntranceCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    /**
     * The password, or for a private key the key's passphrase; may be null.
     */
    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        // the password stays out of logs
        return getClass().getSimpleName() + "{username='" + username + "'}";
    }
}
