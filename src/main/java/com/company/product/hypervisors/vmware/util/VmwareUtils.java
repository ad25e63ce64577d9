/*
 * Static helpers for working with a vSphere endpoint through the vim25 managed-object library:
 * opening ServiceInstance connections from stored discovery records, wrapping object ids as
 * managed-object stubs, powering VMs off, waiting for guest tools, classifying errors and
 * licenses, and pruning iSCSI static targets. Methods that take a GenericResolver read the
 * persistent model inside gr.read or gr.readAndReturn. They reattach the passed entities there and
 * look up an optional proxy transporter from the discovery item's vid. The connection data then
 * reaches the private createServiceInstance, which builds the connection. The polling loops share
 * one 5-second check interval. The iSCSI cleanup runs a fixed chain: find snapshot LUN keys,
 * collect candidate targets, keep only targets whose LUNs are all snapshot LUNs, then remove the
 * matching configured static targets.
 */
package com.company.product.hypervisors.vmware.util;

import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.hypervisors.shared.vmware.guest.call.GuestProgramExecutionResponse;
import com.company.product.hypervisors.shared.vmware.util.ServiceInstanceClosure;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareVmInfo;
import com.company.product.hypervisors.vmware.discovery.core.operations.InvalidItemDetected;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.hypervisors.vmware.util.WaitForToolsResponse.RESULT;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Hierarchical.CONDITION;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider.POWER_STATE;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vim.proxy.ProxyTransporterHostInfo;
import com.vmware.vim25.AlreadyExists;
import com.vmware.vim25.DuplicateName;
import com.vmware.vim25.FileAlreadyExists;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostInternetScsiHbaStaticTarget;
import com.vmware.vim25.HostInternetScsiTargetTransport;
import com.vmware.vim25.HostNetworkInfo;
import com.vmware.vim25.HostScsiTopology;
import com.vmware.vim25.HostScsiTopologyInterface;
import com.vmware.vim25.HostScsiTopologyLun;
import com.vmware.vim25.HostScsiTopologyTarget;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.LicenseManagerLicenseInfo;
import com.vmware.vim25.ManagedObjectNotFound;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NoDiskSpace;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.SystemError;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.ToolsUnavailable;
import com.vmware.vim25.VirtualController;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigOptionDescriptor;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineToolsRunningStatus;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.EnvironmentBrowser;
import com.vmware.vim25.mo.FileManager;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostStorageSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.LicenseManager;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.StoragePod;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class VmwareUtils {

    /**
     * Poll interval in milliseconds shared by waitForTools and powerOffProperly; every loop adds
     * it to its waited counter, so timeouts count in 5000 ms steps.
     */
    private static final long CHECK_STATE_WAIT = 5 * 1000;
    /**
     * Upper bound for waiting on a guest shutdown: 120000 ms, which is 24 polls of
     * CHECK_STATE_WAIT before falling back to a hard power off.
     */
    private static final long GUEST_SHUTDOWN_TIMEOUT = 2 * 60 * 1000;

    /**
     * Expected value of the guest's tools running status when tools are up; areToolsRunning
     * compares against it ignoring case.
     */
    private static final String GUEST_TOOLS_RUNNING_TOKEN = VirtualMachineToolsRunningStatus.GUEST_TOOLS_RUNNING.value();

    private static final String PERMISSION_DENIED = "permission denied";
    /**
     * Guest program exit code that detectReipError maps straight to the permission-denied message
     * key, whatever the output says.
     */
    private static final int PERMISSION_DENIED_ERROR_CODE = 13;
    private static final String RUN_AS_ADMINISTRATOR = "Run as administrator";

    /**
     * Default total wait for tools (300000 ms, so at most 60 polls); the delay below is an extra
     * settle sleep after tools are seen running.
     */
    private static final long DEFAULT_WAIT_FOR_TOOLS_TIMEOUT = 5 * 60 * 1000;
    private static final long DEFAULT_WAIT_FOR_TOOLS_DELAY = 2 * 60 * 1000;

    /**
     * Message fragment that shouldRetryTagDiscovery looks for in a root cause's message when it is
     * not a ServiceUnavailable instance.
     */
    private static final String DISCOVERY_TAGS_ERROR_STRING = "Error 503 Service Unavailable";
    /**
     * Message prefixes, not full messages: isServiceUnavailableException matches with startsWith,
     * so extra text after either one still counts.
     */
    private static final List<String> SERVICE_UNAVAILABLE_ERRORS = CollectionUtils.arl(
        "serviceContent can not be null.",
        "sessionManager can not be null."
    );

    /**
     * Extra-config key and value that isCbtEnabled checks, both case-insensitively, when the
     * changeTrackingEnabled flag is not true.
     */
    private static final String CTK_ENABLED = "ctkEnabled";
    private static final String CTK_TRUE = "true";

    /**
     * The closure runs inside gr.readAndReturn, so the reattach and the discovery-item and proxy
     * lookups all happen in one resolver read; the connection itself is opened from the values
     * read there.
     */
    public static ServiceInstance createServiceInstance(final GenericResolver gr, DiscoveryItemAware<VmwareDiscoveryItem> instance) throws Exception {
        ExecuteAndReturnClosure cl = new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                 // Reattaching inside the read gives access to the discovery item of an instance
                 // that may come from outside the resolver's session.
                 DiscoveryItemAware<VmwareDiscoveryItem> localInstance = gr.reattach(instance);
                VmwareDiscoveryItem di = localInstance.getDiscoveryItem();
                TransporterHost proxyTransporter = getProxyTransporter(gr, di);
                return (T) createServiceInstance(di.getHost(), di.getPort(), di.getUsername(), di.getPassword(), proxyTransporter);
            }
        };
        return (ServiceInstance) gr.readAndReturn(cl);
    }

    /**
     * Same as the overload above, but starts from a discovery item rather than an entity that
     * holds one.
     */
    public static ServiceInstance createServiceInstance(final GenericResolver gr, VmwareDiscoveryItem discoveryItem) throws Exception {
        ExecuteAndReturnClosure cl = new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                VmwareDiscoveryItem di = gr.reattach(discoveryItem);
                TransporterHost proxyTransporter = getProxyTransporter(gr, di);
                return (T) createServiceInstance(di.getHost(), di.getPort(), di.getUsername(), di.getPassword(), proxyTransporter);
            }
        };
        return (ServiceInstance) gr.readAndReturn(cl);
    }

    /**
     * Connects from already-built host info: no resolver is involved, and the proxy comes from the
     * info object itself.
     */
    public static ServiceInstance createServiceInstance(VmwareHostInfo hostInfo) throws IOException {
        return createServiceInstance(
            hostInfo.getHost(),
            hostInfo.getPort(),
            hostInfo.getUsername(),
            hostInfo.getPassword(),
            hostInfo.getProxyHostInfo()
        );
    }

    public static ServiceInstance createServiceInstance(VmwareDiscoveryItem di, TransporterHost proxyTransporter) throws IOException {
        return createServiceInstance(di.getHost(), di.getPort(), di.getUsername(), di.getPassword(), proxyTransporter);
    }

    /**
     * The given proxy transporter is passed through as is; only the host's discovery item is read
     * through the resolver.
     */
    public static ServiceInstance createServiceInstance(final GenericResolver gr, final EsxHost esxHost,
                                                         TransporterHost proxyTransporter) throws Exception {
        ExecuteAndReturnClosure cl = new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                EsxHost localEsxHost = gr.reattach(esxHost);
                return (T) createServiceInstance(localEsxHost.getDiscoveryItem(), proxyTransporter);
            }
        };
        return (ServiceInstance) gr.readAndReturn(cl);
    }

    /**
     * Like the EsxHost overload, but takes the discovery item from the reattached VM.
     */
    public static ServiceInstance createServiceInstance(final GenericResolver gr, final VirtualMachine vm,
                                                         TransporterHost proxyTransporter) throws Exception {
        ExecuteAndReturnClosure cl = new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                VirtualMachine localVm = gr.reattach(vm);
                return (T) createServiceInstance(localVm.getDiscoveryItem(), proxyTransporter);
            }
        };
        return (ServiceInstance) gr.readAndReturn(cl);
    }

    /**
     * Shared end point of the public overloads; a null proxy transporter means a direct
     * connection, otherwise its host, port, key, fingerprint and uuid are converted into proxy
     * connection info.
     */
    private static ServiceInstance createServiceInstance(String host, Integer port, String username, String password,
                                                         @N TransporterHost proxyTransporter) throws IOException {
        ProxyTransporterHostInfo proxyHostInfo = proxyTransporter == null ? null : toProxyTransporterHostInfo(proxyTransporter);
        return new ServiceInstance(host, port, username, password, true, proxyHostInfo);
    }

    /**
     * Builds a client-side stub for an existing VM from its id; no server call is made here. The
     * type string is the simple class name, "VirtualMachine", as for the other create methods
     * below.
     */
    public static com.vmware.vim25.mo.VirtualMachine createVm(String morId, ServiceInstance si) {
        return new com.vmware.vim25.mo.VirtualMachine(si.getServerConnection(), mor(morId, VirtualMachine.class.getSimpleName()));
    }

    public static VirtualMachineSnapshot createVmSnapshot(String morId, ServiceInstance si) {
        return new VirtualMachineSnapshot(si.getServerConnection(), mor(morId, VirtualMachineSnapshot.class.getSimpleName()));
    }

    public static Datacenter createDc(String morId, ServiceInstance si) {
        return new Datacenter(si.getServerConnection(), mor(morId, Datacenter.class.getSimpleName()));
    }

    public static HostSystem createHostSystem(String morId, ServiceInstance si) {
        return new HostSystem(si.getServerConnection(), mor(morId, HostSystem.class.getSimpleName()));
    }

    public static Folder createFolder(String morId, ServiceInstance si) {
        return new Folder(si.getServerConnection(), mor(morId, Folder.class.getSimpleName()));
    }

    public static ClusterComputeResource createCluster(String morId, ServiceInstance si) {
        return new ClusterComputeResource(si.getServerConnection(), mor(morId, ClusterComputeResource.class.getSimpleName()));
    }

    public static ResourcePool createResourcePool(String morId, ServiceInstance si) {
        return new ResourcePool(si.getServerConnection(), mor(morId, ResourcePool.class.getSimpleName()));
    }

    public static Datastore createDs(String morId, ServiceInstance si) {
        return new Datastore(si.getServerConnection(), mor(morId, Datastore.class.getSimpleName()));
    }

    public static StoragePod createDsc(String morId, ServiceInstance si) {
        return new StoragePod(si.getServerConnection(), mor(morId, StoragePod.class.getSimpleName()));
    }

    public static Network createNet(String morId, ServiceInstance si) {
        return new Network(si.getServerConnection(), mor(morId, Network.class.getSimpleName()));
    }

    /**
     * Try-with-resources closes the connection after the closure returns or throws, so the closure
     * must not keep the ServiceInstance.
     */
    public static void runOn(VmwareHostInfo hostInfo, ServiceInstanceClosure closure) throws Exception {
        try (ServiceInstance si = createServiceInstance(hostInfo)) {
            closure.run(si);
        }
    }

    /**
     * Pairs an object id with its managed-object type name, e.g. ("host-42", "HostSystem"); both
     * are needed for the server to resolve the reference.
     */
    public static ManagedObjectReference mor(String morId, String type) {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setValue(morId);
        mor.setType(type);
        return mor;
    }

    /**
     * Returns an empty string both when the task has no error and when reading the task info
     * fails, so callers cannot tell the two cases apart.
     */
    public static String getTaskFailureReason(Task task) {
        try {
            TaskInfo ti = task.getTaskInfo();
            if (ti.getError() == null) {
                return "";
            }
            return ti.getError().getLocalizedMessage();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return "";
    }

    /**
     * Scans every config option descriptor key and keeps the largest parsed version, e.g. keys
     * "vmx-13" and "vmx-19" give 19; returns 0 when no key parses.
     */
    public static Long getMaxVmHardwareVersion(EnvironmentBrowser environmentBrowser) throws RemoteException {
        long hwVersion = 0L;
        VirtualMachineConfigOptionDescriptor[] possibleVmConfigurations = environmentBrowser.queryConfigOptionDescriptor();
        for (VirtualMachineConfigOptionDescriptor cfg : possibleVmConfigurations) {
            Long version = VmwareUtils.extractHwVersion(cfg.getKey());
            if (version != null && version > hwVersion) {
                hwVersion = version;
            }
        }
        return hwVersion;
    }

    /**
     * Takes the digits after the first dash: "vmx-19" gives 19. A key with no dash, a leading
     * dash, or a non-numeric suffix gives null (the parse error is printed).
     */
    public static Long extractHwVersion(String version) {
        if (version == null || version.isEmpty()) {
            return null;
        }
        int start = version.indexOf("-");
        // start > 0 also rejects a dash at position 0, so "-19" yields null rather than 19.
        if (start > 0) {
            try {
                return Long.valueOf(version.substring(start + 1));
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return null;
    }

    /**
     * True as soon as any edition string passes isFreeLicense; an empty list gives false.
     */
    public static boolean hasEsxFreeLicense(java.util.List<String> licenseEditions) {
        for (String text : licenseEditions) {
            if (isFreeLicense(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * CBT counts as enabled if either the config's changeTrackingEnabled flag is true or the extra
     * config holds ctkEnabled=true; a VM without config reports false.
     */
    public static boolean isCbtEnabled(com.vmware.vim25.mo.VirtualMachine vm) {
        boolean enabled = false;
        if (vm.getConfig() != null) {
            // the simple flag
            enabled = Boolean.TRUE.equals(vm.getConfig().changeTrackingEnabled);
            if (!enabled) {
                // the extra option
                OptionValue[] extraConfig = vm.getConfig().getExtraConfig();
                if (extraConfig != null) {
                    for (OptionValue ov : extraConfig) {
                        if (ov != null && CTK_ENABLED.equalsIgnoreCase(ov.getKey())
                                && CTK_TRUE.equalsIgnoreCase(String.valueOf(ov.getValue()))) {
                            enabled = true;
                            break;
                        }
                    }
                }
            }
        }
        return enabled;
    }

    /**
     * A host that reports a management server IP is managed by a vCenter; null or empty means
     * standalone.
     */
    public static boolean isManagedEsx(HostSystem host) {
        String mgmtIp = host.getSummary().getManagementServerIp();
        return mgmtIp != null && !mgmtIp.isEmpty();
    }

    /**
     * Looks for a SystemError only on the throwable itself or its direct cause, not deeper; its
     * reason must equal "Authorize exception" ignoring case.
     */
    public static boolean isNotAuthorizedException(Throwable t) {
        if (t instanceof InvalidLogin) {
            return true;
        }
        Throwable target = t instanceof SystemError ? t
                : ((t.getCause() instanceof SystemError) ? t.getCause() : null);
        return target != null && "Authorize exception".compareToIgnoreCase(((SystemError) target).getReason()) == 0;
    }

    /**
     * Builds the datastore path as "[name]" followed directly by filePath, e.g. "[ds1]" +
     * "vm/a.vmdk" gives "[ds1]vm/a.vmdk", then blocks until the delete task finishes; the task
     * result is not checked.
     */
    public static void removeFromDatastore(Datacenter dc, String datastoreName, String filePath) throws RemoteException, InterruptedException {
        ServiceInstance serviceInstance = dc.getServerConnection().getServiceInstance();
        FileManager fm = serviceInstance.getFileManager();
        String deletePath = "[" + datastoreName + "]" + filePath;
        Task deleteTask = fm.deleteDatastoreFile_Task(deletePath, dc);
        deleteTask.waitForTask();
    }

    /**
     * Reading the entity's name serves as a probe: if it succeeds the entity is NORMAL, and any
     * throwable is classified by the overload below.
     */
    public static Hierarchical.CONDITION resolveCondition(ManagedEntity managedEntity) {
        CONDITION condition = CONDITION.NORMAL;
        try {
            managedEntity.getName();
        } catch (Throwable t) {
            condition = VmwareUtils.resolveCondition(t);
        }
        return condition;
    }

    /**
     * NOT_FOUND when the root cause or the throwable itself is, or names in its message,
     * ManagedObjectNotFound, or when the top-level throwable is or mentions InvalidItemDetected;
     * every other error is INACCESSIBLE.
     */
    public static Hierarchical.CONDITION resolveCondition(Throwable throwable) {
        Throwable cause = Utils.getRootCause(throwable);
        CONDITION condition;
        // the ManagedObjectNotFound could be nested somewhere
        if (cause instanceof ManagedObjectNotFound
                || (cause.getMessage() != null && cause.getMessage().contains("ManagedObjectNotFound"))
                // the InvalidItemDetected could be nested somewhere
                || throwable instanceof InvalidItemDetected
                || (throwable.getMessage() != null && throwable.getMessage().contains("InvalidItemDetected"))
                || throwable instanceof ManagedObjectNotFound
                || (throwable.getMessage() != null && throwable.getMessage().contains("ManagedObjectNotFound"))) {
            condition = CONDITION.NOT_FOUND;
        } else {
            condition = CONDITION.INACCESSIBLE;
        }
        return condition;
    }

    /**
     * Null-safe comparison by type and value; two nulls are equal, one null is not.
     */
    public static boolean areEqual(ManagedObjectReference mor1, ManagedObjectReference mor2) {
        return (mor1 == null && mor2 == null) || (mor1 != null && mor2 != null
                && Objects.equals(mor1.getType(), mor2.getType())
                && Objects.equals(mor1.getValue(), mor2.getValue()));
    }

    /**
     * The one-element array carries the result out of the lambda, because locals captured by a
     * lambda must be effectively final.
     */
    public static VmwareVmInfo toVmInfo(GenericResolver gr, VirtualMachine vm) throws Exception {
        VmwareVmInfo[] result = new VmwareVmInfo[1];
        gr.read(() -> {
            VirtualMachine localVm = gr.reattach(vm);
            VmwareHostInfo hostInfo = toHostInfo(gr, localVm.getDiscoveryItem());
            result[0] = new VmwareVmInfo()
                    .setMorId(localVm.getMorId())
                    .setHostInfo(hostInfo);
        });
        return result[0];
    }

    /**
     * Reattach and proxy lookup both run in one resolver read; the host info is built from the
     * reattached item.
     */
    public static VmwareHostInfo toHostInfo(GenericResolver gr, VmwareDiscoveryItem di) throws Exception {
        VmwareHostInfo[] result = new VmwareHostInfo[1];
        gr.read(() -> {
            VmwareDiscoveryItem localDi = gr.reattach(di);
            result[0] = toHostInfo(localDi, VmwareUtils.getProxyTransporter(gr, localDi));
        });
        return result[0];
    }

    public static VmwareHostInfo toHostInfo(GenericResolver gr, DiscoveryItemAware<VmwareDiscoveryItem> instance) throws Exception {
        VmwareHostInfo[] result = new VmwareHostInfo[1];
        gr.read(() -> {
            VmwareDiscoveryItem localDi = gr.reattach(instance)
                    .getDiscoveryItem();
            result[0] = toHostInfo(localDi, VmwareUtils.getProxyTransporter(gr, localDi));
        });
        return result[0];
    }

    /**
     * The free-ESX flag is derived from the stored license editions with hasEsxFreeLicense; the
     * proxy may be null.
     */
    private static VmwareHostInfo toHostInfo(VmwareDiscoveryItem di, @N TransporterHost proxyTransporter) {
        return new VmwareHostInfo()
                .setHost(di.getHost())
                .setPort(di.getPort())
                .setUsername(di.getUsername())
                .setPassword(di.getPassword())
                .setFreeEsx(VmwareUtils.hasEsxFreeLicense(di.getLicenseEditions()))
                .setProxyHostInfo(proxyTransporter);
    }

    /**
     * Dereferences the transporter's runtime info three times, so callers pass only a non-null
     * transporter with runtime info present.
     */
    private static ProxyTransporterHostInfo toProxyTransporterHostInfo(TransporterHost transporterHost) {
        return new ProxyTransporterHostInfo(
            transporterHost.getHostBaseOnActiveDirectConnect(),
            transporterHost.getPort(),
            transporterHost.getRuntimeInfo().getKeyInBytes(),
            transporterHost.getRuntimeInfo().getFingerprintInBytes(),
            transporterHost.getRuntimeInfo().getUuid(),
            transporterHost.isActiveDirectConnect()
        );
    }

    /**
     * Resolver-read wrapper around the discovery-item overload for entities that hold a discovery
     * item.
     */
    public static TransporterHost getProxyTransporter(GenericResolver gr, DiscoveryItemAware<VmwareDiscoveryItem> instance) throws Exception {
        TransporterHost[] result = new TransporterHost[1];
        gr.read(() -> {
            VmwareDiscoveryItem di = gr.reattach(instance).getDiscoveryItem();
            result[0] = getProxyTransporter(gr, di);
        });
        return result[0];
    }

    /**
     * Null when the discovery item has no proxy transporter vid; otherwise the transporter is
     * looked up by that vid through the inventory.
     */
    public static TransporterHost getProxyTransporter(GenericResolver gr, VmwareDiscoveryItem di) {
        return di.getProxyTransporterVid() == null ? null : InventoryUtils.get(gr, di.getProxyTransporterVid());
    }

    public static String getProxyTransporterVid(DiscoveryItemAware<VmwareDiscoveryItem> instance) {
        return instance.getDiscoveryItem().getProxyTransporterVid();
    }

    public static boolean hasProxyTransporter(GenericResolver gr, DiscoveryItemAware<VmwareDiscoveryItem> instance) throws Exception {
        return getProxyTransporter(gr, instance) != null;
    }

    public static boolean hasProxyTransporter(GenericResolver gr, VmwareDiscoveryItem di) throws Exception {
        return getProxyTransporter(gr, di) != null;
    }

    /**
     * Falls back to the localized "common.na" text when the key is null, the controller is not in
     * the map, or it has no device info.
     */
    public static String detectControllerName(Integer controllerKey, Map<Integer, VirtualController> controllers) {
        String controllerName = null;
        if (controllerKey != null) {
            VirtualController controller = controllers.get(controllerKey);
            if (controller != null && controller.getDeviceInfo() != null) {
                controllerName = controller.getDeviceInfo().getLabel();
            }
        }
        if (controllerName == null) {
            controllerName = Lang.get("common.na");
        }
        return controllerName;
    }

    /**
     * Strips dashes and spaces; only a 32-character result is regrouped as 8-4-4-4-12, e.g.
     * "0123456789abcdef0123456789abcdef" becomes "01234567-89ab-cdef-0123-456789abcdef". Other
     * lengths come back stripped and ungrouped, and null stays null.
     */
    public static String getPrettyBiosUuid(String biosUuid) {
        String prettyBiosUuid = null;
        if (biosUuid != null) {
            prettyBiosUuid = biosUuid.replace("-", "").replace(" ", "");

            if (prettyBiosUuid.length() == 32) {
                prettyBiosUuid = prettyBiosUuid.substring(0, 8)
                                    + "-"
                                    + prettyBiosUuid.substring(8, 12)
                                    + "-"
                                    + prettyBiosUuid.substring(12, 16)
                                    + "-"
                                    + prettyBiosUuid.substring(16, 20)
                                    + "-"
                                    + prettyBiosUuid.substring(20);
            }
        }

        return prettyBiosUuid;
    }

    /**
     * A null running status compares unequal, so it reads as not running.
     */
    public static boolean areToolsRunning(com.vmware.vim25.mo.VirtualMachine vmwareVm) {
        return GUEST_TOOLS_RUNNING_TOKEN.equalsIgnoreCase(vmwareVm.getGuest().getToolsRunningStatus());
    }

    public static WaitForToolsResponse waitForTools(ProgressListener pl, com.vmware.vim25.mo.VirtualMachine vmwareVm) throws Exception {
        return waitForTools(pl, vmwareVm, DEFAULT_WAIT_FOR_TOOLS_TIMEOUT, DEFAULT_WAIT_FOR_TOOLS_DELAY);
    }

    /**
     * Polls every CHECK_STATE_WAIT ms until tools run, the listener is stopped, or timeout is
     * reached. With the defaults it polls at most 60 times and, once tools are seen, sleeps a
     * further 120000 ms before returning RUNNING.
     */
    public static WaitForToolsResponse waitForTools(ProgressListener pl, com.vmware.vim25.mo.VirtualMachine vmwareVm,
                                                    long timeout, long delay) throws Exception {
        long waited = 0;
        int reportedProgress = 0;

        while (true) {
            // The timeout is checked before the next tools check, so reaching it returns TIMEOUT
            // if tools are running by then and NOT_RUNNING if not.
            if (waited >= timeout) {
                if (!areToolsRunning(vmwareVm)) {
                    return new WaitForToolsResponse(RESULT.NOT_RUNNING);
                } else {
                    return new WaitForToolsResponse(RESULT.TIMEOUT);
                }
            }
            if (pl.isStopped()) {
                return new WaitForToolsResponse(RESULT.STOPPED);
            }

            // Progress is the waited share of the timeout scaled to 100, or to 10000 for
            // high-precision listeners; e.g. 150000 of 300000 ms gives 50. It is reported only
            // when it grows.
            int progress = (int) ((pl.isHighPrecision() ? 10000 : 100) * ((float) waited / timeout));
            if (progress > reportedProgress) {
                pl.report(progress);
                reportedProgress = progress;
            }

            if (areToolsRunning(vmwareVm)) {
                // The extra delay gives the guest time after tools report running before callers
                // act on it.
                Thread.sleep(delay);
                return new WaitForToolsResponse(RESULT.RUNNING);
            }

            Thread.sleep(CHECK_STATE_WAIT);
            waited += CHECK_STATE_WAIT;
        }
    }

    /**
     * Returns null on success, or the power-off task's failure reason. It tries a clean guest
     * shutdown first, but only when tools run and the VM is powered on.
     */
    public static String powerOffProperly(com.vmware.vim25.mo.VirtualMachine vmwareVm) throws RemoteException, InterruptedException {
        boolean guestWasShutDown = false;
        String errorMessage = null;

        if (areToolsRunning(vmwareVm)
            && VirtualMachinePowerState.POWERED_ON.equals(vmwareVm.getRuntime().getPowerState())) {

            // Try to shut down the guest
            boolean toolsUnavailable = false;
            try {
                // If tools vanish between the check and this call, the server may raise
                // ToolsUnavailable or SystemError; both skip the wait and go to a hard power off.
                vmwareVm.shutdownGuest();
            } catch (ToolsUnavailable | SystemError e) {
                // tools may have become unavailable meanwhile
                toolsUnavailable = true;
            }
            if (!toolsUnavailable) {
                long waited = 0;
                // Waits at most GUEST_SHUTDOWN_TIMEOUT in CHECK_STATE_WAIT steps; a VM still on
                // after 24 checks is powered off by the task below.
                while (waited < GUEST_SHUTDOWN_TIMEOUT) {
                    if (VirtualMachinePowerState.POWERED_OFF.equals(vmwareVm.getRuntime().getPowerState())) {
                        guestWasShutDown = true;
                        break;
                    }
                    Thread.sleep(CHECK_STATE_WAIT);
                    waited += CHECK_STATE_WAIT;
                }
            }
        }

        if (!guestWasShutDown) {
            // Shut down the guest failed or not possible
            Task powerOffTask = vmwareVm.powerOffVM_Task();
            // waitForTask returns the final task state as text; anything other than "success" is
            // read back through getTaskFailureReason.
            String result = powerOffTask.waitForTask();
            if (!"success".equalsIgnoreCase(result)) {
                errorMessage = VmwareUtils.getTaskFailureReason(powerOffTask);
            }
        }
        return errorMessage;
    }

    /**
     * Sends shutdownGuest command when tools are running and the VM is powered on. Otherwise, or if
     * the tools are unavailable, this method sends powerOffVM_Task command.
     * Neither the power off task result nor the shutdown transition are traced or tracked.
     *
     * @param vmwareVm existing VM
     * @throws RemoteException if underlying VMWare library throws
     */
    public static void initiatePowerOff(com.vmware.vim25.mo.VirtualMachine vmwareVm) throws RemoteException {
        if (areToolsRunning(vmwareVm)
            && VirtualMachinePowerState.POWERED_ON.equals(vmwareVm.getRuntime().getPowerState())) {
            try {
                vmwareVm.shutdownGuest();
            } catch (ToolsUnavailable ignore) {
                vmwareVm.powerOffVM_Task();
            }
        } else {
            vmwareVm.powerOffVM_Task();
        }
    }

    public static boolean isNoDiskSpaceError(Throwable t) {
        return t instanceof NoDiskSpace;
    }

    /**
     * A null or empty message is never a service-unavailable error; otherwise the message must
     * start with one of the listed prefixes.
     */
    public static boolean isServiceUnavailableException(Throwable t) {
        String errorMessage = t.getMessage();

        if (StringUtils.isEmpty(errorMessage)) {
            return false;
        }

        for (String error : SERVICE_UNAVAILABLE_ERRORS) {
            if (errorMessage.startsWith(error)) {
                return true;
            }
        }

        return false;
    }
    /**
     * Only these three exact fault types count; wrapped faults are not unwrapped.
     */
    public static boolean isAlreadyExistsError(Throwable t) {
        return t instanceof AlreadyExists || t instanceof FileAlreadyExists
                || t instanceof DuplicateName;
    }

    /**
     * Guest ids such as "windows9_64Guest" start with "win" in any case; a null id is not Windows.
     */
    public static boolean isWindowsPlatform(String guestId) {
        return guestId != null && guestId.toLowerCase().startsWith("win");
    }

    /**
     * Reverse lookup in MAX_HW_VERSION: returns the first key whose hardware version equals the
     * given one, else the number as text, e.g. 99 unmapped gives "99".
     */
    public static String getVmwareVersionString(Long version) {
        for (String candidateVersion : VmwareConstants.MAX_HW_VERSION.keySet()) {
            Long targetHwVersion = VmwareConstants.MAX_HW_VERSION.get(candidateVersion);
            if (targetHwVersion.equals(version)) {
                return candidateVersion;
            }
        }
        return version.toString();
    }

    public static boolean isHigherSupportedVersion(String version, String apiVersion) {
        return VersionComparator.compare(version, "9.1.0", 2) > 0
            || VersionComparator.compare(apiVersion, "9.1.0.0", 3) > 0;
    }

    /**
     * An empty compatibility version never matches; otherwise the versions must compare equal at
     * the given precision.
     */
    public static boolean isCompatibilitySupportedVersion(String version, String compatibilityVersion) {
        if (StringUtils.isEmpty(compatibilityVersion)) {
            return false;
        }

        return VersionComparator.compare(version, compatibilityVersion, 2) == 0;
    }

    public static String getCompatibilitySupportedVersion(boolean inVcMode, boolean isFreeEsxi) {
        return inVcMode || !isFreeEsxi ? "" : "";
    }

    /**
     * Tries the host config's network info first, then the host network system; errors in either
     * step are ignored, and null means neither source gave a value.
     */
    public static HostNetworkInfo getHostNetworkInfo(HostSystem hs) {
        HostNetworkInfo hostNetworkInfo = null;

        try {
            HostConfigInfo config = hs.getConfig();
            if (config != null) {
                hostNetworkInfo = hs.getConfig().getNetwork();
            }
        } catch (Exception e) {
            // nothing to do
        }

        try {
            if (hostNetworkInfo == null && hs.getHostNetworkSystem() != null) {
                hostNetworkInfo = hs.getHostNetworkSystem().getNetworkInfo();
            }
        } catch (Exception e) {
            // nothing to do
        }

        return hostNetworkInfo;
    }

    /**
     * Collects the edition keys of licenses whose used count is above zero; the set drops
     * duplicate editions, and null licenses give an empty set.
     */
    public static java.util.Set<String> getLicenseEditions(ServiceInstance si) {
        LicenseManagerLicenseInfo[] licenses = si.getLicenseManager().getLicenses();
        java.util.Set<String> licenseEditions = new java.util.HashSet<>(1);
        if (licenses != null) {
            for (LicenseManagerLicenseInfo lic : licenses) {
                boolean licenseActuallyUsed = lic.getUsed() != null && lic.getUsed() > 0;
                if (licenseActuallyUsed) {
                    licenseEditions.add(lic.getEditionKey());
                }
            }
        }
        return licenseEditions;
    }

    /**
     * Delegates to the LicenseManager overload through the connection's license manager.
     */
    public static boolean hasEsxFreeLicense(ServiceInstance si) {
        return hasEsxFreeLicense(si.getLicenseManager());
    }

    public static boolean hasEsxFreeLicense(ServerConnection sc) {
        return hasEsxFreeLicense(sc.getServiceInstance());
    }

    /**
     * Unlike the edition-list overload, this one ignores unused licenses: a free edition counts
     * only when its used count is above zero.
     */
    public static boolean hasEsxFreeLicense(LicenseManager licenseManager) {
        LicenseManagerLicenseInfo[] hostLicenses = licenseManager.getLicenses();
        if (hostLicenses != null) {
            for (LicenseManagerLicenseInfo lic : hostLicenses) {
                boolean licenseActuallyUsed = lic.getUsed() != null && lic.getUsed() > 0;
                if (licenseActuallyUsed && isFreeLicense(lic)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isFreeLicense(LicenseManagerLicenseInfo lic) {
        return isFreeLicense(lic.getEditionKey());
    }

    /**
     * Matching ignores case: editions starting with "esxBasic" but not "esxBasic2", or starting
     * with "esx.hypervisor", count as free; e.g. "esxBasic" is free and "esxBasic2x" is not.
     */
    public static boolean isFreeLicense(String text) {
        if (text == null) {
            return false;
        }
        String ed = text.toUpperCase();
        boolean isPre6Free = ed.startsWith("esxBasic".toUpperCase())
                && !ed.startsWith("esxBasic2".toUpperCase());
        boolean is6Free = ed.startsWith("esx.hypervisor".toUpperCase());
        return isPre6Free || is6Free;
    }

    /**
     * Prefers the config's file path and falls back to the summary's config path when that is
     * null.
     */
    public static String getVmPath(com.vmware.vim25.mo.VirtualMachine vmwareVirtualMachine) {
        VirtualMachineConfigInfo vmConfig = vmwareVirtualMachine.getConfig();
        String vmPathName = vmConfig.getFiles().getVmPathName();
        if (vmPathName == null) {
            vmPathName = vmwareVirtualMachine.getSummary().getConfig().getVmPathName();
        }
        return vmPathName;
    }

    /**
     * Matches only the text "Unable to access file" in the message; null never matches.
     */
    public static boolean isCannotConnectToHostError(String errorMessage) {
        return errorMessage != null && errorMessage.contains("Unable to access file");
    }

    /**
     * Null maps to UNKNOWN; the switch expression covers the three power states one to one.
     */
    public static POWER_STATE convertPowerState(@N VirtualMachinePowerState vmwarePowerState) {
        POWER_STATE powerState;
        if (vmwarePowerState == null) {
            powerState = POWER_STATE.UNKNOWN;
        } else {
            powerState = switch (vmwarePowerState) {
                case POWERED_OFF -> POWER_STATE.OFF;
                case POWERED_ON -> POWER_STATE.ON;
                case SUSPENDED -> POWER_STATE.SUSPENDED;
            };
        }
        return powerState;

    }

    /**
     * Returns a message key or null. Exit code 0 can still fail if the output contains the
     * permission-denied or run-as-administrator text, checked in that order; exit code 13 is
     * always permission denied; other codes give null.
     */
    public static String detectReipError(GuestProgramExecutionResponse response) {
        String errorMessage = null;
        switch (response.getExitCode()) {
            case 0:
                if (response.getOutput().contains(PERMISSION_DENIED)) {
                    errorMessage = "vmware.services.jobrunner.job.action.reip.failed.permission.denied";
                } else if (response.getOutput().contains(RUN_AS_ADMINISTRATOR)) {
                    errorMessage = "vmware.services.jobrunner.job.action.reip.failed.run.as.administrator";
                }
                break;
            case PERMISSION_DENIED_ERROR_CODE:
                errorMessage = "vmware.services.jobrunner.job.action.reip.failed.permission.denied";
                break;
        }
        return errorMessage;
    }

    /**
     * Retries on a ServiceUnavailable root cause or a root-cause message containing the 503 text.
     */
    public static boolean shouldRetryTagDiscovery(Throwable ex) {
        Throwable rootCause = Utils.getRootCause(ex);

        return rootCause instanceof ServiceUnavailable
                || (rootCause.getMessage() != null
                        && rootCause.getMessage().contains(VmwareUtils.DISCOVERY_TAGS_ERROR_STRING));
    }

    /**
     * True only when the filter name contains one of the two substrings and the operation is
     * exactly install, upgrade or uninstall (case-sensitive).
     */
    public static boolean validateIoFilterDaemon(String ioFilterName, String ioFilterOperationType) {
        if (ioFilterName.contains("nakfilter")
            || ioFilterName.contains("nbrfilter")) {
            if ("install".equals(ioFilterOperationType)
                || "upgrade".equals(ioFilterOperationType)
                || "uninstall".equals(ioFilterOperationType)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the VM's host and that host's discovery item inside one resolver read; the proxy
     * lookup runs afterwards on the returned item, and a null item gives a null proxy.
     */
    public static TransporterHost getProxyTransporterFromVm(final GenericResolver gr, final VirtualMachine vm) throws Exception {
        TransporterHost proxyTransporter = null;

        VmwareDiscoveryItem di = (VmwareDiscoveryItem) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                EsxHost localHost = gr.reattach(vm.getHost());
                return (T) gr.reattach(localHost.getDiscoveryItem());
            }
        });

        if (Objects.nonNull(di)) {
            proxyTransporter = VmwareUtils.getProxyTransporter(gr, di);
        }
        return proxyTransporter;
    }

    /**
     * Null when the deployment info carries no VM; otherwise the proxy is found through the VM's
     * host.
     */
    public static TransporterHost getProxyTransporterFromDeploymentInfo(final GenericResolver gr,
                                                VmwareDeploymentInfo vmwareDeploymentInfo) throws Exception {
        TransporterHost proxyTransporter = null;
        VirtualMachine vm = vmwareDeploymentInfo.getVm();
        if (Objects.nonNull(vm)) {
            proxyTransporter = getProxyTransporterFromVm(gr, vm);
        }
        return proxyTransporter;
    }

    /**
     * Converts the discovery item's proxy transporter, if any, to its proxy info form; no proxy
     * gives null.
     */
    public static TransporterHostProxyInfo getTransporterHostProxyInfoByDi(
        GenericResolver gr,
        VmwareDiscoveryItem di) {

        TransporterHost proxyTransporter = getProxyTransporter(gr, di);
        return Objects.isNull(proxyTransporter) ? null : proxyTransporter.toTransporterHostProxyInfo();
    }

    /**
     * Walks up the parent chain and reverses, so the result runs root first: for folder b under a
     * under dc, it gives [dc, a, b]. A null folder gives an empty list.
     */
    public static List<String> getFolderNames(com.company.product.hypervisors.vmware.discovery.core.model.Folder folder) {
        if (folder == null) {
            return Collections.emptyList();
        }
        List<String> paths = new ArrayList<>();
        paths.add(folder.getName());
        while (folder.getFolder() != null) {
            folder = folder.getFolder();
            paths.add(folder.getName());
        }
        Collections.reverse(paths);
        return paths;
    }

    /**
     * Returns the first host bus adapter that is an iSCSI HBA with the software adapter model
     * string, or null when storage info or adapters are missing or none matches.
     */
    public static HostInternetScsiHba getInternetScsiDevice(ServiceInstance si, String hostMorId) throws Exception {
        HostSystem host = VmwareUtils.createHostSystem(hostMorId, si);
        HostStorageDeviceInfo storage = host.getHostStorageSystem().getStorageDeviceInfo();

        if (null != storage && null != storage.getHostBusAdapter()) {

            for (HostHostBusAdapter adapter : storage.getHostBusAdapter()) {

                if (adapter instanceof HostInternetScsiHba
                        && adapter.getModel().equals("iSCSI Software Adapter")) {
                    return (HostInternetScsiHba) adapter;
                }
            }
        }

        return null;
    }

    /**
     * Removes static targets from hba whose LUNs are all snapshot LUNs and returns their distinct
     * iSCSI names. Candidates are the caller's names plus targets the topology shows in front of
     * snapshot LUNs, and the LinkedHashSet keeps first-seen order without duplicates. With no
     * matching WWN nothing passes the safety check, so nothing is removed.
     */
    public static List<String> removeInternetScsiStaticTargets(ServiceInstance si, String hostMorId,
            HostInternetScsiHba hba, List<String> iscsiTargets, String snapshotVolumeWwn) throws Exception {
        HostSystem host = VmwareUtils.createHostSystem(hostMorId, si);
        HostStorageSystem storageSystem = host.getHostStorageSystem();
        HostStorageDeviceInfo storage = storageSystem.getStorageDeviceInfo();

        if (storage == null || storage.getScsiTopology() == null
            || storage.getScsiTopology().getAdapter() == null) {
            return new ArrayList<>();
        }

        Set<String> snapshotLunKeys = findSnapshotLunKeys(storage.getScsiLun(), snapshotVolumeWwn);
        Set<String> candidateTargets = new LinkedHashSet<>();
        if (!CollectionUtils.isNullOrEmpty(iscsiTargets)) {
            candidateTargets.addAll(iscsiTargets);
        }
        candidateTargets.addAll(collectTargetsFrontingLuns(storage.getScsiTopology(), hba, snapshotLunKeys));

        List<String> removableTargets = new ArrayList<>();
        for (String iscsiTarget : candidateTargets) {
            if (isStaticTargetSafeToRemove(storage.getScsiTopology(), hba, iscsiTarget, snapshotLunKeys)) {
                removableTargets.add(iscsiTarget);
            }
        }

        // Only targets actually configured on the HBA are removed; a removable name with no
        // configured static target is silently dropped.
        HostInternetScsiHbaStaticTarget[] targetsToRemove = findTargetsToRemove(hba, removableTargets);
        if (targetsToRemove.length == 0) {
            return new ArrayList<>();
        }

        storageSystem.removeInternetScsiStaticTargets(hba.getDevice(), targetsToRemove);

        // Several configured targets can share one iSCSI name (e.g. different addresses), so names
        // are deduplicated for the result.
        List<String> removedTargets = new ArrayList<>();
        for (HostInternetScsiHbaStaticTarget target : targetsToRemove) {
            if (!removedTargets.contains(target.getIScsiName())) {
                removedTargets.add(target.getIScsiName());
            }
        }
        return removedTargets;
    }

    /**
     * Matches the WWN case-insensitively as a substring of each LUN's canonical name or uuid; null
     * or empty WWN gives an empty set, and LUNs without a key are skipped.
     */
    private static Set<String> findSnapshotLunKeys(
            ScsiLun[] luns,
            String snapshotVolumeWwn
    ) {
        Set<String> snapshotLunKeys = new LinkedHashSet<>();

        if (luns == null || snapshotVolumeWwn == null || snapshotVolumeWwn.isEmpty()) {
            return snapshotLunKeys;
        }

        String wwn = snapshotVolumeWwn.toLowerCase();
        for (ScsiLun lun : luns) {
            if (lun == null || lun.getKey() == null) {
                continue;
            }

            String canonicalName = lun.getCanonicalName();
            String uuid = lun.getUuid();

            if (canonicalName != null && canonicalName.toLowerCase().contains(wwn)
                    || uuid != null && uuid.toLowerCase().contains(wwn)
            ) {
                snapshotLunKeys.add(lun.getKey());
            }
        }

        return snapshotLunKeys;
    }

    /**
     * Topology adapters are matched to the HBA by its key; a target is added once, at its first
     * LUN whose key is a snapshot LUN.
     */
    private static Set<String> collectTargetsFrontingLuns(
            HostScsiTopology topology,
            HostInternetScsiHba hba,
            Set<String> snapshotLunKeys
    ) {
        Set<String> targets = new LinkedHashSet<>();
        if (snapshotLunKeys.isEmpty() || topology == null || topology.getAdapter() == null) {
            return targets;
        }

        for (HostScsiTopologyInterface adapter : topology.getAdapter()) {
            if (adapter == null || !hba.getKey().equals(adapter.getAdapter()) || adapter.getTarget() == null) {
                continue;
            }

            for (HostScsiTopologyTarget target : adapter.getTarget()) {
                String iscsiName = iscsiTargetName(target);
                if (iscsiName == null || target.getLun() == null) {
                    continue;
                }

                for (HostScsiTopologyLun lun : target.getLun()) {
                    if (lun != null && snapshotLunKeys.contains(lun.getScsiLun())) {
                        targets.add(iscsiName);
                        break;
                    }
                }
            }
        }

        return targets;
    }

    /**
     * True only when the target appears under this HBA and every LUN behind every appearance is a
     * snapshot LUN. A null LUN list or LUN key, a non-snapshot LUN, or any exception gives false;
     * a target with an empty LUN list also gives false, because no snapshot LUN is seen.
     */
    private static boolean isStaticTargetSafeToRemove(
            HostScsiTopology topology,
            HostInternetScsiHba hba,
            String iscsiTarget,
            Set<String> snapshotLunKeys
    ) {
        try {
            if (topology == null || topology.getAdapter() == null) {
                return false;
            }

            boolean sawTarget = false;
            boolean sawSnapshotLun = false;
            for (HostScsiTopologyInterface adapter : topology.getAdapter()) {
                if (adapter == null || !hba.getKey().equals(adapter.getAdapter()) || adapter.getTarget() == null) {
                    continue;
                }

                for (HostScsiTopologyTarget target : adapter.getTarget()) {
                    if (!iscsiTarget.equals(iscsiTargetName(target))) {
                        continue;
                    }

                    sawTarget = true;
                    if (target.getLun() == null) {
                        return false;
                    }

                    for (HostScsiTopologyLun lun : target.getLun()) {
                        if (lun == null || lun.getScsiLun() == null) {
                            return false;
                        }
                        if (!snapshotLunKeys.contains(lun.getScsiLun())) {
                            return false;
                        }
                        sawSnapshotLun = true;
                    }
                }
            }

            return sawTarget && sawSnapshotLun;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Only iSCSI transports carry an iSCSI name; other transports and null targets give null,
     * which never equals a requested name.
     */
    private static String iscsiTargetName(HostScsiTopologyTarget target) {
        if (target == null || !(target.getTransport() instanceof HostInternetScsiTargetTransport)) {
            return null;
        }

        return ((HostInternetScsiTargetTransport) target.getTransport()).getIScsiName();
    }

    /**
     * Filters the HBA's configured static targets by name; a null configured list gives an empty
     * array, which makes the caller skip the server call.
     */
    private static HostInternetScsiHbaStaticTarget[] findTargetsToRemove(HostInternetScsiHba hba, List<String> iscsiTargets) {
        HostInternetScsiHbaStaticTarget[] configured = hba.getConfiguredStaticTarget();
        if (configured == null) {
            return new HostInternetScsiHbaStaticTarget[0];
        }

        return Arrays.stream(configured)
                .filter(target -> iscsiTargets.contains(target.getIScsiName()))
                .toArray(HostInternetScsiHbaStaticTarget[]::new);
    }
}
