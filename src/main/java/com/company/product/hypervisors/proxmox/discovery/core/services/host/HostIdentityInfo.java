/*
 * Holds the name, uuid, hostname and version read for a Proxmox node and scores how closely they
 * match a stored ProxmoxHost. getIdentityPoints adds a weight for each attribute equal on both
 * sides, and the hostname and version weights change when either side lacks a uuid. The total and
 * the matched attributes are returned together in an IdentityPointsCalculationResponse.
 */
package com.company.product.hypervisors.proxmox.discovery.core.services.host;

import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.services.i18n.RenderingUtils;

import java.util.HashMap;
import java.util.Map;

public class HostIdentityInfo {

    private String name;
    private String uuid;
    private String hostname;
    private String version;


    public HostIdentityInfo(String name, String uuid, String hostname, String version) {
        this.name = name;
        this.uuid = uuid;
        this.hostname = hostname;
        this.version = version;
    }


    /**
     * A host matching on nothing scores 0 with an empty map; at most three entries (HW_UUID,
     * HOSTNAME, VERSION) are ever added.
     */
    public IdentityPointsCalculationResponse getIdentityPoints(ProxmoxHost proxmoxHost) {
        int points = 0;
        int pointsTmp = 0;
        Map<String, Integer> values = new HashMap<>(5);

        // The uuid counts as unavailable when either side is null, which switches the hostname and
        // version scoring to their alternative weights.
        boolean hwUuidIsNotAvailable = getUuid() == null || proxmoxHost.getUuid() == null;
        if (areEqual(getUuid(), proxmoxHost.getUuid())) {
            pointsTmp = ProxmoxConstants.PROXMOX_HOST_ATTR.HW_UUID.getWeight();
            points += pointsTmp;
            values.put(ProxmoxConstants.PROXMOX_HOST_ATTR.HW_UUID.name(), ProxmoxConstants.PROXMOX_HOST_ATTR.HW_UUID.getWeight());
        }
        if (areEqual(getHostname(), proxmoxHost.getHostname())) {
            // Example: if the stored host has a null uuid and the hostnames are equal, points grow
            // by HOSTNAME.getWeightIfHwUuidIsNotAvailable() rather than getWeight().
            pointsTmp = hwUuidIsNotAvailable ? ProxmoxConstants.PROXMOX_HOST_ATTR.HOSTNAME.getWeightIfHwUuidIsNotAvailable() : ProxmoxConstants.PROXMOX_HOST_ATTR.HOSTNAME.getWeight();
            points += pointsTmp;
            values.put(ProxmoxConstants.PROXMOX_HOST_ATTR.HOSTNAME.name(), ProxmoxConstants.PROXMOX_HOST_ATTR.HOSTNAME.getWeight());
        }
        // a version of '0' is ignored
        if (!"0".equals(getVersion()) && !"0".equals(proxmoxHost.getVersion()) && areEqual(getVersion(), proxmoxHost.getVersion())) {
            pointsTmp = hwUuidIsNotAvailable ? ProxmoxConstants.PROXMOX_HOST_ATTR.VERSION.getWeightIfHwUuidIsNotAvailable() : ProxmoxConstants.PROXMOX_HOST_ATTR.VERSION.getWeight();
            points += pointsTmp;
            values.put(ProxmoxConstants.PROXMOX_HOST_ATTR.VERSION.name(), ProxmoxConstants.PROXMOX_HOST_ATTR.VERSION.getWeight());
        }

        return new IdentityPointsCalculationResponse(points, values);
    }

    /**
     * A null on either side is treated as no match, so two missing values never earn points.
     */
    private boolean areEqual(Object o1, Object o2) {
        return o1 != null && o2 != null && o1.equals(o2);
    }

    public String getHostname() {
        return hostname;
    }


    public String getName() {
        return name;
    }


    public String getVersion() {
        return version;
    }

    public String getUuid() {
        return uuid;
    }


    @Override
    public String toString() {
        // Only the uuid is passed through RenderingUtils before printing; the other fields appear
        // as stored.
        return "HostIdentityInfo{" +
                "name='" + name + '\'' +
                ",\n uuid='" + RenderingUtils.obfuscate(uuid) + '\'' +
                ",\n hostname='" + hostname + '\'' +
                ",\n version='" + version + '\'' +
                '}';
    }

}
