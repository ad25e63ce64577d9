/*
 * Persists vSphere folders found during discovery and answers queries over them, with
 * GenericResolver carrying every lookup, save and removal. store creates or updates a Folder row
 * from a live vSphere folder. refreshVmFolder re-reads one stored folder's name from the server
 * and records whether it could be reached as a condition. The query and remove methods filter rows
 * by vCenter, datacenter, parent folder or type. countDescendants and the private
 * countDescendantsByFolder call each other to walk the folder tree, adding counts from the
 * datacenter, cluster, ESX host and VM services at every level.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.FolderServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.StringUtils;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FolderService {
    
    /**
     * Alerter chosen by the AlerterDiscovery qualifier; store logs each found folder through it.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    /**
     * Used for every read, write and delete in this class, and also passed to VmwareUtils to open
     * a ServiceInstance.
     */
    @Autowired
    private GenericResolver gr;
    /**
     * Used only by countDescendants, together with the cluster, ESX host and VM services below, to
     * add their counts under a folder.
     */
    @Autowired
    private DatacenterService datacenterService;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private EsxHostService esxHostService;
    @Autowired
    private VirtualMachineService virtualMachineService;
    
    /**
     * Runs in a writable transaction that rolls back on any Throwable. Errors inside the try are
     * caught, so the rollback matters only when the final save fails.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Folder refreshVmFolder(Folder vmFolder) {
        // The ServiceInstance is opened from the folder as passed in, before reattach. It is
        // closed on leaving the try whether the refresh succeeded or not.
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, vmFolder)) {
            vmFolder = gr.reattach(vmFolder);
            com.vmware.vim25.mo.Folder folder = VmwareUtils.createFolder(vmFolder.getMorId(), si);

            vmFolder.setName(folder.getName());
            vmFolder.setCondition(Hierarchical.CONDITION.NORMAL);
        } catch (Throwable t) {
            // Any failure, including one before reattach, is turned into a condition by
            // VmwareUtils.resolveCondition. In that case the folder saved below may be the
            // instance passed in, with its name unchanged.
            Hierarchical.CONDITION condition = VmwareUtils.resolveCondition(t);
            vmFolder.setCondition(condition);
        }

        // Saved on both paths, so a folder that could not be read still has its new condition
        // persisted.
        gr.save(vmFolder);

        return vmFolder;
    }
    
    /**
     * Upserts the row for one vSphere folder under the given parent and type, and wraps any
     * Throwable in FolderServiceException.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Folder store(DiscoveryContext context, Folder parentFolder, com.vmware.vim25.mo.Folder vmwareFolder, VmwareConstants.FOLDER_TYPE type) throws FolderServiceException {
        try {
            // The managed object reference value is the key for finding an existing row, and it
            // becomes both uuid and morId for a new one.
            String uuid = vmwareFolder.getMOR().getValue();
            // Java evaluates arguments eagerly, so a new Folder is constructed even when an
            // existing row is found. It is used only when the lookup returns null.
            // a standalone ESXi host has no vCenter: its folders (same ids on every host) are its datacenter's
            Folder stored = context.isStandalone() && context.getDatacenter() != null
                    ? gr.getSingleByAttribute(Folder.class, null, "uuid", uuid, "virtualCenter", null, "datacenter", context.getDatacenter())
                    : getByUuidAndVirtualCenter(uuid, context.getVirtualCenter());
            Folder folder = ObjectUtils.firstNonNull(stored, new Folder());

            DateTime currentDatetime = DatetimeUtils.getCurrentDatetime();

            // These fields are overwritten on every call, so renames, moves to another parent and
            // datacenter changes are picked up. The name has vSphere's URL escaping undone first.
            folder.setName(StringUtils.unescapeVmwareUrlChars(vmwareFolder.getName())).
                    setType(type).
                    setFolder(parentFolder).
                    setDatacenter(context.getDatacenter()).
                    setUpdated(currentDatetime).
                    setCondition(Hierarchical.CONDITION.NORMAL);

            // Identity fields are written only for a row that has not been persisted yet; an
            // existing row keeps its original vCenter, uuid, morId and added time.
            if (folder.getId() == null) {
                folder.setVirtualCenter(context.getVirtualCenter()).
                        setUuid(uuid).
                        setMorId(uuid).
                        setAdded(currentDatetime);
            }

            alerter.l7info("vmware.services.discovery.found.folder", folder.getName(), folder.getMorId());
            
            // The caller receives the result of gr.save, not necessarily the local instance.
            return gr.save(folder);
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        }
    }
    
    public Folder getByUuidAndVirtualCenter(String uuid, VirtualCenter vc) throws FolderServiceException {
        try {
            return gr.getSingleByAttribute(Folder.class, null, "uuid", uuid, "virtualCenter", vc);
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        }
    }
    
    /**
     * Returns all folders of one vCenter at any depth, ordered by the NAME_ASC_CI restriction.
     */
    public List<Folder> getByVc(VirtualCenter vc) throws FolderServiceException {
        try {
            return gr.getMultipleByAttribute(Folder.class, Restriction.NAME_ASC_CI, "virtualCenter", vc);
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        }
    }
    
    /**
     * Returns the folders of the vCenter that have neither a datacenter nor a parent folder, so
     * only those above datacenter level.
     */
    public List<Folder> getTopLevel(VirtualCenter vc) throws FolderServiceException {
        try {
            return gr.getMultipleByAttribute(Folder.class, Restriction.NAME_ASC_CI, "virtualCenter", vc, "datacenter", null, "folder", null);
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        }
    }
    
    /**
     * Uses the same filter as getTopLevel(VirtualCenter), but across every vCenter because
     * virtualCenter is not constrained.
     */
    public Collection<Folder> getAllTopLevel() throws FolderServiceException {
        try {
            return gr.getMultipleByAttribute(Folder.class, Restriction.NAME_ASC_CI, "datacenter", null, "folder", null);
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        }
    }
    
    /**
     * Returns the root VM-type folders of a datacenter: the datacenter matches, there is no parent
     * folder, and the type is VM.
     */
    public Collection<Folder> getVmFolderByDatacenter(Datacenter dc) throws FolderServiceException {
        try {
            return gr.getMultipleByAttribute(Folder.class, Restriction.NAME_ASC_CI, "datacenter", dc, "folder", null, "type", VmwareConstants.FOLDER_TYPE.VM);
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        }
    }
    
    /**
     * Returns every root folder of the datacenter, regardless of type.
     */
    public List<Folder> getTopLevel(Datacenter dc) throws FolderServiceException {
        try {
            return gr.getMultipleByAttribute(Folder.class, Restriction.NAME_ASC_CI, "datacenter", dc, "folder", null);
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        }
    }
    
    /**
     * Returns all folders of the datacenter at any depth, with no ordering restriction.
     */
    public Collection<Folder> getByDatacenter(Datacenter dc) throws FolderServiceException {
        try {
            return gr.getMultipleByAttribute(Folder.class, null, "datacenter", dc);
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        }
    }
    
    /**
     * Returns only the Folder rows directly under the given folder.
     */
    public Collection<Folder> getFolderContents(Folder folder) throws FolderServiceException {
        try {
            return gr.getMultipleByAttribute(Folder.class, Restriction.NAME_ASC_CI, "folder", folder);
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        }
    }

    public void removeAllByDatacenter(Datacenter dc) throws FolderServiceException {
        try {
            gr.removeByAttribute(Folder.class, null, "datacenter", dc);
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        }
    }
    
    public void removeAllByVirtualCenter(VirtualCenter virtualCenter) throws FolderServiceException {
        try {
            gr.removeByAttribute(Folder.class, null, "virtualCenter", virtualCenter);
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        }
    }
    
    public void remove(Collection<Long> idList) throws FolderServiceException {
        try {
            gr.remove(Folder.class, idList);
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        }
    }

    /**
     * Counts everything beneath a folder: datacenters, clusters, ESX hosts, folders and VMs, each
     * taken from a countDescendantsByFolder method. The folder term recurses through the private
     * countDescendantsByFolder, which calls back here for each child folder, so every nested level
     * adds its own five counts.
     */
    public int countDescendants(@NN Folder folder) throws FolderServiceException {
        try {
            int total = 0;

            total += datacenterService.countDescendantsByFolder(folder);

            total += clusterService.countDescendantsByFolder(folder);

            total += esxHostService.countDescendantsByFolder(folder);

            total += countDescendantsByFolder(folder);

            total += virtualMachineService.countDescendantsByFolder(folder);

            return total;
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        }
    }

    /**
     * The returned total is the number of folders whose parent is the given folder, plus the
     * descendants counted beneath each of them.
     */
    private int countDescendantsByFolder(@NN Folder folder) throws FolderServiceException {
        try {
            int total = 0;
            // Example: folder A holds folders B and C, and B holds D. For A this yields 2 plus
            // countDescendants(B) plus countDescendants(C), and countDescendants(B) adds 1 for D,
            // giving 3 folders in all. The recursion ends at a folder whose query yields nothing,
            // because the loop then does not run.
            Collection<Folder> folders = gr.getMultipleByAttribute(Folder.class, Restriction.withAlias("folder"), "folder", folder);
            total += folders.size();

            if (folders.size() > 0) {
                for (Folder f : folders) {
                    total += countDescendants(f);
                }
            }

            return total;
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        }
    }

    public int countDescendantsByDatacenter(@NN Datacenter datacenter) throws FolderServiceException {
        try {
            int total = 0;
            // The returned total is folders.size(): the number of folders whose datacenter is the
            // given one.
            Collection<Folder> folders = gr.getMultipleByAttribute(Folder.class, Restriction.withAlias("datacenter"), "datacenter", datacenter);
            total += folders.size();

            if (folders.size() > 0) {
                for (Folder folder : folders) {
                    countDescendants(folder);
                }
            }

            return total;
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        }
    }

    public int countDescendantsByVirtualCenter(@NN VirtualCenter virtualCenter) throws FolderServiceException {
        try {
            int total = 0;
            // The returned total is folders.size(): the number of folders attached to the vCenter.
            Collection<Folder> folders = gr.getMultipleByAttribute(Folder.class, Restriction.withAlias("virtualCenter"), "virtualCenter", virtualCenter);
            total += folders.size();

            if (folders.size() > 0) {
                for (Folder f : folders) {
                    countDescendants(f);
                }
            }

            return total;
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        }
    }
}
