/*
 * Holds a VM's identity values with no setters. A factory fills only a name and morId, the full
 * constructor fills every field, and getters expose them. toString renders all fields on separate
 * lines and passes the hardware UUID and MAC list through a RenderingUtils helper instead of
 * printing them as is.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.vm;

import com.company.product.services.i18n.RenderingUtils;

import java.util.List;

/**
 * This class contains information about the identity of the VM.
 */
public class VmIdentityInfo {
    private String name;
    private String customUuid;
    private String morId;
    private String hwUuid;
    private String instanceUuid;
    private String locationId;
    private String vmPath;
    private String guestId;
    private String version;
    /**
     * The list is kept exactly as the constructor received it and returned by its getter, so a
     * change made through either reference shows in the other.
     */
    private List<String> macAddresses;
    private boolean ftEnabled;
    
    /**
     * Every other string and the MAC list are null and ftEnabled is false; for example
     * empty("vm1", "vm-42") keeps only those two values.
     */
    public static VmIdentityInfo empty(String name, String morId) {
        return new VmIdentityInfo(name, morId, null, null, null, null, null, null, null, null, false);
    }
    
    /**
     * Parameter order is not field order: customUuid comes after macAddresses as the second to
     * last argument, so positional calls must follow this signature and not the field list.
     */
    public VmIdentityInfo(String name, String morId, String hwUuid, String instanceUuid, String locationId, 
            String vmPath, String guestId, String version, List<String> macAddresses, String customUuid, boolean ftEnabled) {
        this.name = name;
        this.morId = morId;
        this.hwUuid = hwUuid;
        this.instanceUuid = instanceUuid;
        this.locationId = locationId;
        this.vmPath = vmPath;
        this.guestId = guestId;
        this.version = version;
        this.macAddresses = macAddresses;
        this.customUuid = customUuid;
        this.ftEnabled = ftEnabled;
    }
    
    public List<String> getMacAddresses() {
        return macAddresses;
    }

    public String getVersion() {
        return version;
    }

    public String getInstanceUuid() {
        return instanceUuid;
    }

    public String getName() {
        return name;
    }

    public String getMorId() {
        return morId;
    }

    public String getHwUuid() {
        return hwUuid;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getVmPath() {
        return vmPath;
    }

    public String getGuestId() {
        return guestId;
    }
    
    public String getCustomUuid() {
        return customUuid;
    }

    public boolean isFtEnabled() {
        return ftEnabled;
    }

    /**
     * Each field goes on its own line, separated by CRLF, and a null field prints as the text
     * null.
     */
    @Override
    public String toString() {
        return "VmIdentityInfo{"
                + "name='" + name + '\'' + ",\r\n"
                + " morId='" + morId + '\'' + ",\r\n"
                + " hwUuid='" + RenderingUtils.obfuscate(hwUuid) + '\'' + ",\r\n"
                + " instanceUuid='" + instanceUuid + '\'' + ",\r\n"
                + " locationId='" + locationId + '\'' + ",\r\n"
                + " vmPath='" + vmPath + '\'' + ",\r\n"
                + " guestId='" + guestId + '\'' + ",\r\n"
                + " version='" + version + '\'' + ",\r\n"
                + " customUuid='" + customUuid + '\'' + ",\r\n"
                + " macAddresses=" + RenderingUtils.obfuscate(macAddresses) + '\'' + ",\r\n"
                + " ftEnabled=" + ftEnabled + '}';
    }
    
}
