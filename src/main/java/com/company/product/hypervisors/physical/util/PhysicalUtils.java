/*
 * Decides whether an operating-system name and version reported for a physical machine fall within
 * the supported range, and finds the proxy transporter host linked to a physical discovery item.
 * Every OS check first decides Windows or not by the name: Windows names are matched by
 * substrings, while other names are normalised for Ubuntu and looked up in a table of Linux
 * version bounds. Proxy lookups reattach entities through the GenericResolver, read the discovery
 * item's proxy transporter vid, and load that host through InventoryUtils.
 */
package com.company.product.hypervisors.physical.util;

import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachineGroup;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public class PhysicalUtils {

    /**
     * Shared constants, so every call to getMachineGroup returns one of these two objects, told
     * apart only by id 1 or 2.
     */
    private static final PhysicalMachineGroup LINUX_GROUP = new PhysicalMachineGroup().setId(1L);

    private static final PhysicalMachineGroup WINDOWS_GROUP = new PhysicalMachineGroup().setId(2L);

    /**
     * Substrings matched case-insensitively against an OS name that has already been through the
     * Ubuntu normalisation.
     */
    private static final List<String> PHYSICAL_WORKSTATION_KEY = CollectionUtils.arl(
            "Windows 11", "Windows 10", "Windows 8.1", "Windows 7",
            "Ubuntu Desktop", "SUSE Linux Enterprise Desktop"
    );

    /**
     * Keys are lowercase names or name fragments. Each value holds the minimum version first and
     * the maximum last, and the bound checks read only those two, so the middle Ubuntu entries are
     * not consulted there.
     */
    private static final Map<String, String[]> LINUX_OS_SUPPORTED = new HashMap<String, String[]>(){{
        put("ubuntu", new String[]{"16.04", "20.04", "26.04"});
        put("ubuntu server", new String[]{"16.04", "20.04", "26.04"});
        put("ubuntu desktop", new String[]{"18.04", "20.04", "26.04"});
        put("rhel", new String[]{"7.0", "10.2"});
        put("redhat", new String[]{"7.0", "10.2"});
        put("red hat", new String[]{"7.0", "10.2"});
        put("ol", new String[]{"7.0", "10.2"});
        put("oracle linux", new String[]{"7.0", "10.2"});
        put("almalinux", new String[]{"8.7", "10.2"});
        put("centos", new String[]{"7.0", "10.2"});
        put("rocky", new String[]{"7.0", "10.2"});
        put("cloudlinux", new String[]{"7.0", "10.2"});
        put("sles", new String[]{"12.0", "16.1"});
        put("sled", new String[]{"12.0", "16.1"});
        put("suse", new String[]{"12.0", "16.1"});
        put("debian", new String[]{"10.1", "13.6"});
    }};

    public static PhysicalMachineGroup getMachineGroup(PhysicalDiscoveryItem di) {
        // Only the LINUX type maps to group 1; every other type falls to group 2.
        if (di.getType().equals(PhysicalDiscoveryItem.TYPE.LINUX)) {
            return LINUX_GROUP;
        } else {
            return WINDOWS_GROUP;
        }
    }

    public static boolean isSupportedOs(String osName) {
        // The platform is chosen by whether the name contains "windows", so a name without it is
        // judged against the Linux table.
        return isWindowsPlatform(osName) ? isSupportedWindowsOs(osName) : isSupportedLinuxOs(osName);
    }

    public static boolean isWindowsPlatform(String osName) {
        return osName != null && osName.toLowerCase().contains("windows");
    }

    /**
     * Windows Server 2008 R2 (version 6.1)
     * Windows Server 2012 (version 6.2)
     * Windows Server 2012 R2 (version 6.3)
     * Windows Server 2016 (version 10.0)
     * Windows Server 2019 (version 10.0)
     * Windows Server 2022 (version 10.0)
     * Windows Server 2025 (version 10.0)
     */

    private static boolean isSupportedWindowsOs(String osName) {
        // Pure substring tests: a Windows name counts as supported if it contains "server", "6.1",
        // "10" or "11". For example, "Windows 8.1 Pro" contains none of these and is rejected.
        return isWindowsServer(osName) || isWindows7(osName) || isWindows10(osName) || isWindows11(osName);
    }

    private static boolean isWindowsServer(String osName) {
        return osName != null && osName.toLowerCase().contains("windows") && osName.toLowerCase().contains("server");
    }

    private static boolean isWindows7(String osName) {
        return osName != null && osName.toLowerCase().contains("windows") && osName.toLowerCase().contains("6.1");
    }

    private static boolean isWindows10(String osName) {
        return osName != null && osName.toLowerCase().contains("windows") && osName.toLowerCase().contains("10");
    }

    private static boolean isWindows11(String osName) {
        return osName != null && osName.toLowerCase().contains("windows") && osName.toLowerCase().contains("11");
    }

    public static boolean isPhysicalWorkstation(String osName) {
        // After normalisation any Ubuntu name without "server" becomes "Ubuntu Desktop", which
        // matches a workstation key.
        osName = extractUbuntuOsNameFromPrettyName(osName);
        for (String key : PHYSICAL_WORKSTATION_KEY) {
            if (Strings.CI.contains(osName, key)) {
                return true;
            }
        }
        // A null name reaches here with no key matched, and these checks return false for null.
        return isWindows7(osName) || isWindows10(osName);
    }

    private static boolean isSupportedLinuxOs(String osName) {
        osName = extractUbuntuOsNameFromPrettyName(osName);
        // An exact hit on a lowercased key settles support; for example "Ubuntu 22.04 LTS"
        // normalises to "Ubuntu Desktop" and hits "ubuntu desktop".
        String[] versions = LINUX_OS_SUPPORTED.get(osName.toLowerCase());
        if (versions != null) {
            return true;
        }

        // Otherwise any key contained in the name counts, so "CentOS Linux 7" is supported through
        // "centos".
        for (Map.Entry<String, String[]> entry : LINUX_OS_SUPPORTED.entrySet()) {
            if (osName.toLowerCase().contains(entry.getKey())) {
                return true;
            }
        }

        return false;
    }

    public static boolean isAboveMaximumSupportedOsVersion(String osName, String osVersion) {
        if (isWindowsPlatform(osName)) {
            // Only Windows Server has an upper bound here, compared on two components, so
            // "10.0.20348" is not above "10.0". Non-server Windows names always return false.
            return isWindowsServer(osName) && osVersion != null && VersionComparator.compare(osVersion, "10.0", 2) > 0;
        } else {
            osName = extractUbuntuOsNameFromPrettyName(osName);
            String[] versions = LINUX_OS_SUPPORTED.get(osName.toLowerCase());
            if (versions == null) {
                // Fallback to the first key contained in the name. HashMap iteration order is
                // unspecified, so a name holding several keys gets whichever range is met first.
                for (Map.Entry<String, String[]> entry : LINUX_OS_SUPPORTED.entrySet()) {
                    if (osName.toLowerCase().contains(entry.getKey())) {
                        versions = entry.getValue();
                        break;
                    }
                }
            }

            if (versions != null) {
                // Compare using as many components as the given version has.
                int partCount = StringUtils.countMatches(osVersion, ".") + 1;
                // The maximum is the last array entry. For "debian" with "13.7", partCount is 2
                // and the result depends on comparing it with "13.6".
                return VersionComparator.compare(osVersion, versions[versions.length - 1], partCount) > 0;
            } else {
                return false;
            }
        }
    }

    public static boolean isBelowMinimumSupportedOsVersion(String osName, String osVersion) {
        if (isWindowsPlatform(osName)) {
            // Without a version no Windows lower bound can be applied, so the name is not reported
            // as too old.
            if (osVersion == null) return false;

            // Windows version 6.2 is the minimum supported

            if (isWindowsServer(osName)) {
                // Server and non-server Windows share the same 6.2 threshold on two components;
                // for example "6.1.7601" compares below it.
                return VersionComparator.compare(osVersion, "6.2", 2) < 0;
            }

            return VersionComparator.compare(osVersion, "6.2", 2) < 0;
        } else {
            osName = extractUbuntuOsNameFromPrettyName(osName);
            String[] versions = LINUX_OS_SUPPORTED.get(osName.toLowerCase());
            if (versions == null) {
                for (Map.Entry<String, String[]> entry : LINUX_OS_SUPPORTED.entrySet()) {
                    if (osName.toLowerCase().contains(entry.getKey())) {
                        versions = entry.getValue();
                        break;
                    }
                }
            }

            if (versions != null) {
                // Compare using as many components as the given version has.
                int partCount = StringUtils.countMatches(osVersion, ".") + 1;
                // The minimum is the first array entry, so "almalinux" with "8.6" is checked
                // against "8.7".
                return VersionComparator.compare(osVersion, versions[0], partCount) < 0;
            } else {
                return false;
            }
        }
    }

    public static TransporterHost getProxyTransporter(GenericResolver gr, DiscoveryItemAware<PhysicalDiscoveryItem> instance) throws Exception {
        // A one-element array lets the lambda hand its result out, since it cannot assign a local
        // variable of the enclosing method.
        TransporterHost[] result = new TransporterHost[1];
        gr.read(() -> {
            // Reattaching inside the resolver's read scope lets the discovery item be reached, and
            // the host lookup is also done within the same read.
            PhysicalDiscoveryItem di = gr.reattach(instance).getDiscoveryItem();
            result[0] = getProxyTransporter(gr, di);
        });
        return result[0];
    }

    public static TransporterHost getProxyTransporter(GenericResolver gr, PhysicalDiscoveryItem di) {
        // A missing vid yields null without querying the inventory.
        return di.getProxyTransporterVid() == null ? null : InventoryUtils.get(gr, di.getProxyTransporterVid());
    }

    public static String getProxyTransporterVid(PhysicalMachine instance) {
        return instance.getDiscoveryItem().getProxyTransporterVid();
    }

    public static TransporterHost getProxyTransporterFromDeploymentInfo(GenericResolver gr, PhysicalDeploymentInfo physicalDeploymentInfo) {

        TransporterHost proxyTransporter = null;
        PhysicalMachine physicalMachine = physicalDeploymentInfo.getPhysicalMachine();
        // Returns null when the deployment info has no machine or when reattaching the discovery
        // item gives null.
        if (Objects.nonNull(physicalMachine)) {
            PhysicalDiscoveryItem physicalDiscoveryItem = gr.reattach(physicalMachine.getDiscoveryItem());
            if (Objects.nonNull(physicalDiscoveryItem)) {
                proxyTransporter = getProxyTransporter(gr, physicalDiscoveryItem);
            }
        }
        return proxyTransporter;
    }

    public static TransporterHost getProxyTransporterFromVm(final GenericResolver gr, final PhysicalMachine vm) throws Exception {
        TransporterHost proxyTransporter = null;
        // Only the reattachment runs inside the read closure; the transporter lookup below runs
        // after the read has returned.
        PhysicalDiscoveryItem di = gr.readAndReturn(new ExecuteAndReturnClosure() {

            @Override
            public <T> T execute() {
                PhysicalMachine localPm = gr.reattach(vm);
                return (T) gr.reattach(localPm.getDiscoveryItem());
            }
        });
        if (Objects.nonNull(di)) {
            // A null discovery item leaves the result null.
            proxyTransporter = getProxyTransporter(gr, di);
        }
        return proxyTransporter;
    }

    public static TransporterHostProxyInfo toTransporterHostProxyInfo(TransporterHost proxyTransporter) {
        // Null in gives null out, so callers may pass an absent proxy host straight through.
        return Objects.isNull(proxyTransporter) ? null : proxyTransporter.toTransporterHostProxyInfo();
    }

    public static TransporterHostProxyInfoDto toTransporterHostProxyInfoDto(TransporterHost proxyTransporter) {
        return Objects.isNull(proxyTransporter) ? null : proxyTransporter.toTransporterHostProxyInfoDto();
    }

    public static TransporterHostProxyInfoDto getTransporterHostProxyInfoDtoByDi(GenericResolver gr, PhysicalDiscoveryItem di) {
        TransporterHost proxyTransporter = getProxyTransporter(gr, di);
        return toTransporterHostProxyInfoDto(proxyTransporter);
    }

    /**
     * Reduces any name containing "Ubuntu" to "Ubuntu Server" or "Ubuntu Desktop",
     * depending on whether it mentions "server"; other names are returned unchanged.
     */
    private static String extractUbuntuOsNameFromPrettyName(String prettyName) {
        // The version part of the pretty name is dropped, so "Ubuntu 20.04.6 LTS" becomes "Ubuntu
        // Desktop", an exact key in the Linux table.
        if (prettyName != null && prettyName.toLowerCase().contains("ubuntu")) {
            return prettyName.toLowerCase().contains("server") ? "Ubuntu Server" : "Ubuntu Desktop";
        } else {
            return prettyName;
        }
    }
}
