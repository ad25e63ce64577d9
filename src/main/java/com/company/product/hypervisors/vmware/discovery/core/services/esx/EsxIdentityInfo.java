/*
 * Holds the identity attributes reported by one ESX host and scores how well they match a stored
 * EsxHost, so a discovered host can be tied to an inventory record. getIdentityPoints compares
 * attribute by attribute, adding each matched attribute's weight from VmwareConstants.ESX_ATTR and
 * recording it by name, and returns both as an IdentityPointsCalculationResponse. Values are set
 * once in the constructor and only read afterwards, and toString masks the hardware UUID and
 * service tag.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.esx;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.services.i18n.RenderingUtils;

import java.util.HashMap;
import java.util.Map;

public class EsxIdentityInfo {
    private String name;
    private String morId;
    private String hwUuid;
    private String serviceTag;
    private String oemSpecificInfo;
    private String sslThumbprint;
    private String assetTag;
    private String managementAddress;
    private String version;
    private String apiVersion;
    private String hostname;

    /**
     * No argument is checked; any attribute may be null, and a null attribute simply never matches
     * in getIdentityPoints.
     */
    public EsxIdentityInfo(String name, String morId, String hwUuid, String serviceTag, String oemSpecificInfo, String sslThumbprint, String assetTag, String managementAddress, String version, String apiVersion, String hostname) {
        this.name = name;
        this.morId = morId;
        this.hwUuid = hwUuid;
        this.serviceTag = serviceTag;
        this.oemSpecificInfo = oemSpecificInfo;
        this.sslThumbprint = sslThumbprint;
        this.assetTag = assetTag;
        this.managementAddress = managementAddress;
        this.version = version;
        this.apiVersion = apiVersion;
        this.hostname = hostname;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public String getHostname() {
        return hostname;
    }

    public String getAssetTag() {
        return assetTag;
    }

    public String getManagementAddress() {
        return managementAddress;
    }

    public String getVersion() {
        return version;
    }

    public String getMorId() {
        return morId;
    }

    public String getSslThumbprint() {
        return sslThumbprint;
    }

    public String getHwUuid() {
        return hwUuid;
    }

    public String getServiceTag() {
        return serviceTag;
    }

    public String getOemSpecificInfo() {
        return oemSpecificInfo;
    }

    public String getName() {
        return name;
    }

    /**
     * Calculates "Identity points" for Esx the higher, the better
     *
     * @param esxHost - inventory representation of Esx host
     * @return points and the matched attributes with their weights
     */
    public IdentityPointsCalculationResponse getIdentityPoints(EsxHost esxHost, boolean useUniversalOnly) {
        // When useUniversalOnly is true, an attribute is tried only if its ESX_ATTR entry is
        // flagged universal; otherwise all seven are tried. name, oemSpecificInfo, assetTag and
        // apiVersion never take part in scoring.
        int points = 0;
        Map<String, Integer> values = new HashMap<>(5);

        //@formatter:off
        if ((!useUniversalOnly || VmwareConstants.ESX_ATTR.MOR_ID.isUniversal()) && areEqual(getMorId(), esxHost.getMorId())) {
            points += VmwareConstants.ESX_ATTR.MOR_ID.getWeight();
            values.put(VmwareConstants.ESX_ATTR.MOR_ID.name(), VmwareConstants.ESX_ATTR.MOR_ID.getWeight());
        }
        if ((!useUniversalOnly || VmwareConstants.ESX_ATTR.HW_UUID.isUniversal()) && areEqual(getHwUuid(), esxHost.getUuid())) {
            points += VmwareConstants.ESX_ATTR.HW_UUID.getWeight();
            values.put(VmwareConstants.ESX_ATTR.HW_UUID.name(), VmwareConstants.ESX_ATTR.HW_UUID.getWeight());
        }
        if ((!useUniversalOnly || VmwareConstants.ESX_ATTR.HOSTNAME.isUniversal()) && areEqual(getHostname(), esxHost.getHostname())) {
            points += VmwareConstants.ESX_ATTR.HOSTNAME.getWeight();
            values.put(VmwareConstants.ESX_ATTR.HOSTNAME.name(), VmwareConstants.ESX_ATTR.HOSTNAME.getWeight());
        }

        // The remaining attributes are compared only when the host has stored identity info
        EsxIdentityInfo identityInfo = esxHost.getIdentityInfo();
        if (identityInfo != null) {
            // These four compare against the host's stored EsxIdentityInfo, so a host without
            // stored info can score only from morId, uuid and hostname.
            if ((!useUniversalOnly || VmwareConstants.ESX_ATTR.VERSION.isUniversal()) && areEqual(getVersion(), identityInfo.getVersion())) {
                points += VmwareConstants.ESX_ATTR.VERSION.getWeight();
                values.put(VmwareConstants.ESX_ATTR.VERSION.name(), VmwareConstants.ESX_ATTR.VERSION.getWeight());
            }
            if ((!useUniversalOnly || VmwareConstants.ESX_ATTR.SERVICE_TAG.isUniversal()) && areEqual(getServiceTag(), identityInfo.getServiceTag())) {
                points += VmwareConstants.ESX_ATTR.SERVICE_TAG.getWeight();
                values.put(VmwareConstants.ESX_ATTR.SERVICE_TAG.name(), VmwareConstants.ESX_ATTR.SERVICE_TAG.getWeight());
            }
            if ((!useUniversalOnly || VmwareConstants.ESX_ATTR.MANAGEMENT_ADDRESS.isUniversal()) && areEqual(getManagementAddress(), identityInfo.getManagementAddress())) {
                points += VmwareConstants.ESX_ATTR.MANAGEMENT_ADDRESS.getWeight();
                values.put(VmwareConstants.ESX_ATTR.MANAGEMENT_ADDRESS.name(), VmwareConstants.ESX_ATTR.MANAGEMENT_ADDRESS.getWeight());
            }
            if ((!useUniversalOnly || VmwareConstants.ESX_ATTR.SSL_THUMBPRINT.isUniversal()) && areEqual(getSslThumbprint(), identityInfo.getSslThumbprint())) {
                points += VmwareConstants.ESX_ATTR.SSL_THUMBPRINT.getWeight();
                values.put(VmwareConstants.ESX_ATTR.SSL_THUMBPRINT.name(), VmwareConstants.ESX_ATTR.SSL_THUMBPRINT.getWeight());
            }
        }
        //@formatter:on

        // A lone match on hwUuid or management address scores a fixed 3 points
        if (values.size() == 1 && (values.containsKey(VmwareConstants.ESX_ATTR.HW_UUID.name())
                || values.containsKey(VmwareConstants.ESX_ATTR.MANAGEMENT_ADDRESS.name()))) {
            // For example, if only the management addresses are equal, values holds one entry and
            // points becomes 3 whatever MANAGEMENT_ADDRESS's weight is; with two or more matches
            // the summed weights stand.
            points = 3;
        }

        // values still carries the attribute's own weight after that override, so its sum can
        // differ from points.
        return new IdentityPointsCalculationResponse(points, values);
    }

    private boolean areEqual(Object first, Object second) {
        // Two nulls do not count as equal, so an attribute both sides lack adds nothing; the
        // comparison is exact, with no case or whitespace folding.
        return first != null && second != null && first.equals(second);
    }

    @Override
    public String toString() {
        return "EsxIdentityInfo{name='" + name + '\'' + ",\r\n morId='" + morId + '\'' + ",\r\n hwUuid='" + RenderingUtils.obfuscate(hwUuid) + '\''
                + ",\r\n hostname='" + hostname + '\'' + ",\r\n serviceTag='" + RenderingUtils.obfuscate(serviceTag) + '\'' + ",\r\n oemSpecificInfo='" + oemSpecificInfo
                + '\'' + ",\r\n sslThumbprint='" + sslThumbprint + '\'' + ",\r\n assetTag='" + assetTag + '\'' + ",\r\n managementIp='"
                + managementAddress + '\'' + ",\r\n version='" + version + '\'' + ",\r\n apiVersion='" + apiVersion + '\'' + '}';
    }
}
