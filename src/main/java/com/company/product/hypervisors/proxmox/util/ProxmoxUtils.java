/*
 * Builds ProxmoxService clients and reads VM configurations for Proxmox hosts, either from stored
 * records or from explicit host info. It also classifies versions, storage types, errors, power
 * states and host states. The database-backed overloads reattach the given entity inside
 * gr.readAndReturn and follow it from VM to host to discovery item. From there they take the host
 * name, port, credentials and optional proxy transporter before opening the service. The VM config
 * readers then request the config by the host's API id and the numeric VM id, while waitForTools
 * polls the guest agent through a ready service and reports progress to a ProgressListener.
 */
package com.company.product.hypervisors.proxmox.util;

import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.transporter.core.model.ProxmoxDeploymentInfo;
import com.company.product.libs.proxmox.ProxmoxConstants;
import com.company.product.libs.proxmox.exception.AccessForbiddenException;
import com.company.product.libs.proxmox.exception.AuthInvalidException;
import com.company.product.libs.proxmox.exception.InvalidTargetHostException;
import com.company.product.libs.proxmox.exception.ProxmoxException;
import com.company.product.libs.proxmox.exception.ProxmoxNotFoundException;
import com.company.product.libs.proxmox.model.Cluster;
import com.company.product.libs.proxmox.model.ClusterResponse;
import com.company.product.libs.proxmox.model.GetVersionResponse;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.libs.proxmox.model.VirtualMachineRequest;
import com.company.product.libs.proxmox.proxy.ProxyTransporterHostInfo;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.libs.proxmox.service.connection.ProxmoxHttpResponse;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.Utils;
import com.nakivo.nbr.controller.proxmox.utils.VersionComparator;

import java.util.List;
import java.util.Objects;

public class ProxmoxUtils {

    /**
     * Poll interval in milliseconds for waitForTools; each poll adds this amount to the waited
     * time, so waited counts sleep time only, not the time spent on requests.
     */
    public static final long CHECK_STATE_WAIT = 5000L;

    /**
     * Storage types on which a TPM disk snapshot is accepted, matched by name ignoring case; DIR,
     * NFS and CIFS are accepted only from API version 9.1 on (see
     * isHostSnapshotSupportedForTpmDisk).
     */
    public enum TPM_DISK_SNAPSHOT_HOST_SUPPORTED {
        ZFSPOOL,
        LVMTHIN,
        RBD,
        ZFS,
        DIR,
        NFS,
        CIFS;
    }

    /**
     * Reattaches the discovery item inside gr.readAndReturn so its port, credentials and proxy
     * transporter id are read there, while the host argument is used as given. This lets a caller
     * reach a specific node with the item's credentials. A discovery item without a proxy
     * transporter id gives a direct connection with no proxy info.
     */
    public static ProxmoxService createProxmoxService(final GenericResolver gr, ProxmoxDiscoveryItem discoveryItem, String host) throws Exception {
        return (ProxmoxService) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                ProxmoxDiscoveryItem di = gr.reattach(discoveryItem);
                TransporterHost proxyTransporter = getProxyTransporter(gr, di);
                ProxyTransporterHostInfo proxyHostInfo = (proxyTransporter == null) ? null : toProxyTransporterHostInfo(proxyTransporter);
                return (T) new ProxmoxService(host, di.getPort(),
                        di.getUsername(), di.getPassword(), proxyHostInfo);
            }
        });
    }

    /**
     * Takes the discovery item and host name from the reattached host, then delegates to the
     * discovery-item overload, which opens its own nested readAndReturn.
     */
    public static ProxmoxService createProxmoxService(final GenericResolver gr, final ProxmoxHost host) throws Exception {
        return (ProxmoxService) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                ProxmoxHost localHost = gr.reattach(host);
                return (T) createProxmoxService(gr, localHost.getDiscoveryItem(), localHost.getHostNameOrIp());
            }
        });
    }

    /**
     * Passes the VM's host straight through; the VM itself is not reattached here, so getHost is
     * read on the instance as passed.
     */
    public static ProxmoxService createProxmoxService(final GenericResolver gr, final VirtualMachine virtualMachine) throws Exception {
        return createProxmoxService(gr, virtualMachine.getHost());
    }

    /**
     * Copies every field of the optional proxy host info into a ProxyTransporterHostInfo, and with
     * no proxy info the service connects directly. Any Throwable, including runtime errors from
     * the getters or the constructor, is rethrown wrapped in ProxmoxException.
     */
    public static ProxmoxService createProxmoxService(ProxmoxHypervisorHostInfo hostInfo) throws ProxmoxException {
        try {
            ProxyTransporterHostInfo proxyTrans = null;
            if (hostInfo.getProxyHostInfo() != null) {
                proxyTrans = new ProxyTransporterHostInfo(hostInfo.getProxyHostInfo().getHost(), hostInfo.getProxyHostInfo().getPort(), hostInfo.getProxyHostInfo().getKey(),
                        hostInfo.getProxyHostInfo().getFingerprint(), hostInfo.getProxyHostInfo().getUuid(), hostInfo.getProxyHostInfo().isActiveDirectConnect(), hostInfo.getProxyHostInfo().getInternalPort());
            }
            return new ProxmoxService(hostInfo.getHost(), hostInfo.getPort(), hostInfo.getUsername(), hostInfo.getPassword(), proxyTrans);
        } catch (Throwable t) {
            throw new ProxmoxException(t);
        }
    }

    /*
     * Read the vm config through a connected proxmox service
     */
    public static VirtualMachineConfig createVm(String node, Long vmId, ProxmoxService proxmoxService) throws Exception {
        // The node argument is the host's API id, not its host name; the response is unwrapped to
        // the VmConfig alone.
        return proxmoxService.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(node, vmId)).getVmConfig();
    }

    /*
     * Explicit host information is provided
     */
    public static VirtualMachineConfig createVm(String uuid, String nodeId, ProxmoxHypervisorHostInfo hostInfo) throws Exception {
        // The uuid must be the decimal VM id; a non-numeric value makes Long.valueOf throw
        // NumberFormatException before any connection is made.
        Long vmId = Long.valueOf(uuid);
        ProxmoxService proxmoxService = createProxmoxService(hostInfo);
        return createVm(nodeId, vmId, proxmoxService);
    }

    /*
     * Host is in database
     */
    public static VirtualMachineConfig createVm(final GenericResolver gr, final ProxmoxHost host, final String vmId) throws Exception {
        // Service creation and the config request both run inside one readAndReturn, so the host's
        // discovery item is read while reattached; vmId is parsed from text as in the uuid
        // overload.
        return (VirtualMachineConfig) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                ProxmoxHost localHost = gr.reattach(host);
                ProxmoxService proxmoxService = createProxmoxService(gr, localHost.getDiscoveryItem(), localHost.getHostNameOrIp());
                return (T) createVm(localHost.getApiHostId(), Long.valueOf(vmId), proxmoxService);
            }
        });
    }

    /**
     * Unlike the string overload, the VM id comes from the stored VM record, and the service is
     * built from the VM's reattached host.
     */
    public static VirtualMachineConfig createVm(GenericResolver gr, VirtualMachine virtualMachine) throws Exception {
        return (VirtualMachineConfig) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                VirtualMachine localVm = gr.reattach(virtualMachine);
                ProxmoxHost host = localVm.getHost();
                ProxmoxService proxmoxService = createProxmoxService(gr, host);
                return (T) createVm(host.getApiHostId(), localVm.getVmId(), proxmoxService);
            }
        });
    }

    /**
     * A null version counts as below the minimum, so a missing version is refused; otherwise the
     * version is compared against "8.0" through VersionComparator.
     */
    public static boolean isBelowMinimumSupportedVersion(String proxmoxVersion) {
        return proxmoxVersion == null
                || VersionComparator.compare(proxmoxVersion, "8.0", 1) < 0;
    }

    /**
     * A null version is never above the maximum, so only isBelowMinimumSupportedVersion rejects a
     * missing version.
     */
    public static boolean isAboveMaximumSupportProxmoxVersion(String proxmoxVersion) {
        return proxmoxVersion != null
                && VersionComparator.compare(proxmoxVersion, "9.0", 1) > 0;
    }

    public static Long getMaxSupportedHwVersion(String proxmoxVersion) {
        //![TODO] do when will be existed that diff between proxmox versions
        return 1L;
    }

    /**
     * Case-insensitive substring test, so any OS type containing "win" in any case counts as
     * Windows; osType must be non-null.
     */
    public static boolean isWindowsPlatform(String osType) {
        return osType.toLowerCase().contains("win");
    }

    /**
     * A storage qualifies only if its content contains "images", it has a type other than iscsi
     * (ignoring case), and it does not snapshot as a volume chain. A null content or type rules it
     * out.
     */
    public static boolean isSupportedStorage(ProxmoxStorage storage) {
        return storage.getContent() != null && storage.getContent().contains("images")
                && storage.getType() != null && !storage.getType().equalsIgnoreCase("iscsi")
                && !storage.isSnapshotAsVolumeChain();
    }

    /**
     * Matches "pbs" or "esxi" ignoring case; the constant is the receiver, so a null type gives
     * false.
     */
    public static boolean isSystemStorage(String type) {
        return "pbs".equalsIgnoreCase(type)
                || "esxi".equalsIgnoreCase(type);
    }

    /**
     * Classifies by the root cause: an invalid target host or a not-found error gives NOT_FOUND,
     * and any other failure gives INACCESSIBLE.
     */
    public static Hierarchical.CONDITION resolveCondition(Throwable throwable) {
        Hierarchical.CONDITION condition = Hierarchical.CONDITION.INACCESSIBLE;
        Throwable cause = Utils.getRootCause(throwable);
        if (cause instanceof InvalidTargetHostException || cause instanceof ProxmoxNotFoundException) {
            condition = Hierarchical.CONDITION.NOT_FOUND;
        }
        return condition;
    }

    /**
     * Only the thrown object itself is checked, not its cause chain as in resolveCondition.
     */
    public static boolean isNotAuthorizedException(Throwable t) {
        return t instanceof AuthInvalidException;
    }

    /**
     * True only for a cluster with a non-null id whose type is "cluster" ignoring case; any
     * failure of the call or the checks is wrapped in ProxmoxException.
     */
    public static boolean hasClusterInfo(ProxmoxService proxmoxService) throws ProxmoxException {
        try {
            Cluster cluster = proxmoxService.getCluster().getCluster();
            return cluster != null && cluster.getId() != null && cluster.getType().equalsIgnoreCase("cluster");
        } catch (Throwable t) {
            throw new ProxmoxException(t);
        }
    }

    /**
     * Wraps any Throwable from the cluster call in ProxmoxException, so callers handle one checked
     * type.
     */
    public static ClusterResponse getCluster(ProxmoxService proxmoxService) throws ProxmoxException {
        try {
            return proxmoxService.getCluster();
        } catch (Throwable t) {
            throw new ProxmoxException(t);
        }
    }

    /**
     * As with isNotAuthorizedException, only the exception itself is tested, not its causes.
     */
    public static boolean isAccessForbiddenException(Throwable t) {
        return t instanceof AccessForbiddenException;
    }

    public static String getClusterUuid(Cluster cluster) {
        return cluster.getId();
    }

    /**
     * Exact, case-sensitive match: "running" maps to ON, "stopped" to OFF, and every other status
     * to UNKNOWN.
     */
    public static VmSummaryProvider.POWER_STATE resolvePowerState(String proxmoxVmStatus) {
        VmSummaryProvider.POWER_STATE powerState;
        switch (proxmoxVmStatus) {
            case "running": {
                powerState = VmSummaryProvider.POWER_STATE.ON;
                break;
            }
            case "stopped": {
                powerState = VmSummaryProvider.POWER_STATE.OFF;
                break;
            }
            default: {
                powerState = VmSummaryProvider.POWER_STATE.UNKNOWN;
            }
        }
        return powerState;
    }

    /**
     * Exact match on "online"; null, any other state, or a different case counts as not online.
     */
    public static boolean isHostOnline(String hostState) {
        return "online".equals(hostState);
    }

    /**
     * A VM is a template only when its template flag is exactly 1; null or any other value means a
     * regular VM.
     */
    public static boolean isVmTemplate(VirtualMachineConfig vmConfig) {
        return vmConfig.getTemplate() != null && vmConfig.getTemplate() == 1;
    }

    /**
     * Looks up the proxy transporter by the discovery item's stored id; with no id it returns
     * null, and callers then build a direct connection.
     */
    public static TransporterHost getProxyTransporter(GenericResolver gr, ProxmoxDiscoveryItem di) {
        return (di.getProxyTransporterVid() == null) ? null : (TransporterHost) InventoryUtils.get(gr, di.getProxyTransporterVid());
    }

    /**
     * Returns "0" when the response, its version or the version text is missing or empty, so
     * callers always get a non-null string.
     */
    public static String getVersion(GetVersionResponse versionResponse) {
        if (versionResponse == null || versionResponse.getVersion() == null
                || versionResponse.getVersion().isEmpty()) {
            return "0";
        } else {
            return versionResponse.getVersion();
        }
    }

    /**
     * Uses the host address chosen according to the transporter's active direct connect setting,
     * plus key, fingerprint and uuid from its runtime info.
     */
    public static ProxyTransporterHostInfo toProxyTransporterHostInfo(TransporterHost transporterHost) {
        return new ProxyTransporterHostInfo(transporterHost.getHostBaseOnActiveDirectConnect(), transporterHost.getPort(),
                transporterHost.getRuntimeInfo().getKeyInBytes(), transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                transporterHost.getRuntimeInfo().getUuid(), transporterHost.isActiveDirectConnect(), transporterHost.getInternalPort());
    }

    /**
     * Uses only the first Proxmox host of the reattached deployment info; a null or empty host
     * list yields null, meaning no proxy.
     */
    public static TransporterHost getProxyTransporterFromDeploymentInfo(final GenericResolver gr, final ProxmoxDeploymentInfo proxmoxDeploymentInfo) throws Exception {
        final TransporterHost proxyTransporter =
                (TransporterHost) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                ProxmoxDeploymentInfo hdi = gr.reattach(proxmoxDeploymentInfo);
                List<ProxmoxHost> hosts = hdi.getProxmoxHosts();
                return (T) (Objects.nonNull(hosts) && !hosts.isEmpty() ? getProxyTransporter(gr, hosts.get(0).getDiscoveryItem()) : null);
            }
        });
        return proxyTransporter;
    }

    /**
     * Only the discovery item is read inside readAndReturn, and the proxy lookup runs after it; a
     * VM without a discovery item yields null.
     */
    public static TransporterHost getProxyTransporterFromVm(final GenericResolver gr, final VirtualMachine vm) throws Exception {
        TransporterHost proxyTransporter = null;
        ProxmoxDiscoveryItem di = (ProxmoxDiscoveryItem)gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                VirtualMachine localPm = gr.reattach(vm);
                return (T)gr.reattach(localPm.getDiscoveryItem());
            }
        });
        if (Objects.nonNull(di)) {
            proxyTransporter = getProxyTransporter(gr, di);
        }
        return proxyTransporter;
    }

    /**
     * Reads the VM config once first, and if the agent is disabled returns DISABLED without
     * polling; timeout and delay are in milliseconds.
     */
    public static WaitForToolsResponse waitForTools(ProgressListener pl, ProxmoxService proxmoxService, ProxmoxHost proxmoxHost, Long vmId, long timeout, long delay) throws Exception {
        long waited = 0;
        int reportedProgress = 0;
        GetVirtualMachineConfigResponse getVirtualMachineConfigResponse = proxmoxService.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(proxmoxHost.getApiHostId(), vmId));
        if (getVirtualMachineConfigResponse.getVmConfig().isAgentDisabled()) {
            return new WaitForToolsResponse(WaitForToolsResponse.RESULT.DISABLED);
        }
        // Each pass polls the agent status once. The timeout branch is checked before the stop
        // flag, so once time is up an error response ends the wait with a reason even if the
        // listener was stopped.
        while (true) {
            ProxmoxHttpResponse response = proxmoxService.qemuGuestAgentStatus(new VirtualMachineRequest(proxmoxHost.getApiHostId(), vmId.toString()));
            if (waited >= timeout && (proxmoxService.isErrorCode(response.getStatusCode()))) {
                // At timeout the error is narrowed by status code and reason text: no agent
                // configured gives NOT_CONFIGURED, agent not running gives NOT_RUNNING, and any
                // other error gives TIMEOUT.
                if (response.getStatusCode() == ProxmoxConstants.API_RESPONSE_CODE.NO_QEMU_AGENT_CONFIGURED.getValue()
                        && response.getReason().contains(ProxmoxConstants.API_RESPONSE_CODE.NO_QEMU_AGENT_CONFIGURED.getKey())) {
                    return new WaitForToolsResponse(WaitForToolsResponse.RESULT.NOT_CONFIGURED);
                }

                if (response.getStatusCode() == ProxmoxConstants.API_RESPONSE_CODE.NO_QEMU_AGENT_RUNNING.getValue()
                        && response.getReason().contains(ProxmoxConstants.API_RESPONSE_CODE.NO_QEMU_AGENT_RUNNING.getKey())) {
                    return new WaitForToolsResponse(WaitForToolsResponse.RESULT.NOT_RUNNING);
                }

                return new WaitForToolsResponse(WaitForToolsResponse.RESULT.TIMEOUT);
            }

            if (pl.isStopped()) {
                return new WaitForToolsResponse(WaitForToolsResponse.RESULT.STOPPED);
            }
            // Progress is the waited fraction scaled to 100, or to 10000 for high-precision
            // listeners. For example, timeout 60000 and waited 15000 give 25, or 2500. It is
            // reported only when it grows, so equal values are not sent again.
            int progress = (int) ((pl.isHighPrecision() ? 10000 : 100) * ((float) waited / timeout));
            if (progress > reportedProgress) {
                // report progress
                pl.report(progress);
                reportedProgress = progress;
            }

            // On an OK status the method sleeps the given delay before returning RUNNING, so
            // callers continue only after that delay.
            if (response.getStatusCode() == ProxmoxConstants.API_RESPONSE_CODE.OK.getValue()) {
                Thread.sleep(delay);
                return new WaitForToolsResponse(WaitForToolsResponse.RESULT.RUNNING);
            }
            Thread.sleep(CHECK_STATE_WAIT);
            waited += CHECK_STATE_WAIT;
        }
    }

    /**
     * type must be non-null. Below API 9.1, DIR, NFS and CIFS are refused; otherwise a type is
     * accepted when it names any enum constant ignoring case. For example, "zfspool" is accepted
     * at any version, while "nfs" is accepted only from 9.1.
     */
    public static boolean isHostSnapshotSupportedForTpmDisk(String hostApiVersion, String type) {
        for (TPM_DISK_SNAPSHOT_HOST_SUPPORTED ss : TPM_DISK_SNAPSHOT_HOST_SUPPORTED.values()) {
            // This test does not depend on ss, so it decides on the first iteration.
            if (VersionComparator.isBelow91(hostApiVersion)
                    && (type.equalsIgnoreCase(TPM_DISK_SNAPSHOT_HOST_SUPPORTED.DIR.name())
                    || type.equalsIgnoreCase(TPM_DISK_SNAPSHOT_HOST_SUPPORTED.NFS.name())
                    || type.equalsIgnoreCase(TPM_DISK_SNAPSHOT_HOST_SUPPORTED.CIFS.name()))) {
                return false;
            }
            if (ss.name().equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }
}
