/*
 * Static helpers that test identifier strings against fixed sentinel values, match IPv4 addresses
 * against wildcard whitelists, pack addresses into ints, and validate or expand host lists.
 * extractHostnameOrIps splits a comma list, or expands one dash range through isIpRange and
 * extractIpRange, or returns the input alone. isValidPhysicalHostToken accepts a range or, failing
 * that, a token passing isValidHostnameOrIp. The only shared state is the immutable patterns and
 * reserved set.
 */
package com.company.product.utils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class NetworkUtils
{
    /**
     * Each dot-separated label is 1 to 63 characters of letters, digits, underscores or inner
     * hyphens, matched case-insensitively.
     */
    private static final Pattern PHYSICAL_HOSTNAME_PATTERN = Pattern.compile(
            "^[a-z\\d_]([a-z\\d\\-_]{0,61}[a-z\\d_])?(\\.[a-z\\d_]([a-z\\d\\-_]{0,61}[a-z\\d_])?)*$", Pattern.CASE_INSENSITIVE);
    private static final Pattern IPV4_PATTERN = Pattern.compile(
            "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])(\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])){3}$");
    private static final int MAX_HOST_LENGTH = 250;
    /**
     * Compared after trimming and lowercasing, so "LOCALHOST" is also rejected.
     */
    private static final Set<String> RESERVED_HOSTS = Set.of("localhost", "127.0.0.1", "::1");

    public static boolean isSkipNetworkAdapter(String vid)
    {
        return vid != null && vid.equals("SKIP_NETWORK_ADAPTER");
    }

    public static boolean isNotConnectToNetwork(String vid)
    {
        return vid != null && vid.equals("NOT_CONNECTED");
    }

    public static boolean isIsolatedNetwork(String vid)
    {
        return vid != null && vid.equals("ISOLATED_NETWORK");
    }

    public static boolean isSpecialTarget(String vid)
    {
        // The skip-adapter sentinel does not count as special.
        return isNotConnectToNetwork(vid) || isIsolatedNetwork(vid);
    }

    public static boolean matchesWildcard(String clientIp, String whitelistIp)
    {
        String[] clientParts = clientIp.split("\\.");
        String[] whitelistParts = whitelistIp.split("\\.");

        // split drops trailing empty strings, so "1.2.3." yields three parts and is rejected.
        if (clientParts.length != 4 || whitelistParts.length != 4)
        {
            return false;
        }

        for (int i = 0; i < 4; i++)
        {
            if (!whitelistParts[i].equals("*") && !whitelistParts[i].equals(clientParts[i]))
            {
                return false;
            }
        }
        return true;
    }

    public static int ipToInt(InetAddress ipAddress)
    {
        byte[] bytes = ipAddress.getAddress();
        int result = 0;
        for (byte b : bytes)
        {
            result = (result << 8) | (b & 0xFF);
        }
        return result;
    }

    public static List<String> extractHostnameOrIps(String hosts)
    {
        List<String> hostnameOrIps = new ArrayList<>(1);
        // A comma takes precedence, so ranges inside a list are not expanded; list entries are
        // trimmed and blanks dropped, while a single host is returned untrimmed.
        boolean isMultipleHostnameOrIp = hosts.contains(",");
        if (isMultipleHostnameOrIp)
        {
            String[] hostArray = hosts.split(",");
            for (String host : hostArray)
            {
                host = host.trim();
                if (!host.isEmpty())
                {
                    hostnameOrIps.add(host);
                }
            }
        }
        else if (isIpRange(hosts))
        {
            // A range whose endpoints differ before the last octet, or run backwards, adds
            // nothing.
            hostnameOrIps.addAll(extractIpRange(hosts));
        }
        else
        {
            hostnameOrIps.add(hosts);
        }
        return hostnameOrIps;
    }

    public static boolean isIpv4(String value)
    {
        return value != null && IPV4_PATTERN.matcher(value.trim()).matches();
    }

    public static boolean isValidHostnameOrIp(String value)
    {
        if (value == null)
        {
            return false;
        }
        String token = value.trim();
        // The 250-character limit applies to the trimmed token.
        if (token.isEmpty() || token.length() > MAX_HOST_LENGTH || RESERVED_HOSTS.contains(token.toLowerCase()))
        {
            return false;
        }
        return isIpv4(token) || PHYSICAL_HOSTNAME_PATTERN.matcher(token).matches();
    }

    public static boolean isValidPhysicalHostToken(String value)
    {
        if (value == null)
        {
            return false;
        }
        String token = value.trim();
        return isIpRange(token) || isValidHostnameOrIp(token);
    }

    private static boolean isIpRange(String candidate)
    {
        if (candidate == null || !candidate.contains("-"))
        {
            return false;
        }
        String[] endpoints = candidate.split("-");
        // Exactly one dash is allowed; isIpv4 trims each endpoint, so spaces around the dash pass.
        return endpoints.length == 2 && isIpv4(endpoints[0]) && isIpv4(endpoints[1]);
    }

    // Expands a range like "a.b.c.x-a.b.c.y"; only ranges differing in the last octet are expanded.
    private static List<String> extractIpRange(String ipRange)
    {
        List<String> ipList = new ArrayList<>();
        String[] arrIpRange = ipRange.split("-");
        arrIpRange[0] = arrIpRange[0].trim();
        arrIpRange[1] = arrIpRange[1].trim();
        String[] separateIpFirst = arrIpRange[0].split("\\.");
        String[] separateIPLast = arrIpRange[1].split("\\.");

        for (int i = 0; i < 4; i++)
        {
            // Octets are compared as text, so "010" and "10" count as different.
            if (!separateIpFirst[i].equals(separateIPLast[i]))
            {
                if (i < 3)
                {
                    return ipList;
                }
                int fromIp = Integer.parseInt(separateIpFirst[i]);
                int toIp = Integer.parseInt(separateIPLast[i]);
                if (fromIp > toIp)
                {
                    return ipList;
                }
                while (fromIp <= toIp)
                {
                    String ip = arrIpRange[0].substring(0, arrIpRange[0].lastIndexOf(".") + 1) + fromIp;
                    ipList.add(ip);
                    fromIp++;
                }
            }
        }
        // Identical endpoints never differ in any octet, so the list comes back empty.
        return ipList;
    }
}
