package com.company.product.hypervisors.proxmox.discovery.core.services.vm;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * What identifies a Proxmox VM: its SMBIOS UUID first, then name, BIOS serial and NIC MACs.
 */
@Getter
@ToString
@AllArgsConstructor
public class VmIdentityInfo {
    private final String name;
    private final String uuid;
    private final String biosSerial;
    private final List<String> macAddresses;
}
