/*
 * Wraps the vSphere IoFilterManager and the storage policy service. It lets a filter package be
 * installed, upgraded, repaired, checked and removed on a cluster, and lets virtual machines be
 * moved onto or off the storage policy named NBR_STORAGE_POLICY. Most cluster operations first
 * call getClusterIoFilterInfo to pick the cluster's filter id, then issue the matching manager
 * call and hand back the resulting Task for the caller to watch. Policy work opens a short-lived
 * SPBMService per call, authenticated with the session value cut from the existing vSphere
 * connection cookie. The policy must exist before assignStoragePolicyToVirtualMachine runs;
 * createPbm is what makes it.
 */
package com.company.product.hypervisors.vmware.util;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.version.VersionService;
import com.nakivo.nbr.controller.vmware.utils.Vm;
import com.nakivo.nbr.controller.vmware.utils.VmwareService;
import com.vmware.pbm.ArrayOfAnyType;
import com.vmware.pbm.PbmCapabilityConstraintInstance;
import com.vmware.pbm.PbmCapabilityDiscreteSet;
import com.vmware.pbm.PbmCapabilityInstance;
import com.vmware.pbm.PbmCapabilityMetadata;
import com.vmware.pbm.PbmCapabilityMetadataPerCategory;
import com.vmware.pbm.PbmCapabilityProfile;
import com.vmware.pbm.PbmCapabilityProfileCreateSpec;
import com.vmware.pbm.PbmCapabilityPropertyInstance;
import com.vmware.pbm.PbmCapabilityPropertyMetadata;
import com.vmware.pbm.PbmCapabilitySubProfile;
import com.vmware.pbm.PbmCapabilitySubProfileConstraints;
import com.vmware.pbm.PbmProfile;
import com.vmware.pbm.PbmProfileId;
import com.vmware.service.SPBMService;
import com.vmware.vim25.ClusterIoFilterInfo;
import com.vmware.vim25.InvalidArgumentFaultMsg;
import com.vmware.vim25.IoFilterQueryIssueResult;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskId;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineDefaultProfileSpec;
import com.vmware.vim25.VirtualMachineDefinedProfileSpec;
import com.vmware.vim25.VirtualMachineProfileSpec;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.IoFilterManager;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Utilities to work with IO Filter management functionality.
 */
public class IoFilterServiceUtils {

    /**
     * Name under which createPbm creates the policy and by which assignment later finds it; both
     * lookups use an exact name match.
     */
    public static final String NBR_STORAGE_POLICY = "NBR_storage_policy";
    /**
     * Monitor for the final check-and-create in createPbm; being static, it serialises callers
     * within this JVM only.
     */
    private static final Object LOCK = new Object();
    /**
     * Profile category passed to queryProfile when searching for the policy to assign.
     */
    public static final String CATEGORY_REQUIREMENT = "REQUIREMENT";
    /**
     * Suffix appended to a fixed filter prefix to form the capability id searched for in the
     * published metadata.
     */
    public static final String REPLICATION = "@REPLICATION";
    /**
     * Only metadata categories with this subcategory are searched for the tag category.
     */
    public static final String REPLICATION_SUB_CAT = "REPLICATION";
    /**
     * With a 2000 ms pause before every attempt after the first, 30 attempts sleep 29 times, about
     * 58 seconds plus fetch time.
     */
    private static final int CAPABILITY_DISCOVERY_MAX_ATTEMPTS = 30;
    private static final long CAPABILITY_DISCOVERY_SLEEP_MILLIS = 2000L;

    /**
     * Install IO filter on specified cluster.
     * @param si service instance
     * @param clusterComputeResource cluster
     * @param vibUrl vib url
     * @return install task
     * @throws RemoteException if VI-SDK invocation failed
     */
    public static Task installIoFilter(ServiceInstance si, ClusterComputeResource clusterComputeResource, String vibUrl)
            throws RemoteException {
        // Returns the vCenter install task at once; completion and errors are seen only through
        // that Task.
        IoFilterManager ioFilterManager = si.getIoFilterManager();
        return ioFilterManager.installIoFilter_Task(vibUrl, clusterComputeResource);
    }

    /**
     * Uninstall IO Filter Service service from specified cluster.
     * @param si             Connection service instance
     * @param clusterComputeResource  Cluster
     * @return Task related to uninstalling
     * @throws RemoteException if VI-SDK invocation failed
     */
    public static Task uninstallIoFilter(ServiceInstance si, ClusterComputeResource clusterComputeResource)
            throws RemoteException {
        IoFilterManager ioFilterManager = si.getIoFilterManager();
        // Returns null instead of a task when the cluster has no accepted filter or the filter has
        // no id, so callers must handle a null result.
        ClusterIoFilterInfo clusterIoFilterInfo = getClusterIoFilterInfo(ioFilterManager, clusterComputeResource);
        if (clusterIoFilterInfo != null && clusterIoFilterInfo.getId() != null) {
            return ioFilterManager.unInstallIoFilter_Task(clusterIoFilterInfo.getId(), clusterComputeResource);
        }
        return null;
    }

    /**
     * Resolve installation errors for control agent.
     * @param clusterComputeResource cluster
     * @return task
     * @throws RemoteException if VI-SDK invocation failed
     */
    public static Task resolveInstallationErrorsOnCluster(ServiceInstance si,
                                                          ClusterComputeResource clusterComputeResource)
            throws RemoteException {
        IoFilterManager ioFilterManager = si.getIoFilterManager();
        ClusterIoFilterInfo info = getClusterIoFilterInfo(ioFilterManager, clusterComputeResource);
        // Unlike uninstall, a missing filter does not stop the call: a null id is passed straight
        // to the manager.
        String filterId = info == null ? null : info.getId();
        return ioFilterManager.resolveInstallationErrorsOnCluster_Task(filterId, clusterComputeResource);
    }


    /**
     * Resolve installation errors for Data agent.
     * @param hostSystem host
     * @param filterKey   filter key
     * @return task
     * @throws RemoteException if VI-SDK invocation failed
     */
    public static Task resolveInstallationErrorsOnHost(ServiceInstance si, HostSystem hostSystem, String filterKey)
            throws RemoteException {
        IoFilterManager ioFilterManager = si.getIoFilterManager();
        // The filter key comes from the caller; no lookup on the cluster is made here.
        return ioFilterManager.resolveInstallationErrorsOnHost_Task(filterKey, hostSystem);
    }

    /**
     *
     * @param ioFilterManager Managed object reference to the I/O Filter Manager
     * @param clusterComputeResource  Managed object reference to the ClusterComputeResource
     * @return Information about the IO filter service
     * @throws RemoteException if requesting SDK queryIoFilterInfo was failed
     */
    public static IoFilterQueryIssueResult queryIoFilterIssues(IoFilterManager ioFilterManager, ClusterComputeResource clusterComputeResource)
            throws RemoteException {
        // With no accepted filter on the cluster, this reports failure as a RemoteException with a
        // localized message rather than returning null.
        ClusterIoFilterInfo info = getClusterIoFilterInfo(ioFilterManager, clusterComputeResource);
        if (info != null && info.getId() != null) {
            return ioFilterManager.queryIoFilterIssues(info.getId(), clusterComputeResource);
        }
        throw new RemoteException(Lang.get("service.realtime.replication.setting.up.rtr.vib.null"));
    }

    /**
     * Upgrade specified cluster with new VIB.
     * @param clusterComputeResource   cluster
     * @param  vibUrl New VIB URL
     * @return Upgrading task
     * @throws RemoteException if VI-SDK invocation failed
     */
    public static Task upgradeIoFilter(ServiceInstance si, ClusterComputeResource clusterComputeResource, String vibUrl)
            throws RemoteException {
        IoFilterManager ioFilterManager = si.getIoFilterManager();

        ClusterIoFilterInfo info = getClusterIoFilterInfo(ioFilterManager, clusterComputeResource);
        // As in resolveInstallationErrorsOnCluster, a null id is forwarded when no filter was
        // found.
        String filterId = info == null ? null : info.getId();
        return ioFilterManager.upgradeIoFilter_Task(filterId, clusterComputeResource, vibUrl);

    }

    /**
     * Check whether a datastore disk uses a given IO filter.
     * @param clusterComputeResource   cluster
     * @return id list of disks using that IO Filter
     * @throws RemoteException if VI-SDK invocation failed
     */
    public static VirtualDiskId[] checkDiskUseIoFilter(ServiceInstance si, ClusterComputeResource clusterComputeResource)
            throws RemoteException {
        IoFilterManager ioFilterManager = si.getIoFilterManager();

        ClusterIoFilterInfo info = getClusterIoFilterInfo(ioFilterManager, clusterComputeResource);
        String filterId = info == null ? null : info.getId();
        // Returns null, not an empty array, when the cluster has no accepted filter.
        return filterId == null ? null : ioFilterManager.queryDisksUsingFilter(filterId, clusterComputeResource);
    }

    /**
     * Request ESXi cluster-wide information for the I/O filter processing feature.
     */
    public static ClusterIoFilterInfo getClusterIoFilterInfo(final IoFilterManager ioFilterManager, final ClusterComputeResource container) throws RemoteException {
        ClusterIoFilterInfo clusterIoFilterInfo =  null;
        // A null manager yields null rather than an exception.
        if (ioFilterManager == null) {
            return null;
        }

        // Queries every filter installed on the container; a null or empty answer means none.
        ClusterIoFilterInfo[] clusterIoFilterInfos = ioFilterManager.queryIoFilterInfo(container);
        if (clusterIoFilterInfos == null || clusterIoFilterInfos.length == 0) {
            return null;
        }

        // Picks the first entry that VmwareUtils.validateIoFilterDaemon accepts by name and
        // operation type; if none pass, the result stays null.
        for (ClusterIoFilterInfo info: clusterIoFilterInfos) {
            boolean validateIoFilter = VmwareUtils.validateIoFilterDaemon(info.getName(), info.getOpType());
            if (validateIoFilter) {
                clusterIoFilterInfo = info;
                break;
            }
        }
        return clusterIoFilterInfo;
    }

    /**
     * This method getting list of vm storage policies and find policy item by policy name.
     * @param service vmware connection info
     * @param storagePolicyName storage policy name
     * @return VM storage role
     * @throws Exception  when session error
     */
    public static PbmProfile findStoragePolicyByName(VmwareService service, String storagePolicyName) throws Exception {

        // The session value from the current vSphere cookie lets the policy service reuse that
        // login; try-with-resources closes the SPBMService on every exit.
        String extractedCookie = getExtractedCookie(service);
        try (SPBMService spbmService = new SPBMService(service.getHost(), service.getPort(), extractedCookie)) {
            List<PbmProfileId> pbmProfileIdList = spbmService.getListProfileId();
            // Profiles are fetched one id per request, and the first whose name equals
            // storagePolicyName is returned. With duplicate names the server's id order decides,
            // and null means no match.
            for (PbmProfileId profileId : pbmProfileIdList) {
                List<PbmProfileId> profileIds = new ArrayList<>();
                profileIds.add(profileId);
                List<PbmProfile> pbmProfiles = spbmService.getListProfile(profileIds);
                for (PbmProfile pbmProfile : pbmProfiles) {
                    if (storagePolicyName.equals(pbmProfile.getName())) {
                        return pbmProfile;
                    }
                }
            }
            return null;
        }
    }

    /**
     * This method find storage policy and get storage profile spec object.
     * @param name   storage policy  name
     * @param service  vmware connection info
     * @return vm storage profile spec
     * @throws Exception  when session error
     */
    private static VirtualMachineDefinedProfileSpec getPbmProfileSpec(String name, VmwareService service) throws Exception {

        String extractedCookie =   getExtractedCookie(service);
        try (SPBMService spbmService = new SPBMService(service.getHost(), service.getPort(), extractedCookie)) {
            // Only REQUIREMENT profiles are candidates; an empty result throws
            // RuntimeFaultFaultMsg before any name is compared.
            List<PbmProfileId> profileIds = spbmService.queryProfile(CATEGORY_REQUIREMENT);
            if (profileIds == null || profileIds.isEmpty()) {
                throw new RuntimeFaultFaultMsg("No storage Profiles exist.", null);
            }
            List<PbmProfile> pbmProfiles = spbmService.getListProfile(profileIds);

            for (PbmProfile pbmProfile : pbmProfiles) {
                if (pbmProfile.getName().equals(name)) {
                    // The matched profile is cast to PbmCapabilityProfile, and only its unique id
                    // is copied into the spec used for reconfiguration.
                    PbmCapabilityProfile profile = (PbmCapabilityProfile)pbmProfile;
                    VirtualMachineDefinedProfileSpec spbmProfile = new VirtualMachineDefinedProfileSpec();
                    spbmProfile.setProfileId(profile.getProfileId().getUniqueId());
                    return spbmProfile;
                }
            }
        }
        // Reached only when no candidate had the name; the try block has already closed the
        // service.
        throw new InvalidArgumentFaultMsg("Specified storage profile name does not exist.", null);
    }

    private static String getExtractedCookie(final VmwareService service) throws Exception {
        // Takes the text before the first ';', then the text after the first '='. For a cookie of
        // the form name=value; Path=/ this gives value. A first segment without '=' throws
        // ArrayIndexOutOfBoundsException.
        return service.getServerConnection().getVimService().getWsc().getCookie().split(";")[0].split("=")[1];
    }

    /**
     * Assign VM storage policy to VM.
     * @param service  vmware connection info
     * @param vm vm
     * @throws Exception   when session error
     */
    public static Task assignStoragePolicyToVirtualMachine(VmwareService service, VirtualMachine vm) throws Exception {
        // Builds a managed VM object from the discovery model's managed object id.
        com.vmware.vim25.mo.VirtualMachine vmwareVm = Vm.newObject(vm.getMorId(), service);
        // A VM whose disks already carry a product filter is left unchanged, and null is returned
        // instead of a task.
        if (checkVmwareVmHasIoFilter(vmwareVm) )
            return null;
        VirtualMachineConfigSpec configSpec = new VirtualMachineConfigSpec();
        // Throws if no REQUIREMENT profile has this name, so the policy has to be created first.
        VirtualMachineDefinedProfileSpec value = getPbmProfileSpec(NBR_STORAGE_POLICY, service);
        return reconfigStoragePolicy(vmwareVm, configSpec, value);
    }

    /**
     * Check whether a datastore disk uses a given IO filter.
     * @param disk   disk
     * @return is disk uses a given IO filter
     */
    public static boolean hasProductIoFilterAttached(VirtualDisk disk) {
        // A disk with no filters is rejected without iterating.
        if (disk.getIofilterLength() == 0)
            return false;

        // Any filter whose name contains either fragment counts, so a single match is enough.
        for(String ioFilter: disk.getIofilter()) {
            //Need to change next condition to check is this io filter than we control or not
            if (ioFilter.contains("nakfilter") || ioFilter.contains("nbrfilter")) {
                return true;
            }
        }

        return false;
    }

    private static boolean checkVmwareVmHasIoFilter(final com.vmware.vim25.mo.VirtualMachine vmwareVm) {
        // Only VirtualDisk devices are inspected; it returns true at the first disk with a product
        // filter and false when no disk has one.
        VirtualHardware hardware = vmwareVm.getConfig().getHardware();
        for(VirtualDevice device : hardware.getDevice()){
            if(device instanceof VirtualDisk){
                VirtualDisk disk = (VirtualDisk)device;
                if (IoFilterServiceUtils.hasProductIoFilterAttached(disk))
                    return true;
            }
        }
        return false;
    }

    private static Task reconfigStoragePolicy(final com.vmware.vim25.mo.VirtualMachine vmwareVm,
                                              final VirtualMachineConfigSpec configSpec, final VirtualMachineProfileSpec value)
            throws RemoteException {
        // One profile array is shared by the VM home settings and every disk, so all of them move
        // to the same policy together.
        VirtualMachineProfileSpec[] newVmProfiles =  new VirtualMachineProfileSpec[1];
        newVmProfiles[0] = value;
        configSpec.setVmProfile(newVmProfiles);

        ArrayList<VirtualDeviceConfigSpec> devices = new ArrayList<>();
        VirtualDevice[] devicesOfVm = vmwareVm.getConfig().getHardware().getDevice();
        // Each virtual disk gets an EDIT change carrying the profile, and other devices are left
        // out. A VM without disks sends an empty change list and only updates its home profile.
        for (VirtualDevice device : devicesOfVm) {

            if (device instanceof VirtualDisk) {
                VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();

                VirtualDisk targetDisk = (VirtualDisk) device;
                spec.setDevice(targetDisk);
                spec.setProfile(newVmProfiles);
                spec.setOperation(VirtualDeviceConfigSpecOperation.EDIT);
                devices.add(spec);
            }
        }
        configSpec.setDeviceChange(devices.toArray(new VirtualDeviceConfigSpec[devices.size()]));
        // Returns the reconfigure task without waiting for it.
        return vmwareVm.reconfigVM_Task(configSpec);
    }

    /**
     * Remove VM storage policy from VM.
     * @param service   vmware connection info
     * @param vmwareVm vmware vm
     * @throws Exception  when session error
     */
    public static Task removeStoragePolicyFromVirtualMachine(VmwareService service, com.vmware.vim25.mo.VirtualMachine vmwareVm,
    		                                                 ClusterComputeResource clusterComputeResource) throws Exception {
        // Mirror of assignment: only a VM whose disks already carry a product filter is
        // reconfigured; any other VM gets null.
        if (!checkVmwareVmHasIoFilter(vmwareVm) )
            return null;
        VirtualMachineConfigSpec configSpec = new VirtualMachineConfigSpec();
        // An empty default profile spec puts the VM and its disks back on the datastore's default
        // policy.
        VirtualMachineDefaultProfileSpec value = new VirtualMachineDefaultProfileSpec();
        return reconfigStoragePolicy(vmwareVm, configSpec, value);
    }

    /**
     * Creating PBM profile for VM storage policies.
     * @param service   vmware connection info
     * @return PBM profile id if successfully created.
     * @throws Exception  when error
     */
    public static PbmProfileId createPbm(VmwareService service) throws Exception {
        String extractedCookie = getExtractedCookie(service);
        try (SPBMService spbmService = new SPBMService(service.getHost(), service.getPort(), extractedCookie)) {
            // An existing policy of this name is reused without building anything.
            PbmProfileId existing = findExistingProfileId(spbmService, NBR_STORAGE_POLICY);
            if (existing != null) {
                return existing;
            }

            // The capability id is a fixed filter prefix plus REPLICATION. It appears in the
            // metadata only once the filter has published it, hence the wait below.
            String tagCategoryName = "nakfilter" + REPLICATION;
            PbmCapabilityMetadata tagCategoryInfo = waitForTagCategory(spbmService, tagCategoryName);
            // Null here means all 30 attempts ran without an error and never found the category.
            if (tagCategoryInfo == null) {
                throw new Exception(
                        Lang.get("service.real.time.replication.setting.up.rtr.not.tag.category.info",
                                tagCategoryName));
            }
            List<PbmCapabilityPropertyMetadata> propMetaList = tagCategoryInfo.getPropertyMetadata();
            if (propMetaList == null || propMetaList.isEmpty()) {
                throw new Exception(
                        Lang.get("service.real.time.replication.setting.up.rtr.not.capability.metadata",
                                tagCategoryName));
            }
            // Only the first property of the category is used; its id becomes the rule's property
            // id.
            PbmCapabilityPropertyMetadata propMeta = propMetaList.get(0);
            PbmCapabilityPropertyInstance prop = new PbmCapabilityPropertyInstance();
            prop.setId(propMeta.getId());
            // Allowed values arrive as a list of discrete sets, and all their values are merged
            // into one set, so the rule accepts any tag the category offers. A null allowed-value
            // list leaves the set empty.
            com.vmware.pbm.ArrayOfAnyType tagSetMeta = (com.vmware.pbm.ArrayOfAnyType)propMeta.getAllowedValue();
            com.vmware.pbm.PbmCapabilityDiscreteSet tagSet = new com.vmware.pbm.PbmCapabilityDiscreteSet();
            if (tagSetMeta != null) {
                for (Object dataList : tagSetMeta.getAnyType()) {
                    PbmCapabilityDiscreteSet pbmCapabilityDiscreteSet = (PbmCapabilityDiscreteSet)dataList;
                    if (pbmCapabilityDiscreteSet.getValues() != null) {
                        for (Object obj : pbmCapabilityDiscreteSet.getValues()) {
                            tagSet.getValues().add(obj);
                        }
                    }
                }
            }
            prop.setValue(tagSet);

            // Nesting runs property instance, constraint, capability, rule set, constraints, and
            // each level holds exactly one item.
            PbmCapabilityConstraintInstance rule = new PbmCapabilityConstraintInstance();
            rule.getPropertyInstance().add(prop);
            PbmCapabilityInstance capability = new PbmCapabilityInstance();
            capability.setId(tagCategoryInfo.getId());
            capability.getConstraint().add(rule);
            PbmCapabilitySubProfile ruleSet = new PbmCapabilitySubProfile();
            ruleSet.getCapability().add(capability);
            PbmCapabilitySubProfileConstraints constraints = new PbmCapabilitySubProfileConstraints();
            // The constraints object is new, so size()+1 is 0+1 and the rule set is always
            // numbered 1.
            ruleSet.setName(Lang.get("service.realtime.replication.create.pbm.rule.set.name",
                    constraints.getSubProfiles().size() + 1));
            constraints.getSubProfiles().add(ruleSet);

            PbmCapabilityProfileCreateSpec spec = new PbmCapabilityProfileCreateSpec();
            spec.setName(NBR_STORAGE_POLICY);
            spec.setDescription(Lang.get("service.realtime.replication.create.pbm.description",
                    tagCategoryName, VersionService.getProductVersion().getProductName()));
            spec.setResourceType(spbmService.getStorageResourceType());
            spec.setConstraints(constraints);

            // The name is checked again under LOCK so that two callers in this JVM that both
            // missed the first check do not create two profiles; the second to enter returns the
            // first one's id.
            synchronized (LOCK) {
                PbmProfileId again = findExistingProfileId(spbmService, NBR_STORAGE_POLICY);
                if (again != null) {
                    return again;
                }
                return spbmService.createPbm(spec);
            }
        }
    }

    /**
     * Wait for tag category.
     * @param tagCategoryName tag category name
     * @param spbmService SPBM service
     * @return meta data
     * @throws Exception when finding error
     */
    private static PbmCapabilityMetadata waitForTagCategory(SPBMService spbmService, String tagCategoryName) throws Exception {
        // Only the first failure is kept for rethrow; later ones are printed to stderr and
        // retrying continues.
        Exception firstException = null;
        for (int attempt = 1; attempt <= CAPABILITY_DISCOVERY_MAX_ATTEMPTS; attempt++) {
            try {
                // The pause comes before every attempt after the first, so a hit on the first try
                // returns with no delay.
                if (attempt > 1) {
                    Thread.sleep(CAPABILITY_DISCOVERY_SLEEP_MILLIS);
                }
                List<PbmCapabilityMetadataPerCategory> metadata = spbmService.pbmFetchCapabilityMetadata();
                PbmCapabilityMetadata meta = getTagCategoryMeta(tagCategoryName, metadata);
                // A missing category, or one with no properties, counts as not yet ready and moves
                // on to the next attempt.
                if (meta == null || meta.getPropertyMetadata() == null
                        || meta.getPropertyMetadata().isEmpty()) {
                    continue;
                }
                return meta;
            } catch (Exception ex) {
                // Interruption ends the wait at once, with the thread's interrupt flag set again
                // for the caller.
                if (ex instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                    throw ex;
                }
                if (firstException == null) {
                    firstException = ex;
                } else {
                    ex.printStackTrace();
                }
            }
        }
        // If an attempt failed and none found the category, the earliest failure is thrown. An
        // earlier exception is ignored when a later attempt succeeds.
        if (firstException != null) {
            throw firstException;
        }
        return null;
    }

    private static PbmProfileId findExistingProfileId(SPBMService spbmService, String name) throws Exception {
        // Same one-id-per-request scan as findStoragePolicyByName, but it returns the profile id;
        // an empty id list yields null.
        List<PbmProfileId> ids = spbmService.getListProfileId();
        for (PbmProfileId id : ids) {
            List<PbmProfileId> single = new ArrayList<>();
            single.add(id);
            List<PbmProfile> profiles = spbmService.getListProfile(single);
            for (PbmProfile p : profiles) {
                if (name.equals(p.getName())) {
                    return p.getProfileId();
                }
            }
        }
        return null;
    }

    /**
     * Get tag category meta information.
     * @param tagCategoryName tag category name
     * @param schema PBM Capability metadata
     * @return meta data
     */
    private static PbmCapabilityMetadata getTagCategoryMeta(String tagCategoryName, List<PbmCapabilityMetadataPerCategory> schema) {
        // Categories whose subcategory is not REPLICATION_SUB_CAT are skipped. Among the rest, the
        // first capability whose id string equals tagCategoryName wins, and null means none
        // matched.
        for (PbmCapabilityMetadataPerCategory cat : schema) {
            if (!REPLICATION_SUB_CAT.equals(cat.getSubCategory())) {
                continue;
            }
            for (PbmCapabilityMetadata cap : cat.getCapabilityMetadata()) {
                if (cap.getId() != null && tagCategoryName.equals(cap.getId().getId())) {
                    return cap;
                }
            }
        }
        return null;
    }
}
