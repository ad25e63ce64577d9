package com.company.product.hypervisors.hyperv.util;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.services.HypervService;

/**
 * Helpers shared by the Hyper-V integration: versions, WS-Man sessions and guest readiness.
 */
public final class HypervUtils {

    /** Poll interval of waitForIntegrationToolsAvailable, in milliseconds. */
    public static final long CHECK_STATE_WAIT = 5000L;

    /** Windows build of Windows Server 2012 R2, the oldest supported Hyper-V host. */
    private static final int MIN_SUPPORTED_BUILD = 9600;
    /** Windows build of Windows Server 2025, the newest supported Hyper-V host. */
    private static final int MAX_SUPPORTED_BUILD = 26100;
    /** Windows build of Windows Server 2016, which brought resilient change tracking. */
    private static final int RCT_BUILD = 14393;

    private HypervUtils() {
    }

    /**
     * Windows build of a host version such as "10.0.17763"; -1 when it cannot be read.
     */
    private static int build(String version) {
        if (version == null) {
            return -1;
        }
        String[] parts = version.trim().split("\\.");
        try {
            return parts.length >= 3 ? Integer.parseInt(parts[2].replaceAll("\\D.*$", "")) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Highest VM configuration version the host can run, as major*10+minor (e.g. 90 for 9.0):
     * 5.0 on 2012 R2, 8.0 on 2016, 9.0 on 2019, 10.0 on 2022, 12.0 on 2025.
     */
    public static Long getMaxSupportedHwVersion(String version) {
        int build = build(version);
        if (build >= 26100) {
            return 120L;
        } else if (build >= 20348) {
            return 100L;
        } else if (build >= 17763) {
            return 90L;
        } else if (build >= RCT_BUILD) {
            return 80L;
        } else if (build >= MIN_SUPPORTED_BUILD) {
            return 50L;
        }
        return 0L;
    }

    /**
     * A host newer than the newest supported release; an unreadable version is not above.
     */
    public static boolean isAboveMaximumSupportHypervVersion(String version) {
        return build(version) > MAX_SUPPORTED_BUILD;
    }

    /**
     * Whether the host (Windows version string) offers resilient change tracking.
     */
    public static boolean isRTCSupport(String version) {
        return build(version) >= RCT_BUILD;
    }

    /**
     * Whether a VM of this configuration version (e.g. "8.0") can use resilient change tracking:
     * 6.2 or later.
     */
    public static boolean isRctSupported(String configVersion) {
        if (configVersion == null) {
            return false;
        }
        String[] parts = configVersion.trim().split("\\.");
        try {
            int major = Integer.parseInt(parts[0]);
            int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            return major > 6 || (major == 6 && minor >= 2);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Whether a guest OS name (e.g. "Windows Server 2019 Datacenter") is Windows.
     */
    public static boolean isWindowsPlatform(String osType) {
        return osType != null && osType.toLowerCase().contains("windows");
    }

    /**
     * Opens a WS-Man session with the host, with the credentials of its discovery item. Run inside
     * a resolver read, or pass an attached host.
     */
    public static HypervService createHypervService(GenericResolver gr, HypervHost host) throws Exception {
        return (HypervService) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                HypervHost local = gr.reattach(host);
                HypervDiscoveryItem di = local.getDiscoveryItem();
                return (T) new HypervService(local.getHostNameOrIp(), di.getPort(), di.getUsername(), di.getPassword());
            }
        });
    }

    /**
     * The VM with this GUID on the session's host.
     */
    public static Msvm_ComputerSystem createVm(String uuid, HypervService hypervService) throws HypervException {
        return hypervService.getComputerSystem(uuid);
    }

    /**
     * The live VM behind a recorded one, read from its host.
     */
    public static Msvm_ComputerSystem createVm(GenericResolver gr, VirtualMachine vm) throws Exception {
        return (Msvm_ComputerSystem) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                VirtualMachine local = gr.reattach(vm);
                try (HypervService service = createHypervService(gr, local.getHost())) {
                    return (T) createVm(local.getUuid(), service);
                }
            }
        });
    }

    /**
     * The proxy transporter of the VM's discovery item; null when the host is reached directly.
     */
    public static TransporterHost getProxyTransporterFromVm(GenericResolver gr, VirtualMachine vm) throws Exception {
        return (TransporterHost) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                VirtualMachine local = gr.reattach(vm);
                HypervDiscoveryItem di = local.getDiscoveryItem();
                return (T) (di == null || di.getProxyTransporterVid() == null ? null
                        : InventoryUtils.get(gr, di.getProxyTransporterVid()));
            }
        });
    }

    /**
     * Polls the guest every CHECK_STATE_WAIT ms until its heartbeat answers (AVAILABLE), the
     * timeout passes (OS_BOOTED when the guest OS came up without answering, OS_BOOT_TIMEOUT
     * otherwise) or the listener is stopped. delay is waited after the heartbeat answers.
     */
    public static WaitForIntegrationToolsAvailableResponse waitForIntegrationToolsAvailable(
            ProgressListener pl, Msvm_ComputerSystem vm, long timeout, long delay) throws InterruptedException {
        long waited = 0;
        int reportedProgress = 0;
        while (true) {
            if (pl != null && pl.isStopped()) {
                return new WaitForIntegrationToolsAvailableResponse(WaitForIntegrationToolsAvailableResponse.RESULT.STOPPED, waited);
            }
            if (vm.getHeartbeatStatus() == Msvm_ComputerSystem.HEARTBEAT_OK) {
                if (delay > 0) {
                    Thread.sleep(delay);
                }
                return new WaitForIntegrationToolsAvailableResponse(WaitForIntegrationToolsAvailableResponse.RESULT.AVAILABLE, waited);
            }
            if (waited >= timeout) {
                return new WaitForIntegrationToolsAvailableResponse(vm.isGuestOsRunning()
                        ? WaitForIntegrationToolsAvailableResponse.RESULT.OS_BOOTED
                        : WaitForIntegrationToolsAvailableResponse.RESULT.OS_BOOT_TIMEOUT, waited);
            }
            if (pl != null && timeout > 0) {
                int progress = (int) ((pl.isHighPrecision() ? 10000 : 100) * ((float) waited / timeout));
                if (progress > reportedProgress) {
                    pl.report(progress);
                    reportedProgress = progress;
                }
            }
            Thread.sleep(CHECK_STATE_WAIT);
            waited += CHECK_STATE_WAIT;
        }
    }
}
