/*
 * Describes one target machine. The address, sign-in and OS are final and fixed by the
 * constructor, while the proxy, agent port, SSH port, key and fingerprint can change and are
 * filled in later through setters that return this for chaining. Every constructor ends in the
 * five-argument one that takes a private key; the other two pass null for it. toString shows the
 * address, user, OS, agent port and proxy, and leaves out the password, private key, SSH port, key
 * and fingerprint.
 */
package com.company.product.services.deploy.smb.model;

import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

/**
 * A machine the server works on directly (over SMB or SSH) or through the agent installed on it: address, sign-in
 * (password or private key), OS, the agent's port, key and certificate fingerprint once installed, and the proxy
 * transporter the machine is reached through.
 */
public class HostInfo {

    public enum OS_TYPE {
        WINDOWS,
        LINUX,
        UNKNOWN
    }

    private final String host;
    private final String username;
    private final String password;
    private final String privateKey;
    private final OS_TYPE osType;
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;
    private Integer port;
    private Integer sshPort;
    /**
     * The key and fingerprint arrays are stored and returned as the same objects, not copied, so
     * changes made to them after setKey or setFingerprint show here.
     */
    private byte[] key;
    private byte[] fingerprint;

    /**
     * Delegates with a null private key. Here the third argument is the password, while in the
     * five-argument String form the third is the private key and the fourth the password.
     */
    public HostInfo(String host, String username, String password, OS_TYPE osType) {
        this(host, username, null, password, osType);
    }

    /**
     * Sign-in with a private key; the password is the key's passphrase.
     */
    public HostInfo(String host, String username, String privateKey, String password, OS_TYPE osType) {
        this.host = host;
        this.username = username;
        this.privateKey = privateKey;
        this.password = password;
        this.osType = osType;
    }

    /**
     * A literal null as the fourth argument fits both this constructor and the private-key one, so
     * the call is ambiguous and does not compile; a cast to String or TransporterHostProxyInfoDto
     * picks one.
     */
    public HostInfo(String host, String username, String password, TransporterHostProxyInfoDto transporterHostProxyInfoDto, OS_TYPE osType) {
        this(host, username, null, password, osType);
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
    }

    public String getHost() {
        return host;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public OS_TYPE getOsType() {
        return osType;
    }

    public TransporterHostProxyInfoDto getTransporterHostProxyInfoDto() {
        return transporterHostProxyInfoDto;
    }

    public HostInfo setTransporterHostProxyInfoDto(TransporterHostProxyInfoDto transporterHostProxyInfoDto) {
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public HostInfo setPort(Integer port) {
        this.port = port;
        return this;
    }

    public Integer getSshPort() {
        return sshPort;
    }

    public HostInfo setSshPort(Integer sshPort) {
        this.sshPort = sshPort;
        return this;
    }

    public byte[] getKey() {
        return key;
    }

    public HostInfo setKey(byte[] key) {
        this.key = key;
        return this;
    }

    public byte[] getFingerprint() {
        return fingerprint;
    }

    public HostInfo setFingerprint(byte[] fingerprint) {
        this.fingerprint = fingerprint;
        return this;
    }

    @Override
    public String toString() {
        return "HostInfo{" + host + ", user=" + username + ", os=" + osType + ", port=" + port + ", proxy=" + transporterHostProxyInfoDto + '}';
    }
}
