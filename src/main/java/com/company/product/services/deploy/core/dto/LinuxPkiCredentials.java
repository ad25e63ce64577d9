package com.company.product.services.deploy.core.dto;

/**
 * Sign in to a Linux host with a private key (PEM text); the password is the key's passphrase, if it has one.
 */
public class LinuxPkiCredentials extends EntranceCredentials {

    private final String privateKey;

    public LinuxPkiCredentials(String privateKey, String username, String password) {
        super(username, password);
        this.privateKey = privateKey;
    }

    public String getPrivateKey() {
        return privateKey;
    }
}
