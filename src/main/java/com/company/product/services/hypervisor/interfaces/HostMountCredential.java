/*
 * Mutable credential holder for a type, a username and a password, with setters that return the
 * instance so calls can be chained.
 */
package com.company.product.services.hypervisor.interfaces;

@SuppressWarnings("PMD.BooleanGetMethodName")
public class HostMountCredential {

    /**
     * New instances start as PASSWORD, the only credential type defined.
     */
    public HostMountCredential() {
        this.type = CREDENTIAL_TYPE.PASSWORD;
    }

    public static enum CREDENTIAL_TYPE {
        PASSWORD
    }

    /**
     * Set to PASSWORD by the constructor, but setType can overwrite it with any value, including
     * null.
     */
    private CREDENTIAL_TYPE type;

    /** username */
    private String username;
    /** password */
    private String password;

    public CREDENTIAL_TYPE getType() {
        return type;
    }

    public HostMountCredential setType(final CREDENTIAL_TYPE type) {
        this.type = type;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public HostMountCredential setUsername(final String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public HostMountCredential setPassword(final String password) {
        this.password = password;
        return this;
    }
}
