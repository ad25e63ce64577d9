package com.company.product.hypervisors.nutanix.util;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nutanix.v2.ApiClient2;

/**
 * Helpers shared by the Nutanix AHV integration: AOS versions, Prism API clients and API values.
 */
public final class NutanixUtils {

    /** First "major.minor" in an AOS version text such as "6.5.2" or "el7.3-release-fraser-6.5.2-stable". */
    private static final Pattern VERSION = Pattern.compile("(?:^|[^0-9.])(\\d+)\\.(\\d+)(?:\\.\\d+)*(?:$|[^0-9.])");

    /** Oldest supported AOS release, as major*100+minor (5.15). */
    private static final long MIN_SUPPORTED = 515;
    /** Newest supported AOS release, as major*100+minor (6.10). */
    private static final long MAX_SUPPORTED = 610;

    private NutanixUtils() {
    }

    /**
     * The AOS release as major*100+minor, e.g. 605 for "6.5.2"; 0 when none can be read. A version
     * text with a build prefix ("el7.3-release-...") yields the release that follows the prefix.
     */
    public static Long extractHwVersion(String version) {
        if (version == null) {
            return 0L;
        }
        Matcher m = VERSION.matcher(version);
        long result = 0L;
        boolean prefixed = version.contains("release");
        while (m.find()) {
            result = Long.parseLong(m.group(1)) * 100 + Long.parseLong(m.group(2));
            if (!prefixed) {
                break;
            }
        }
        return result;
    }

    public static boolean isSupportedVersion(String version) {
        long v = extractHwVersion(version);
        return v >= MIN_SUPPORTED && v <= MAX_SUPPORTED;
    }

    /**
     * A Prism v2 client for the cluster's discovery item.
     */
    public static ApiClient2 createApiClient(GenericResolver gr, NutanixCluster cluster) throws Exception {
        return (ApiClient2) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                NutanixCluster local = gr.reattach(cluster);
                NutanixDiscoveryItem di = local.getDiscoveryItem();
                return (T) new ApiClient2(di.getHost(), di.getPort(), di.getUsername(), di.getPassword());
            }
        });
    }

    /**
     * A numeric API statistic; null when absent or not a number (Prism reports "-1" for unknown).
     */
    public static Long getLongValue(Map<String, String> values, String key) {
        String value = values == null ? null : values.get(key);
        if (value == null) {
            return null;
        }
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Integer getIntegerValue(Map<String, String> values, String key) {
        Long value = getLongValue(values, key);
        return value == null || value > Integer.MAX_VALUE || value < Integer.MIN_VALUE ? null : value.intValue();
    }
}
