/*
 * Holds identity attributes read for a Hyper-V virtual machine: name, UUID, BIOS GUID and serial
 * number, chassis asset tag and serial number, a numeric version and a list of MAC addresses.
 * Values are set once through the constructor and read through getters, since there are no
 * setters.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services.vm;

import com.company.product.services.i18n.RenderingUtils;

import java.util.List;

/**
 * identity information for Microsoft Hyper-V Virtual Machine
 */
public class VmIdentityInfo{
    private String name;
    private String uuid;
    private String biosGuid;
    private String biosSerialNumber;
    private String chassisAssetTag;
    private String chassisSerialNumber;
    /**
     * Boxed Long, so it may be null; toString then prints the text null inside quotes.
     */
    private Long version;
    /**
     * The constructor keeps the caller's list reference and getMacAddresses returns it, so both
     * sides see later changes to the list.
     */
    private List<String> macAddresses;

    public VmIdentityInfo(final String name,
                          final String uuid,
                          final String biosGuid,
                          final String biosSerialNumber,
                          final String chassisAssetTag,
                          final String chassisSerialNumber,
                          final Long version,
                          final List<String> macAddresses) {
        this.name = name;
        this.uuid = uuid;
        this.biosGuid = biosGuid;
        this.biosSerialNumber = biosSerialNumber;
        this.chassisAssetTag = chassisAssetTag;
        this.chassisSerialNumber = chassisSerialNumber;
        this.version = version;
        this.macAddresses = macAddresses;
    }

    public String getName() {
        return name;
    }

    public String getChassisAssetTag() {
        return chassisAssetTag;
    }

    public String getChassisSerialNumber() {
        return chassisSerialNumber;
    }

    public String getBiosSerialNumber() {
        return biosSerialNumber;
    }

    public String getUuid() {
        return uuid;
    }

    public String getBiosGuid() {
        return biosGuid;
    }

    public Long getVersion() {
        return version;
    }

    public List<String> getMacAddresses() {
        return macAddresses;
    }

    @Override
    public String toString() {
        return "VmIdentityInfo{" +
                "name='" + name + '\'' +
                ",\n uuid='" + RenderingUtils.obfuscate(uuid) + '\'' +
                ",\n biosGuid='" + RenderingUtils.obfuscate(biosGuid) + '\'' +
                ",\n biosSerialNumber='" + RenderingUtils.obfuscate(biosSerialNumber) + '\'' +
                ",\n chassisAssetTag='" + RenderingUtils.obfuscate(chassisAssetTag) + '\'' +
                ",\n chassisSerialNumber='" + RenderingUtils.obfuscate(chassisSerialNumber) + '\'' +
                ",\n version='" + version + '\'' +
                ",\n macAddresses=" + RenderingUtils.obfuscate(macAddresses) +
                '}';
    }

}
