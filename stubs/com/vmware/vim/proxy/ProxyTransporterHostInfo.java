// Stand-in for the program maker's proxy descriptor in the com.vmware namespace (in no public SDK): the
// transporter through which a vSphere session is relayed.
package com.vmware.vim.proxy;

/**
 * The transporter that relays a vSphere session: its address, key material and identity.
 */
public class ProxyTransporterHostInfo {

    private final String host;
    private final Integer port;
    private final byte[] key;
    private final byte[] fingerprint;
    private final String uuid;
    private final boolean activeDirectConnect;

    public ProxyTransporterHostInfo(String host, Integer port, byte[] key, byte[] fingerprint, String uuid,
                                    boolean activeDirectConnect) {
        this.host = host;
        this.port = port;
        this.key = key;
        this.fingerprint = fingerprint;
        this.uuid = uuid;
        this.activeDirectConnect = activeDirectConnect;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getFingerprint() {
        return fingerprint;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isActiveDirectConnect() {
        return activeDirectConnect;
    }

    @Override
    public String toString() {
        return "ProxyTransporterHostInfo{host='" + host + "', port=" + port + ", uuid='" + uuid + "'}";
    }
}
