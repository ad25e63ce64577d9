package com.company.product.api.licensing;

import com.company.product.api.licensing.LicensingConstants.LIMIT_MODE;
import com.company.product.api.licensing.LicensingConstants.PROPERTY;
import com.company.product.api.licensing.LicensingConstants.TYPE;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Interpretation of the raw licence values: licence type, property values and the conversion of
 * physical workstations and NAS sizes into workloads.
 */
public final class LicensingUtils {

    /**
     * NAS size (bytes) that counts as one workload: 1 TiB.
     */
    public static final long NAS_TO_WORKLOAD_RATE = 1024L * 1024L * 1024L * 1024L;

    /**
     * Physical workstations that count as one workload.
     */
    public static final int PHYSICAL_WORKSTATIONS_PER_WORKLOAD = 3;

    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;

    private LicensingUtils() {
    }

    /**
     * The licence type named by the raw type; null when the raw type is missing or unknown.
     */
    public static TYPE resolveType(String rawType, Map<String, String> properties) {
        if (rawType == null || rawType.isBlank()) {
            return null;
        }
        try {
            return TYPE.valueOf(rawType.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static TYPE resolveType(ProductLicense license) {
        return license == null ? null : resolveType(license.getRawType(), license.getProperties());
    }

    /**
     * The value the licence sets for a property, or null when the licence does not set it. The
     * licence type grants nothing on its own.
     */
    public static String resolveValue(TYPE type, PROPERTY property, Map<String, String> properties) {
        if (properties == null) {
            return null;
        }
        String value = properties.get(property.toString());
        return value == null ? null : value.trim();
    }

    /**
     * A workload licence counts VMs, cloud instances, physical servers, workstations, databases
     * and NAS in one pool: VM mode with a VM (workload) limit and no separate per-kind limit.
     */
    public static boolean isWorkloadLicense(LIMIT_MODE limitMode, Integer vmLimit, Integer ec2InstanceLimit, Integer physicalServerLimit,
                                            Integer physicalWorkstationLimit, Integer oracleDatabaseLimit, Long nasLimit) {
        return limitMode == LIMIT_MODE.VM && vmLimit != null && ec2InstanceLimit == null && physicalServerLimit == null
                && physicalWorkstationLimit == null && oracleDatabaseLimit == null && nasLimit == null;
    }

    /**
     * isWorkloadLicense for the raw property texts of a licence. A missing limit mode means VM.
     */
    public static boolean isWorkloadLicense2(Map<String, String> properties) {
        String mode = properties.get(PROPERTY.TARGET_LIMIT_MODE.toString());
        LIMIT_MODE limitMode = mode == null ? LIMIT_MODE.VM : LIMIT_MODE.valueOf(mode);
        return isWorkloadLicense(limitMode,
                toInteger(properties.get(PROPERTY.VM_COUNT.toString())),
                toInteger(properties.get(PROPERTY.EC2_INSTANCE_COUNT.toString())),
                toInteger(properties.get(PROPERTY.PHYSICAL_SERVER_COUNT.toString())),
                toInteger(properties.get(PROPERTY.PHYSICAL_WORKSTATION_COUNT.toString())),
                toInteger(properties.get(PROPERTY.ORACLE_DATABASE_COUNT.toString())),
                properties.get(PROPERTY.TOTAL_NAS_SIZE.toString()) == null ? null : Long.valueOf(properties.get(PROPERTY.TOTAL_NAS_SIZE.toString())));
    }

    private static Integer toInteger(String value) {
        return value == null ? null : Integer.valueOf(value);
    }

    /**
     * Every started group of PHYSICAL_WORKSTATIONS_PER_WORKLOAD workstations counts as one
     * workload. Null counts as 0.
     */
    public static Integer convertPhysicalWorkstationsToWorkloads(Integer physicalWorkstations) {
        if (physicalWorkstations == null || physicalWorkstations <= 0) {
            return 0;
        }
        return (physicalWorkstations + PHYSICAL_WORKSTATIONS_PER_WORKLOAD - 1) / PHYSICAL_WORKSTATIONS_PER_WORKLOAD;
    }

    /**
     * NAS size in workloads. A started NAS_TO_WORKLOAD_RATE counts as a whole workload unless
     * roundDown is set. Null counts as 0.
     */
    public static int convertNasToWorkloads(Long nasSize, boolean roundDown) {
        if (nasSize == null || nasSize <= 0) {
            return 0;
        }
        long workloads = roundDown ? nasSize / NAS_TO_WORKLOAD_RATE : (nasSize + NAS_TO_WORKLOAD_RATE - 1) / NAS_TO_WORKLOAD_RATE;
        return Math.toIntExact(workloads);
    }

    /**
     * Workloads charged for the used NAS size. With useSubscriptionPool and a subscription pool
     * limit, the first pool-limit bytes are covered by the pool and only the rest is charged.
     */
    public static Integer calculatedUsedNasWorkloads(Long usedNasSize, Long nasSizeSubscriptionLimit, boolean useSubscriptionPool) {
        if (usedNasSize == null || usedNasSize <= 0) {
            return 0;
        }
        long charged = usedNasSize;
        if (useSubscriptionPool && nasSizeSubscriptionLimit != null && nasSizeSubscriptionLimit > 0) {
            charged = Math.max(0L, usedNasSize - nasSizeSubscriptionLimit);
        }
        return convertNasToWorkloads(charged, false);
    }

    /**
     * Release dates (millis) of the product versions this build knows: the running version.
     */
    public static Map<String, Long> getVersionReleasedDateMap() {
        Map<String, Long> map = new LinkedHashMap<>();
        ProductVersion version = VersionService.getProductVersion();
        if (version != null && version.getShortVersion() != null) {
            map.put(majorMinor(version.getShortVersion()), version.getReleaseDate());
        }
        return map;
    }

    public static String prettyVersionReleasedDateMap() {
        return String.valueOf(getVersionReleasedDateMap());
    }

    /**
     * Maintenance of a per-version licence covers its own major.minor version. For a licence of
     * the running version (or a later one) maintenance does not end: both values are null. For a
     * licence of an earlier version maintenance ended the day before the running version was
     * released: the end date (millis) and 0 days.
     */
    public static Pair<String, String> calculateMaintenanceEndDateAndDays(String licenseProductVersion) {
        Map<String, Long> released = getVersionReleasedDateMap();
        if (released.isEmpty()) {
            return new ImmutablePair<>(null, null);
        }
        Map.Entry<String, Long> current = released.entrySet().iterator().next();
        if (licenseProductVersion != null && compareVersions(majorMinor(licenseProductVersion), current.getKey()) >= 0) {
            return new ImmutablePair<>(null, null);
        }
        long releaseDate = current.getValue() == null ? 0L : current.getValue();
        return new ImmutablePair<>(String.valueOf(releaseDate - DAY_MILLIS), "0");
    }

    static String majorMinor(String version) {
        String[] parts = version.trim().split("\\.");
        return parts.length >= 2 ? parts[0] + "." + parts[1] : parts[0];
    }

    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? parseOrZero(pa[i]) : 0;
            int vb = i < pb.length ? parseOrZero(pb[i]) : 0;
            if (va != vb) {
                return Integer.compare(va, vb);
            }
        }
        return 0;
    }

    private static int parseOrZero(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
