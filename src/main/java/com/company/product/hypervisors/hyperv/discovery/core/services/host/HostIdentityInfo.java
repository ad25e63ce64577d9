/*
 * Scores how closely a stored Hyper-V host identity matches a discovered HypervHost.
 * getIdentityPoints compares BIOS GUID, service tag, hostname and version one at a time. For each
 * match it adds that attribute's weight from HypervConstants.HYPERV_HOST_ATTR to a total and
 * records the attribute in a name-to-weight map, and both are returned in an
 * IdentityPointsCalculationResponse. Whether either side lacks a BIOS GUID decides which weight
 * the other three attributes add. The name and uuid fields are held and printed by toString but
 * play no part in scoring.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services.host;

import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.services.i18n.RenderingUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * identity information for Microsoft Hyper-V
 * and its identity points calculation
 */
public class HostIdentityInfo {
    private String name;
    private String uuid;
    private String biosGuid;
    private String serviceTag;
    private String hostname;
    private String version;

    public HostIdentityInfo(final String name,
                            final String uuid,
                            final String biosGuid,
                            final String serviceTag,
                            final String hostname,
                            final String version) {
        this.name = name;
        this.uuid = uuid;
        this.biosGuid = biosGuid;
        this.serviceTag = serviceTag;
        this.hostname = hostname;
        this.version = version;
    }

    /**
     * Example: both GUIDs are set but differ, so hwUuidIsNotAvailable stays false and no HW_UUID
     * points are added. If service tag and hostname then match, the total is
     * SERVICE_TAG.getWeight() plus HOSTNAME.getWeight(). With a blank GUID on either side, the
     * same matches would instead add each attribute's getWeightIfHwUuidIsNotAvailable().
     */
    public IdentityPointsCalculationResponse getIdentityPoints(HypervHost bh) {
        int points = 0;

        // At most four entries are put, one per attribute checked below, each keyed by its enum
        // constant's name.
        Map<String, Integer> values = new HashMap<>(5);

        // True when either side's BIOS GUID is null or empty. It then selects the alternate
        // weights for service tag, hostname and version below.
        boolean hwUuidIsNotAvailable = ((bh.getBiosGuid() == null) || bh.getBiosGuid().isEmpty()) ||
                (getBiosGuid() == null) || getBiosGuid().isEmpty();

        // HW_UUID is added only when both BIOS GUIDs are present and equal, so two empty
        // BIOS GUIDs add nothing. Null on either side never matches.
        if (!hwUuidIsNotAvailable && areEqual(getBiosGuid(), bh.getBiosGuid())) {
            points += HypervConstants.HYPERV_HOST_ATTR.HW_UUID.getWeight();
            values.put(HypervConstants.HYPERV_HOST_ATTR.HW_UUID.name(), HypervConstants.HYPERV_HOST_ATTR.HW_UUID.getWeight());
        }

        if (areEqual(getServiceTag(), bh.getServiceTag())) {
            points += (
                    hwUuidIsNotAvailable
                            ? HypervConstants.HYPERV_HOST_ATTR.SERVICE_TAG.getWeightIfHwUuidIsNotAvailable()
                            : HypervConstants.HYPERV_HOST_ATTR.SERVICE_TAG.getWeight()
            );
            values.put(HypervConstants.HYPERV_HOST_ATTR.SERVICE_TAG.name(),
                    HypervConstants.HYPERV_HOST_ATTR.SERVICE_TAG.getWeight()
            );
        }

        if (areEqual(getHostname(), bh.getHostname())) {
            points += hwUuidIsNotAvailable
                    ? HypervConstants.HYPERV_HOST_ATTR.HOSTNAME.getWeightIfHwUuidIsNotAvailable()
                    : HypervConstants.HYPERV_HOST_ATTR.HOSTNAME.getWeight();

            values.put(HypervConstants.HYPERV_HOST_ATTR.HOSTNAME.name(),
                    HypervConstants.HYPERV_HOST_ATTR.HOSTNAME.getWeight()
            );
        }

        // Version is skipped outright when either side reports "0". A null version passes this
        // check but then fails areEqual.
        if (!("0".equals(getVersion()) || "0".equals(bh.getVersion()))) {
            if (areEqual(getVersion(), bh.getVersion())) {

                points += hwUuidIsNotAvailable
                        ? HypervConstants.HYPERV_HOST_ATTR.VERSION.getWeightIfHwUuidIsNotAvailable()
                        : HypervConstants.HYPERV_HOST_ATTR.VERSION.getWeight();

                values.put(HypervConstants.HYPERV_HOST_ATTR.VERSION.name(),
                        HypervConstants.HYPERV_HOST_ATTR.VERSION.getWeight()
                );
            }
        }

        return new IdentityPointsCalculationResponse(points, values);
    }

    /**
     * Null-safe equality in which a null on either side, including two nulls, counts as no match,
     * so a missing attribute never scores.
     */
    private boolean areEqual(Object o1, Object o2) {
        return (o1 != null) && (o2 != null) && o1.equals(o2);
    }

    public String getHostname() {
        return hostname;
    }

    public String getName() {
        return name;
    }

    public String getBiosGuid() {
        return biosGuid;
    }

    public String getVersion() {
        return version;
    }

    public String getServiceTag() {
        return serviceTag;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public String toString() {
        return "HostIdentityInfo{" +
                "name='" + name + '\'' +
                ",\n uuid='" + RenderingUtils.obfuscate(uuid) + '\'' +
                ",\n biosGuid='" + RenderingUtils.obfuscate(biosGuid) + '\'' +
                ",\n serviceTag='" + RenderingUtils.obfuscate(serviceTag) + '\'' +
                ",\n hostname='" + hostname + '\'' +
                ",\n version='" + version + '\'' +
                '}';
    }
}
