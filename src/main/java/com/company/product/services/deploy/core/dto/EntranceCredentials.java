package com.company.product.services.deploy.core.dto;

/**
 * How to sign in to a host the server deploys to (SSH or SMB): a user name with either a
 * password or a private key.
 */
public interface EntranceCredentials {

    String getUsername();
}
