package com.company.product.utils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Facts about this host's network and simple reachability checks.
 */
public final class NetUtils {

    private NetUtils() {
    }

    /** The primary address of this host and every address it has. */
    public static final class GetLocalIpResponse {
        private final String ip;
        private final List<String> availableIps;

        public GetLocalIpResponse(String ip, List<String> availableIps) {
            this.ip = ip;
            this.availableIps = availableIps;
        }

        /** The address other hosts most likely reach this host on (IPv4 preferred). */
        public String getIp() {
            return ip;
        }

        /** Every non-loopback address of the up interfaces. */
        public List<String> getAvailableIps() {
            return availableIps;
        }
    }

    /**
     * The host's addresses: the primary one is the address of the default route (found by an
     * unsent UDP "connect"), else the first site-local IPv4 address, else the host name's address.
     */
    public static GetLocalIpResponse getLocalIp() {
        List<String> available = getCurrentEnvironmentNetworkIps(true, true, true);
        String primary = null;
        try (java.net.DatagramSocket socket = new java.net.DatagramSocket()) {
            socket.connect(InetAddress.getByName("192.0.2.1"), 9);
            InetAddress local = socket.getLocalAddress();
            if (local != null && !local.isAnyLocalAddress() && !local.isLoopbackAddress()) {
                primary = local.getHostAddress();
            }
        } catch (IOException | RuntimeException ignored) {
            // no default route: fall back below
        }
        if (primary == null) {
            primary = available.stream().filter(a -> !a.contains(":")).findFirst().orElse(null);
        }
        if (primary == null) {
            try {
                primary = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException e) {
                primary = "127.0.0.1";
            }
        }
        return new GetLocalIpResponse(primary, available);
    }

    /** The host name of this machine ("localhost" when it cannot be found). */
    public static String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            String env = System.getenv("HOSTNAME");
            if (env == null) {
                env = System.getenv("COMPUTERNAME");
            }
            return env != null ? env : "localhost";
        }
    }

    /**
     * The addresses of the interfaces that are up.
     *
     * @param ipv4         include IPv4 addresses
     * @param ipv6         include IPv6 addresses (without the scope suffix)
     * @param skipLoopback leave out loopback interfaces
     */
    public static List<String> getCurrentEnvironmentNetworkIps(boolean ipv4, boolean ipv6, boolean skipLoopback) {
        List<String> result = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return result;
            }
            for (NetworkInterface nic : Collections.list(interfaces)) {
                if (!nic.isUp() || (skipLoopback && nic.isLoopback())) {
                    continue;
                }
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    if (address instanceof Inet4Address && ipv4) {
                        result.add(address.getHostAddress());
                    } else if (address instanceof Inet6Address && ipv6) {
                        String a = address.getHostAddress();
                        int scope = a.indexOf('%');
                        result.add(scope >= 0 ? a.substring(0, scope) : a);
                    }
                }
            }
        } catch (SocketException ignored) {
            // interfaces cannot be listed: return what was found
        }
        return result;
    }

    /** Whether the host answers (ICMP echo or TCP echo, as InetAddress.isReachable does) within the timeout in ms. */
    public static boolean ping(String host, int timeoutMs) {
        try {
            return InetAddress.getByName(host).isReachable(timeoutMs);
        } catch (IOException e) {
            return false;
        }
    }

    /** Whether a TCP connection to the port can be opened within the timeout in ms. */
    public static boolean isTcpPortOpen(String host, int port, int timeoutMs) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }
}
