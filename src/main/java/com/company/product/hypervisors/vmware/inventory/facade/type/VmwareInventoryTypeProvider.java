/*
 * Maps VMware inventory model classes, type names and type UUIDs to their TypeInfo records, and
 * reports sub-types and display names for model items. A fixed list of type records is indexed
 * into three lookup maps when the class loads, and the same static block registers an instance
 * with InventoryTypeService. Resource pools flagged as vApps get special handling: the
 * class-and-item lookup returns a separate VAPP record for them, and the sub-type lookup reports
 * the vApp sub-type.
 */
package com.company.product.hypervisors.vmware.inventory.facade.type;

import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.Tag;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class VmwareInventoryTypeProvider implements InventoryTypeProvider {

    /**
     * Sixteen records, each tying a type constant to a model class, a name string and the VMware
     * hypervisor type. The snapshot record has no class, so CLASS_TO_INFO stores it under the null
     * key.
     */
    private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_ESX, EsxHost.class, "name.vmware.esx",
                    CommonConstants.HvType.VMWARE),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_VC, VirtualCenter.class, "name.vmware.vcenter",
                    CommonConstants.HvType.VMWARE),
            TypeInfo.construct(VmwareConstants.TYPE.VM, VirtualMachine.class, "name.vmware.vm",
                    CommonConstants.HvType.VMWARE),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_SNAPSHOT, null, "name.vmware.snapshot",
                    CommonConstants.HvType.VMWARE),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_DATACENTER, Datacenter.class, "name.vmware.datacenter",
                    CommonConstants.HvType.VMWARE),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_CLUSTER, Cluster.class, "name.vmware.cluster",
                    CommonConstants.HvType.VMWARE),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_RESOURCE_POOL, ResourcePool.class, "name.vmware.rpool",
                    CommonConstants.HvType.VMWARE),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_FOLDER, Folder.class, "name.vmware.folder",
                    CommonConstants.HvType.VMWARE),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_NETWORK, Network.class, "name.vmware.network",
                    CommonConstants.HvType.VMWARE),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_DATASTORE, Datastore.class, "name.vmware.datastore",
                    CommonConstants.HvType.VMWARE),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_DATASTORE_CLUSTER, DatastoreCluster.class,
                    "name.vmware.datastore.cluster", CommonConstants.HvType.VMWARE),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_VDISK, VirtualDisk.class, "name.vmware.vdisk",
                    CommonConstants.HvType.VMWARE),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_VNIC, VirtualNic.class, "name.vmware.vnic",
                    CommonConstants.HvType.VMWARE),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_TAG, Tag.class, "name.vmware.tag",
                    CommonConstants.HvType.VMWARE),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM, VmwareDiscoveryItem.class, "name.vmware.di",
                    CommonConstants.HvType.VMWARE),
            TypeInfo.construct(VmwareConstants.TYPE.VMWARE_BACKUP_OBJECT_PHY, VmwarePluginBackupObject.class,
                    "name.vmware.bo.phy", CommonConstants.HvType.VMWARE)
    );

    /**
     * VAPP is not in TYPE_INFO_LIST, so none of the three maps hold it. It shares the
     * resource-pool type and class and differs only in its name string, and resolve(Class, item)
     * is the only method here that returns it.
     */
    public static final TypeInfo VAPP = TypeInfo.construct(
            VmwareConstants.TYPE.VMWARE_RESOURCE_POOL, ResourcePool.class, "name.vmware.vapp",
            CommonConstants.HvType.VMWARE);

    /**
     * The static block below is the only code that fills these maps; if two records share a key,
     * HashMap.put keeps the later one in TYPE_INFO_LIST.
     */
    private static final Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    static {
        for (TypeInfo typeInfo : TYPE_INFO_LIST) {
            CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }

        // Registration runs once, at class initialisation, after the loop has filled the maps. It
        // registers an instance created here, separate from the one Spring builds from @Component.
        InventoryTypeService.addProvider(new VmwareInventoryTypeProvider());
    }

    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
        // For example, a ResourcePool item whose getVapp is true yields VAPP, while a null item or
        // a non-vApp pool yields the plain resource-pool record. item must be an instance of clazz
        // for the cast to hold, and an unlisted class gives null.
        if (item != null && ResourcePool.class.equals(clazz) && ((ResourcePool) item).getVapp()) {
            return VAPP;
        }
        return CLASS_TO_INFO.get(clazz);
    }

    @Override
    public TypeInfo resolve(String typeName) {
        return TYPE_NAME_TO_INFO.get(typeName);
    }

    @Override
    public TypeInfo resolve(Long typeUuid) {
        return TYPE_UUID_TO_INFO.get(typeUuid);
    }

    @Override
    public Set<String> getTypesFor(TYPE_CLASS typeClass) {
        // Type classes not listed here fall through to an empty set; a null typeClass makes the
        // switch throw NullPointerException.
        switch (typeClass) {
            case VIRTUAL_DISK:
                return VmwareConstants.VIRTUAL_DISKS;
            case VIRTUAL_NIC:
                return VmwareConstants.VIRTUAL_NICS;
            case STORAGE:
                return VmwareConstants.STORAGES;
            case NETWORK:
                return VmwareConstants.NETWORKS;
            case VM:
                return VmwareConstants.VMS;
            case DISCOVERY_ITEM:
                return VmwareConstants.DISCOVERY_ITEMS;
        }
        return Collections.emptySet();
    }

    @Override
    public String resolveSubType(Class clazz, Object item) {
        // Classes are compared by identity, so a subclass of a listed model class gets no
        // sub-type, and any unlisted class also returns null.
        String subType = null;
        if(clazz == ResourcePool.class) {
            // A resource pool that is not a vApp has no sub-type, so null is returned for it.
            subType = ((ResourcePool)item).getVapp() ? VmwareConstants.SUBTYPE.VAPP.toString() : null;
        } else if(clazz == Folder.class) {
            subType = ((Folder)item).getType().toString();
        } else if(clazz == Network.class) {
            subType = ((Network)item).getNetworkType().toString();
        } else if(clazz == Datastore.class) {
            // The datastore type is already a string and is returned as is, null included.
            subType = ((Datastore)item).getType();
        } else if (clazz == VirtualMachine.class) {
            // For example, a template yields the TEMPLATE constant's string and any other virtual
            // machine yields the VM constant's string.
            subType = ((VirtualMachine) item).isVmTemplate() ? VmwareConstants.VM_TYPE.TEMPLATE.toString()
                    : VmwareConstants.VM_TYPE.VM.toString();
        }
        return subType;
    }

    @Override
    public Object resolveHumanDisplayName(Class clazz, String subType) {
        // The name depends on clazz alone: subType is not read, and because the item is null a
        // resource pool never maps to VAPP here. clazz must have a record, because a null from
        // resolve would make getDisplayName throw NullPointerException.
        return this.resolve(clazz, null).getDisplayName();
    }

}
