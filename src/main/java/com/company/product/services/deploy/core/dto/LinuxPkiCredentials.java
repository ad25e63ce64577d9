package com.company.product.services.deploy.core.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Sign-in to a Linux host with a private key (PEM text), for a user name; the passphrase opens
 * an encrypted key (null for a plain key).
 */
@Getter
@AllArgsConstructor
public class LinuxPkiCredentials implements EntranceCredentials {
    private final String privateKey;
    private final String username;
    private final String passphrase;

    @Override
    public String toString() {
        return "LinuxPkiCredentials[username=" + username + "]";
    }
}
