/*
 * Static helpers for vCloud Director and vCenter integration. They build REST and vSphere
 * connections and managed-object wrappers from discovery model entities, and answer questions
 * about hosts, VMs and licenses. They drive guest shutdown, power-off and VMware tools waiting
 * with sleep-based polling loops that block the calling thread, and sort exceptions into
 * categories by root cause type and message text. The class holds no mutable state, only
 * constants, and the helpers that take a GenericResolver read model entities inside gr.read after
 * reattaching them.
 */
package com.company.product.hypervisors.vcloud.util;

import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;
import com.company.product.hypervisors.shared.vmware.util.ServiceInstanceClosure;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirectorHostInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudVmInfo;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenterHostInfo;
import com.company.product.hypervisors.vcloud.discovery.core.operations.InvalidItemDetected;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.InsufficientPermissionsException;
import com.company.product.libs.vcloud.model.TaskError;
import com.company.product.libs.vcloud.service.VcloudService;
import com.company.product.libs.vcloud.service.exception.AccessForbiddenException;
import com.company.product.libs.vcloud.service.exception.AuthInvalidException;
import com.company.product.libs.vcloud.service.exception.HttpException;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.ssh.util.SshUtils;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostNetworkInfo;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.LicenseManagerLicenseInfo;
import com.vmware.vim25.ManagedObjectNotFound;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.SystemError;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.ToolsUnavailable;
import com.vmware.vim25.VirtualController;
import com.vmware.vim25.VirtualMachineConfigOptionDescriptor;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineToolsRunningStatus;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.EnvironmentBrowser;
import com.vmware.vim25.mo.FileManager;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.LicenseManager;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.StoragePod;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class VcloudUtils {

    /**
     * Poll interval, in milliseconds, shared by the tools wait loop and the guest shutdown loop;
     * each unanswered check adds exactly this amount to the elapsed counter.
     */
    private static final long CHECK_STATE_WAIT = 5000L;

    /**
     * Two minutes for a guest shutdown to reach POWERED_OFF before powerOffProperly falls back to
     * a hard power-off; at a 5 s interval that is at most 24 state checks.
     */
    private static final long GUEST_SHUTDOWN_TIMEOUT = 2 * 60 * 1000L;

    /**
     * Default total wait for tools in waitForTools, five minutes, counted only in CHECK_STATE_WAIT
     * steps and not in wall-clock time.
     */
    private static final long DEFAULT_WAIT_FOR_TOOLS_TIMEOUT = 5 * 60 * 1000L;

    /**
     * Default extra sleep after tools are first seen running, two minutes, before waitForTools
     * reports RUNNING.
     */
    private static final long DEFAULT_WAIT_FOR_TOOLS_DELAY = 2 * 60 * 1000L;

    /**
     * Compared ignoring case against the guest's tools running status string in areToolsRunning.
     */
    private static final String GUEST_TOOLS_RUNNING_TOKEN = VirtualMachineToolsRunningStatus.GUEST_TOOLS_RUNNING.value();

    private static final String CONNECTION_REFUSED_STRING = "Connection refused";

    /**
     * Message prefixes, matched with startsWith against the root cause message, that
     * isServiceUnavailableException treats as the web service being down.
     */
    private static final List<String> SERVICE_UNAVAILABLE_ERRORS = CollectionUtils.arl(
            "serviceContent can not be null.",
            "sessionManager can not be null.",
            "VI SDK invoke exception"
    );

    /**
     * Substring looked for in the task error message of an HttpException root cause by
     * isEntityDoesNotExistException.
     */
    private static final String DOES_NOT_EXIST_ERROR = "does not exist.";
    /**
     * The extraConfig key and value, both compared ignoring case, that isCbtEnabled accepts as
     * change tracking being on when the config flag itself is not true.
     */
    private static final String CTK_ENABLED = "ctkEnabled";
    private static final String CTK_TRUE = "true";

    /**
     * Opens a vCloud Director REST client from the discovery item's stored address and
     * credentials; the overload below does the same from a host info object.
     */
    public static VcloudService createVcloudService(VcloudDiscoveryItem di) throws Exception {
        return new VcloudService(di.getHost(), di.getPort(), di.getUsername(), di.getPassword());
    }

    public static VcloudService createVcloudService(VcloudDirectorHostInfo hostInfo) throws Exception {
        return new VcloudService(hostInfo.getHost(), hostInfo.getPort(), hostInfo.getUsername(), hostInfo.getPassword());
    }

    /**
     * The vSphere overloads below all end here; they differ only in which model object supplies
     * host, port and credentials, and the VirtualCenter one uses its short host name.
     */
    public static ServiceInstance createServiceInstance(String host, Integer port, String username, String password) throws IOException {
        return new ServiceInstance(host, port, username, password, true);
    }

    public static ServiceInstance createServiceInstance(VirtualCenterHostInfo info) throws IOException {
        return createServiceInstance(info.getHost(), info.getPort(), info.getUsername(), info.getPassword());
    }

    public static ServiceInstance createServiceInstance(VirtualCenter vc) throws IOException {
        return createServiceInstance(vc.getShortHostName(), vc.getPort(), vc.getUsername(), vc.getPassword());
    }

    public static ServiceInstance createServiceInstance(VcloudHypervisorHostInfo hostInfo) throws IOException {
        return createServiceInstance(hostInfo.getHost(), hostInfo.getPort(), hostInfo.getUsername(), hostInfo.getPassword());
    }

    /**
     * Each factory below pairs the id with the managed-object type name matching its wrapper class
     * through mor, and binds it to the service instance's connection.
     */
    public static VirtualMachine createVm(String morId, ServiceInstance si) {
        return new VirtualMachine(si.getServerConnection(), mor(morId, "VirtualMachine"));
    }

    public static Datacenter createDc(String morId, ServiceInstance si) {
        return new Datacenter(si.getServerConnection(), mor(morId, "Datacenter"));
    }

    public static HostSystem createHostSystem(String morId, ServiceInstance si) {
        return new HostSystem(si.getServerConnection(), mor(morId, "HostSystem"));
    }

    public static Folder createFolder(String morId, ServiceInstance si) {
        return new Folder(si.getServerConnection(), mor(morId, "Folder"));
    }

    public static ClusterComputeResource createCluster(String morId, ServiceInstance si) {
        return new ClusterComputeResource(si.getServerConnection(), mor(morId, "ClusterComputeResource"));
    }

    public static ResourcePool createResourcePool(String morId, ServiceInstance si) {
        return new ResourcePool(si.getServerConnection(), mor(morId, "ResourcePool"));
    }

    public static Datastore createDs(String morId, ServiceInstance si) {
        return new Datastore(si.getServerConnection(), mor(morId, "Datastore"));
    }

    public static StoragePod createDsc(String morId, ServiceInstance si) {
        return new StoragePod(si.getServerConnection(), mor(morId, "StoragePod"));
    }

    public static Network createNet(String morId, ServiceInstance si) {
        return new Network(si.getServerConnection(), mor(morId, "Network"));
    }

    /**
     * The VirtualCenter variant takes the short host name while the discovery item variant takes
     * getHost, so the two can produce different host strings for the same server.
     */
    public static VcloudHypervisorHostInfo createHostInfo(VirtualCenter vc) {
        return new VcloudHypervisorHostInfo(
                vc.getName(),
                vc.getShortHostName(),
                vc.getPort(),
                vc.getUsername(),
                vc.getPassword()
        );
    }

    public static VcloudHypervisorHostInfo createHostInfo(VcloudDiscoveryItem di) {
        return new VcloudHypervisorHostInfo(
                di.getName(),
                di.getHost(),
                di.getPort(),
                di.getUsername(),
                di.getPassword()
        );
    }

    /**
     * Builds a bare reference from a value and type name; areEqual compares references by exactly
     * these two fields.
     */
    public static ManagedObjectReference mor(String morId, String type) {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setValue(morId);
        mor.setType(type);
        return mor;
    }

    /**
     * Returns the localized message of the task's error, or an empty string when the task has no
     * error or reading its info throws; callers therefore never get null here.
     */
    public static String getTaskFailureReason(Task task) {
        try {
            TaskInfo ti = task.getTaskInfo();
            if (ti.getError() == null) {
                return "";
            } else {
                return ti.getError().getLocalizedMessage();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return "";
        }
    }

    /**
     * Scans every config option descriptor the environment browser offers and keeps the largest
     * parsable version; keys that do not parse are skipped, and 0 is returned when none do. For
     * keys vmx-10, vmx-13 and vmx-11 the result is 13.
     */
    public static Long getMaxVmHardwareVersion(EnvironmentBrowser environmentBrowser) throws RemoteException {
        long hwVersion = 0;
        VirtualMachineConfigOptionDescriptor[] possibleVmConfigurations = environmentBrowser.queryConfigOptionDescriptor();
        for (VirtualMachineConfigOptionDescriptor cfg : possibleVmConfigurations) {
            Long version = extractHwVersion(cfg.getKey());
            if (version != null && version > hwVersion) {
                hwVersion = version;
            }
        }
        return hwVersion;
    }

    /**
     * Accepts either vmx-N, with the prefix matched ignoring case, or a bare number: "vmx-13" and
     * "VMX-13" give 13, "13" gives 13. Null, empty or non-numeric input gives null, because the
     * NumberFormatException is caught.
     */
    public static Long extractHwVersion(String version) {
        if (version == null || version.isEmpty()) {
            return null;
        }
        try {
            if (version.toLowerCase().startsWith("vmx-")) {
                int start = version.indexOf("-");
                if (start > 0) {
                    return Long.valueOf(version.substring(start + 1));
                } else {
                    return null;
                }
            } else {
                return Long.valueOf(version);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Tries the host configuration first and falls back to the host network system; every
     * exception is swallowed, so the result is null when neither source yields data.
     */
    public static HostNetworkInfo getHostNetworkInfo(HostSystem hs) {

        HostNetworkInfo hostNetworkInfo = null;
        try {
            HostConfigInfo config = hs.getConfig();
            if (config != null) {
                hostNetworkInfo = hs.getConfig().getNetwork();
            }
        } catch (Exception ignore) {
        }

        // Runs only if the first source produced nothing, whether because config was null or
        // because it threw.
        try {
            if (hostNetworkInfo == null) {
                if (hs.getHostNetworkSystem() != null) {
                    hostNetworkInfo = hs.getHostNetworkSystem().getNetworkInfo();
                }
            }
        } catch (Exception ignore) {
        }

        return hostNetworkInfo;

    }

    /**
     * Collects the edition keys of licenses whose used count is above zero; the set removes
     * duplicates, and an empty set comes back when the manager reports no licenses.
     */
    public static Set<String> getLicenseEditions(ServiceInstance si) {
        LicenseManagerLicenseInfo[] licenses = si.getLicenseManager().getLicenses();
        Set<String> licenseEditions = new HashSet<>(1);

        if (licenses != null) {
            for (LicenseManagerLicenseInfo lic : licenses) {
                boolean licenseActuallyUsed = (lic.getUsed() != null && lic.getUsed().intValue() > 0);
                if (licenseActuallyUsed) {
                    licenseEditions.add(lic.getEditionKey());
                }
            }
        }

        return licenseEditions;
    }

    public static boolean hasEsxFreeLicense(ServiceInstance si) {
        return hasEsxFreeLicense(si.getLicenseManager());
    }

    /**
     * Resolves the connection's service instance and goes through the ServiceInstance overload,
     * which reads its license manager.
     */
    public static boolean hasEsxFreeLicense(ServerConnection sc) {
        return hasEsxFreeLicense(sc.getServiceInstance());
    }

    /**
     * True as soon as one license with a used count above zero has a free edition key; unused
     * licenses are ignored even when free, and a null license array gives false.
     */
    public static boolean hasEsxFreeLicense(LicenseManager licenseManager) {
        LicenseManagerLicenseInfo[] hostLicenses = licenseManager.getLicenses();
        if (hostLicenses == null) {
            return false;
        } else {
            for (LicenseManagerLicenseInfo lic : hostLicenses) {
                boolean licenseActuallyUsed = (lic.getUsed() != null && lic.getUsed().intValue() > 0);
                if (licenseActuallyUsed && isFreeLicense(lic)) {
                    return true;
                }
            }
            return false;
        }
    }

    public static boolean isFreeLicense(LicenseManagerLicenseInfo lic) {
        return isFreeLicense(lic.getEditionKey());
    }

    /**
     * Both sides are upper-cased, so the check ignores case: "ESXBASIC" counts as free,
     * "esxBasic2" does not, and any key beginning with "esx.hypervisor" does.
     */
    public static boolean isFreeLicense(String text) {
        if (text == null) {
            return false;
        }
        String edition = text.toUpperCase();

        // esxBasic, but not esxBasic2
        boolean isPre6Free = edition.startsWith("esxBasic".toUpperCase())
                && !edition.startsWith("esxBasic2".toUpperCase());

        // esx.hypervisor.v326
        boolean is6Free = edition.startsWith("esx.hypervisor".toUpperCase());
        return isPre6Free || is6Free;
    }

    /**
     * Unlike the LicenseManager overload, this one has no used-count filter; it expects a list
     * already limited to editions in use, such as the set from getLicenseEditions copied into a
     * list.
     */
    public static boolean hasEsxFreeLicense(List<String> licenseEditions) {
        for (String text : licenseEditions) {
            if (isFreeLicense(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The changeTrackingEnabled flag decides first; only when it is not TRUE are extraConfig
     * entries searched for ctkEnabled=true. A VM whose config is null is reported as not enabled.
     */
    public static boolean isCbtEnabled(VirtualMachine vm) {
        boolean enabled = false;

        if (vm.getConfig() != null) {
            enabled = Boolean.TRUE.equals(vm.getConfig().changeTrackingEnabled);

            if (!enabled) {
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
     * A host counts as managed when its summary carries a non-empty management server IP; null or
     * empty means standalone.
     */
    public static boolean isManagedEsx(HostSystem host) {
        String mgmtIp = host.getSummary().getManagementServerIp();
        return mgmtIp != null && !mgmtIp.isEmpty();
    }

    /**
     * Builds the datastore path as "[datastoreName]" followed directly by filePath with no
     * separator, so "ds1" and "vm/disk.vmdk" give "[ds1]vm/disk.vmdk". The call blocks until the
     * delete task ends, and the task's result string is not checked.
     */
    public static void removeFromDatastore(Datacenter dc, String datastoreName, String filePath) throws RemoteException, InterruptedException {
        ServiceInstance serviceInstance = dc.getServerConnection().getServiceInstance();
        FileManager fm = serviceInstance.getFileManager();
        String deletePath = "[" + datastoreName + "]" + filePath;
        Task deleteTask = fm.deleteDatastoreFile_Task(deletePath, dc);
        deleteTask.waitForTask();
    }

    /**
     * Reading the name forces a remote property fetch; success means NORMAL and any failure is
     * classified by the Throwable overload.
     */
    public static Hierarchical.CONDITION resolveCondition(ManagedEntity managedEntity) {
        Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
        try {
            // request any lazy loaded attribute, let's say 'name'
            managedEntity.getName();
        } catch (Throwable t) {
            condition = resolveCondition(t);
        }
        return condition;
    }

    /**
     * NOT_FOUND when the root cause or the throwable itself is ManagedObjectNotFound or
     * InvalidItemDetected, or when a message names one of them; every other failure is
     * INACCESSIBLE.
     */
    public static Hierarchical.CONDITION resolveCondition(Throwable throwable) {
        Hierarchical.CONDITION condition;
        Throwable cause = Utils.getRootCause(throwable);

        if (cause instanceof ManagedObjectNotFound || cause.getMessage() != null && cause.getMessage().contains("ManagedObjectNotFound")
                || throwable instanceof InvalidItemDetected || throwable.getMessage() != null && throwable.getMessage().contains("InvalidItemDetected")
                || throwable instanceof ManagedObjectNotFound || throwable.getMessage() != null && throwable.getMessage().contains("ManagedObjectNotFound")) {
            condition = Hierarchical.CONDITION.NOT_FOUND;
        } else {
            condition = Hierarchical.CONDITION.INACCESSIBLE;
        }
        return condition;
    }


    /**
     * Returns <code>true</code> only if both parameters are equal. Both values have the same type & value.
     * For generality, function will return <code>true</code> if both parameters are <code>null</code>, two parameters with
     * <code>null</code> reference are considered equal.
     *
     * @param mor1
     * @param mor2
     * @return <code>true</code> if both parameters are equal, <code>false</code> otherwise.
     */
    public static boolean areEqual(ManagedObjectReference mor1, ManagedObjectReference mor2) {
        // && binds tighter than ||, so this reads as "both null" or "both non-null with equal type
        // and equal value"; exactly one null gives false.
        return (mor1 == null && mor2 == null) ||
                (mor1 != null && mor2 != null) &&
                        Objects.equals(mor1.getType(), mor2.getType()) &&
                        Objects.equals(mor1.getValue(), mor2.getValue());
    }

    /**
     * Looks the controller up by key and uses its device label; a null key, an unknown key or
     * missing device info all give the localized not-available text instead of null.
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
     * Returns the pretty biosUuid.
     *
     * @param biosUuid
     * @return
     */
    public static String getPrettyBiosUuid(String biosUuid) {
        // Strips dashes and spaces; only a 32-character result is regrouped 8-4-4-4-12, so
        // "42110f3a 12ab 34cd 56ef 7890abcdef12" becomes "42110f3a-12ab-34cd-56ef-7890abcdef12".
        // Any other length is returned stripped but ungrouped, and null stays null.
        String prettyBiosUuid = null;
        if (biosUuid != null) {
            prettyBiosUuid = biosUuid.replace("-", "").replace(" ", "");
            if (prettyBiosUuid.length() == 32) {
                prettyBiosUuid = prettyBiosUuid.substring(0, 8) + "-" +
                        prettyBiosUuid.substring(8, 12) + "-" +
                        prettyBiosUuid.substring(12, 16) + "-" +
                        prettyBiosUuid.substring(16, 20) + "-" +
                        prettyBiosUuid.substring(20);
            }
        }
        return prettyBiosUuid;
    }

    /**
     * Checks if VMware tools are running.
     *
     * @param vmwareVm - VMware VM to check.
     * @return <code>true</code> if VMware tools are running, <code>false</code> otherwise.
     */
    public static boolean areToolsRunning(VirtualMachine vmwareVm) {
        return GUEST_TOOLS_RUNNING_TOKEN.equalsIgnoreCase(vmwareVm.getGuest().getToolsRunningStatus());
    }

    /**
     * Waits until tools are running for certain period of time.
     * <br/>Processes only if progress listener isn't stopped.
     *
     * @param pl       - {@link ProgressListener} object on which progress will be reporting and stop states will be checked.
     * @param vmwareVm - VMware VM.
     * @return {@link WaitForToolsResponse}.
     * @throws Exception - If failed to check tools for some reason.
     */
    public static WaitForToolsResponse waitForTools(ProgressListener pl, VirtualMachine vmwareVm) throws Exception {
        return waitForTools(pl, vmwareVm, DEFAULT_WAIT_FOR_TOOLS_TIMEOUT, DEFAULT_WAIT_FOR_TOOLS_DELAY);
    }

    /**
     * Waits until tools are running for certain period of time.
     * Processes only if progress listener isn't stopped.
     *
     * @param pl       - {@link ProgressListener} object on which progress will be reporting and stop states will be checked.
     * @param vmwareVm - VMware VM.
     * @param timeout  - Time in milliseconds to wait until VMware tools become running.
     * @param delay    - Additional delay to wait for before consider VMware tools are running. Usually about 2 minutes.
     * @return {@link WaitForToolsResponse}
     * @throws Exception - If failed to check tools for some reason.
     */
    public static WaitForToolsResponse waitForTools(ProgressListener pl, VirtualMachine vmwareVm, long timeout, long delay) throws Exception {
        // waited counts only the sleep intervals, not the time the remote calls take, so the real
        // wait can run longer than timeout.
        long waited = 0;
        int reportedProgress = 0;
        while (true) {
            // With a timeout of 0 the loop exits at once and the result depends only on a single
            // tools check.
            if (waited >= timeout) {
                break;
            }

            // Stop requests are seen once per poll, so a stop can take up to CHECK_STATE_WAIT to
            // be noticed, or up to delay while the final sleep runs.
            if (pl.isStopped()) {
                return new WaitForToolsResponse(WaitForToolsResponse.RESULT.STOPPED);
            }

            // Percentage of timeout, scaled to 100 or to 10000 in high precision; with a 300000 ms
            // timeout and 60000 ms waited this gives 20, or 2000. Only values above the last
            // reported one are sent.
            int progress = (int) ((pl.isHighPrecision() ? 10000 : 100) * ((float) waited / (float) timeout));
            if (progress > reportedProgress) {
                pl.report(progress);
                reportedProgress = progress;
            }

            if (areToolsRunning(vmwareVm)) {
                Thread.sleep(delay);    // additional time - something like vmtools will start
                return new WaitForToolsResponse(WaitForToolsResponse.RESULT.RUNNING);
            } else {
                Thread.sleep(CHECK_STATE_WAIT);
                waited += CHECK_STATE_WAIT;
            }
        }
        // Reached only after timeout: a final check returns TIMEOUT if tools came up in the last
        // interval, otherwise NOT_RUNNING; the extra delay is not applied on this path.
        if (!areToolsRunning(vmwareVm)) {
            return new WaitForToolsResponse(WaitForToolsResponse.RESULT.NOT_RUNNING);
        } else {
            return new WaitForToolsResponse(WaitForToolsResponse.RESULT.TIMEOUT);
        }
    }

    /**
     * Tries to power off VM properly and if failed simply powers it off.
     *
     * @param vmwareVm - VMware VM.
     * @return <code>String</code> - Error reason if cannot power off. If everything's ok return <code>null</code>
     * @throws RemoteException
     * @throws InterruptedException
     */
    public static String powerOffProperly(VirtualMachine vmwareVm) throws RemoteException, InterruptedException {
        // A guest shutdown is tried only when tools are running and the VM is powered on; in every
        // other case, and when that attempt fails or does not finish, the code falls through to a
        // hard power-off.
        boolean guestWasShutDown = false;
        String errorMessage = null;
        if (areToolsRunning(vmwareVm) && VirtualMachinePowerState.POWERED_ON.equals(vmwareVm.getRuntime().getPowerState())) {
            boolean toolsUnavailable = false;
            try {
                vmwareVm.shutdownGuest();
            } catch (ToolsUnavailable | SystemError e) {
                toolsUnavailable = true;
            }
            if (!toolsUnavailable) {
                long waited = 0;
                // Polls the power state every 5 s for up to two minutes; if POWERED_OFF is not
                // seen in that time, guestWasShutDown stays false.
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
            Task powerOffTask = vmwareVm.powerOffVM_Task();
            // Blocks until the power-off task ends; any result other than "success", ignoring
            // case, is turned into the task's error message, and null means the VM was powered
            // off.
            final String result = powerOffTask.waitForTask();
            if (!"success".equalsIgnoreCase(result)) {
                errorMessage = getTaskFailureReason(powerOffTask);
            }
        }
        return errorMessage;
    }

    /**
     * Initiates VMware VM power off.
     *
     * @param vmwareVm - VMware VM.
     * @throws RemoteException
     * @throws InterruptedException
     */
    public static void initiatePowerOff(VirtualMachine vmwareVm) throws RemoteException, InterruptedException {
        // Starts the power-off and returns without waiting for it, using the guest shutdown when
        // tools run on a powered-on VM; only ToolsUnavailable triggers the hard power-off fallback
        // here, so other errors from shutdownGuest reach the caller.
        if (areToolsRunning(vmwareVm) && VirtualMachinePowerState.POWERED_ON.equals(vmwareVm.getRuntime().getPowerState())) {
            try {
                vmwareVm.shutdownGuest();
            } catch (ToolsUnavailable ignore) {
                vmwareVm.powerOffVM_Task();
            }
        } else {
            vmwareVm.powerOffVM_Task();
        }
    }

    /**
     * Checks if inputted guest id means that this is Windows operating system.
     *
     * @param guestId - Guest id, e.g. VirtualMachine.getConfig().getGuestId()
     * @return <code>true</code> if guest id is Windows based, otherwise return <code>false</code>.
     */
    public static boolean isWindowsPlatform(String guestId) {
        // Matches ignoring case on the "win" prefix, so "windows9Guest" and "winNetStandardGuest"
        // are true and null is false.
        return guestId != null && guestId.toLowerCase().startsWith("win");
    }

    /**
     * Converts VMware power state to our power state.
     *
     * @param vmwarePowerState - VMware power state to convert.
     * @return <code>VmSummaryProvider.POWER_STATE</code> enum of the result.
     */
    public static VmSummaryProvider.POWER_STATE convertPowerState(@N VirtualMachinePowerState vmwarePowerState) {
        // Null and any state not listed below both map to UNKNOWN.
        VmSummaryProvider.POWER_STATE powerState;
        if (vmwarePowerState == null) {
            powerState = VmSummaryProvider.POWER_STATE.UNKNOWN;
        } else {
            switch (vmwarePowerState) {
                case POWERED_OFF:
                    powerState = VmSummaryProvider.POWER_STATE.OFF;
                    break;
                case POWERED_ON:
                    powerState = VmSummaryProvider.POWER_STATE.ON;
                    break;
                case SUSPENDED:
                    powerState = VmSummaryProvider.POWER_STATE.SUSPENDED;
                    break;
                default:
                    powerState = VmSummaryProvider.POWER_STATE.UNKNOWN;
                    break;
            }
        }
        return powerState;
    }

    /**
     * Checks if given {@link Throwable} is related to vCenter web service failure.
     *
     * @param t {@link Throwable} to inspect.
     * @return <code>true</code> if given {@link Throwable} represents vCenter web service failure, otherwise - <code>false</code>.
     */
    public static boolean isServiceUnavailableException(Throwable t) {
        // Looks only at the root cause message and matches by prefix against
        // SERVICE_UNAVAILABLE_ERRORS; a null or empty message gives false.
        boolean result = false;
        Throwable rootCause = Utils.getRootCause(t);
        String errorMessage = rootCause.getMessage();
        if (!StringUtils.isEmpty(errorMessage)) {
            for (String error : SERVICE_UNAVAILABLE_ERRORS) {
                if (errorMessage.startsWith(error)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Checks if given {@link Throwable} is concerned to issue when there is no access
     * to vCenter due to network problems.
     */
    public static boolean isConnectionRefused(Throwable t) {
        // Prefix match on the root cause message, so "Connection refused: connect" counts; null or
        // empty messages give false.
        boolean result = false;
        Throwable rootCause = Utils.getRootCause(t);
        String errorMessage = rootCause.getMessage();
        if (StringUtils.isEmpty(errorMessage)) {
            result = false;
        } else if (errorMessage.startsWith(CONNECTION_REFUSED_STRING)) {
            result = true;
        }
        return result;
    }

    /**
     * Only an HttpException root cause with a task error is checked, and it must contain "does not
     * exist." in its message; every other exception gives false.
     */
    public static boolean isEntityDoesNotExistException(Throwable t) {
        boolean result = false;
        Throwable rootCause = Utils.getRootCause(t);
        if (rootCause instanceof HttpException) {
            TaskError taskError = ((HttpException) rootCause).getTaskError();
            if (taskError != null && taskError.getMessage() != null) {
                result = taskError.getMessage().contains(DOES_NOT_EXIST_ERROR);
            }
        }
        return result;
    }

    /**
     * Same root cause test as the first half of resolveCondition(Throwable), without the
     * InvalidItemDetected and outer-throwable checks.
     */
    public static boolean isNotFoundException(Throwable t) {
        Throwable cause = Utils.getRootCause(t);
        return cause instanceof ManagedObjectNotFound ||
                cause.getMessage() != null && cause.getMessage().contains("ManagedObjectNotFound");
    }

    public static boolean isConnectionTimeout(Throwable t) {
        Throwable rootCause = Utils.getRootCause(t);
        return rootCause instanceof SocketTimeoutException;
    }

    /**
     * Socket failures and failed DNS lookups both count; a SocketTimeoutException is a
     * SocketException subclass, so timeouts also match here.
     */
    public static boolean isConnectionException(Throwable t) {
        Throwable rootCause = Utils.getRootCause(t);
        return rootCause instanceof SocketException || rootCause instanceof UnknownHostException;
    }

    public static boolean isNotAuthorizedException(Throwable t) {
        boolean result = false;
        Throwable rootCause = Utils.getRootCause(t);
        // A SystemError counts only when its reason equals "Authorize exception", ignoring case.
        if (rootCause instanceof InvalidLogin) {
            result = true;
        } else if (rootCause instanceof SystemError) {
            result = "Authorize exception".compareToIgnoreCase(((SystemError) rootCause).getReason()) == 0;
        }

        return result;
    }

    /**
     * Converts VApp VM power state to our power state.
     *
     * @param vmRecStatus - VMware power state to convert.
     * @return <code>VmSummaryProvider.POWER_STATE</code> enum of the result.
     */
    public static VmSummaryProvider.POWER_STATE convertPowerState(String vmRecStatus) {
        // The status arrives as a numeric string and is compared with each status's getValue; a
        // non-numeric string makes Integer.parseInt throw NumberFormatException.
        VmSummaryProvider.POWER_STATE powerState;
        if (vmRecStatus == null) {
            powerState = VmSummaryProvider.POWER_STATE.UNKNOWN;
        } else {
            int vmStatusCode = Integer.parseInt(vmRecStatus);
            if (vmStatusCode == VcloudConstants.VAPP_VM_STATUS.POWERED_OFF.getValue()) {
                powerState = VmSummaryProvider.POWER_STATE.OFF;
            } else if (vmStatusCode == VcloudConstants.VAPP_VM_STATUS.POWERED_ON.getValue()) {
                powerState = VmSummaryProvider.POWER_STATE.ON;
            } else if (vmStatusCode == VcloudConstants.VAPP_VM_STATUS.SUSPENDED.getValue()) {
                powerState = VmSummaryProvider.POWER_STATE.SUSPENDED;
            } else {
                powerState = VmSummaryProvider.POWER_STATE.UNKNOWN;
            }
        }
        return powerState;
    }

    /**
     * Converts Vapp VM power state to our power state.
     *
     * @param vappRecStatus - VMware power state to convert.
     * @return <code>VmSummaryProvider.POWER_STATE</code> enum of the result.
     */
    public static VmSummaryProvider.POWER_STATE convertVappPowerState(String vappRecStatus) {
        // Unlike the numeric overload, the status string is compared with each status's getKey by
        // exact, case-sensitive equality, and no parsing takes place.
        VmSummaryProvider.POWER_STATE powerState;
        if (vappRecStatus == null) {
            powerState = VmSummaryProvider.POWER_STATE.UNKNOWN;
        } else if (vappRecStatus.equals(VcloudConstants.VAPP_VM_STATUS.POWERED_OFF.getKey())) {
            powerState = VmSummaryProvider.POWER_STATE.OFF;
        } else if (vappRecStatus.equals(VcloudConstants.VAPP_VM_STATUS.POWERED_ON.getKey())) {
            powerState = VmSummaryProvider.POWER_STATE.ON;
        } else if (vappRecStatus.equals(VcloudConstants.VAPP_VM_STATUS.SUSPENDED.getKey())) {
            powerState = VmSummaryProvider.POWER_STATE.SUSPENDED;
        } else {
            powerState = VmSummaryProvider.POWER_STATE.UNKNOWN;
        }
        return powerState;
    }

    /**
     * extracts string in format host:port from url
     *
     * @param url
     * @return
     */
    public static String[] getHostAndPort(String url) {
        String hostAndPort;
        if (url.contains("://")) {
            hostAndPort = url.split("://")[1];
            if (hostAndPort.contains(":")) {
                return hostAndPort.split(":");
            } else {
                return new String[]{hostAndPort, "443"};
            }
        }
        return null;
    }

    /**
     * Falls back to the whole input when it has no scheme separator, so a bare host name passes
     * through unchanged.
     */
    public static String getHost(String url) {
        String[] hostAndPort = getHostAndPort(url);
        if (hostAndPort != null) {
            return hostAndPort[0];
        }
        return url;
    }

    /**
     * Defaults to 443 when the input has no scheme separator; a port piece that is not numeric
     * makes parseInt throw.
     */
    public static Integer getPort(String url) {
        String[] hostAndPort = getHostAndPort(url);
        if (hostAndPort != null) {
            return Integer.parseInt(hostAndPort[1]);
        }
        return 443;
    }

    /**
     * extracts mor id from full id
     *
     * @param id
     * @return
     */
    public static String toMorId(String id) {
        // Takes the fourth colon-separated piece, so "urn:vcloud:vm:abc" gives "abc"; an id with
        // fewer than four pieces throws ArrayIndexOutOfBoundsException.
        return id.split(":")[3];
    }

    public static VcloudDirectorHostInfo toHostInfo(VcloudDiscoveryItem di) {
        return new VcloudDirectorHostInfo(di.getHost(), di.getPort(), di.getUsername(), di.getPassword());
    }

    /**
     * The lambda cannot assign a local variable, so the value goes through a one-element array;
     * the method returns what the lambda stored by the time gr.read returns, or null if nothing
     * was stored.
     */
    public static VcloudDirectorHostInfo toHostInfo(GenericResolver gr,
                                                    DiscoveryItemAware<VcloudDiscoveryItem> diAware) throws Exception {
        VcloudDirectorHostInfo[] hostInfo = new VcloudDirectorHostInfo[1];
        // The item is reattached and its discovery item read inside the resolver's read, before
        // the plain host info copy leaves the lambda.
        gr.read(() -> hostInfo[0] = toHostInfo(gr.reattach(diAware).getDiscoveryItem()));
        return hostInfo[0];
    }

    public static VirtualCenterHostInfo toHostInfo(VirtualCenter vc) {
        return new VirtualCenterHostInfo(vc.getShortHostName(), vc.getPort(), vc.getUsername(), vc.getPassword());
    }

    public static boolean isAuthInvalidException(Throwable t) {
        Throwable rootCause = Utils.getRootCause(t);
        // The SSH check receives the original throwable, while the vCloud check uses the root
        // cause.
        return SshUtils.isNotAuthorizedException(t) || rootCause instanceof AuthInvalidException;
    }

    public static boolean isInsufficientPermissionsException(Throwable t) {
        Throwable rootCause = Utils.getRootCause(t);
        return rootCause instanceof InsufficientPermissionsException ||
                rootCause instanceof AccessForbiddenException;
    }

    public static String getVersionFromApi(String apiVersion) {
        // The map is rebuilt on every call and is never shared.
        Map<String, String> versionMap = new HashMap<>();
        String version = "Unknown";
        versionMap.put("1.0", "vCloud Director 1.0");
        versionMap.put("1.5", "vCloud Director 1.5");
        versionMap.put("5.1", "vCloud Director 5.1");
        versionMap.put("5.5", "vCloud Director 5.5");
        versionMap.put("5.6", "vCloud Director 5.6");
        versionMap.put("5.7", "vCloud Air Compute Service");
        versionMap.put("5.8", "vCloud Air Compute Service");
        versionMap.put("5.9", "vCloud Air Compute Service");
        versionMap.put("5.10", "vCloud Air Compute Service");
        versionMap.put("5.11", "vCloud Air Compute Service");
        versionMap.put("6.0", "vCloud Air Compute Service");
        versionMap.put("7.0", "vCloud Air Compute Service");
        versionMap.put("9.0", "vCloud Director 8.0, vCloud Air Compute Service");
        versionMap.put("11.0", "vCloud Air Compute Service");
        versionMap.put("12.0", "vCloud Air Compute Service");
        versionMap.put("13.0", "vCloud Air Compute Service");
        versionMap.put("14.0", "vCloud Air Compute Service");
        versionMap.put("16.0", "vCloud Air Compute Service");
        versionMap.put("17.0", "vCloud Air Compute Service");
        versionMap.put("18.0", "vCloud Air Compute Service");
        versionMap.put("19.0", "vCloud Air Compute Service");
        versionMap.put("20.0", "vCloud Director 8.10");
        versionMap.put("27.0", "vCloud Director 8.20");
        versionMap.put("29.0", "vCloud Director 9.0");
        versionMap.put("30.0", "vCloud Director 9.1");

        // an exact match wins over a partial one, e.g. "27.0" also contains "7.0"
        String exactVersion = versionMap.get(apiVersion);
        if (exactVersion != null) {
            return exactVersion;
        }

        // HashMap key order is unspecified, so when more than one key occurs inside apiVersion,
        // which label wins is not fixed; "30.0.1" contains only "30.0" and maps to its label. A
        // null apiVersion makes contains throw.
        List<String> apiVersionList = new ArrayList<>(versionMap.keySet());
        for (String api : apiVersionList) {
            if (apiVersion.contains(api)) {
                return versionMap.get(api);
            }
        }
        return version;
    }

    public static String getUuidFromDetailLink(String url) {
        // Returns the text after the last "/"; with no slash, lastIndexOf gives -1, so the whole
        // string comes back.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * try-with-resources closes the service instance after the closure ends, whether it returns or
     * throws.
     */
    public static void runOn(VirtualCenterHostInfo hostInfo, ServiceInstanceClosure closure) throws Exception {
        try (ServiceInstance si = createServiceInstance(hostInfo)) {
            closure.run(si);
        }
    }

    /**
     * The VM is reattached and its mor id and vCenter host info are copied into a plain
     * VcloudVmInfo inside gr.read, so the result can be used after the read ends; the array works
     * around lambda capture.
     */
    public static VcloudVmInfo toVmInfo(GenericResolver gr,
                                        com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine vm)
            throws Exception {
        VcloudVmInfo[] result = new VcloudVmInfo[1];

        gr.read(() -> {
            com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine localVm = gr.reattach(vm);
            VirtualCenterHostInfo hostInfo = VcloudUtils.toHostInfo(localVm.getVirtualCenter());
            result[0] = new VcloudVmInfo().setMorId(localVm.getMorId()).setHostInfo(hostInfo);
        });

        return result[0];
    }

    /**
     * Same reattach-and-copy pattern as toVmInfo, returning only the vCenter connection details of
     * the VM's virtual center.
     */
    public static VirtualCenterHostInfo toVcenterHostInfo(GenericResolver gr,
                                                          com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine vm)
            throws Exception {

        VirtualCenterHostInfo[] result = new VirtualCenterHostInfo[1];

        gr.read(() -> {
            com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine localVm = gr.reattach(vm);
            result[0] = VcloudUtils.toHostInfo(localVm.getVirtualCenter());
        });

        return result[0];
    }

}
