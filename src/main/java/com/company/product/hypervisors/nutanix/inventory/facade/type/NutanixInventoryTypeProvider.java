/*
 * Registers the Nutanix inventory types with the shared inventory type service and answers lookups
 * on them by class, type name or type UUID. A fixed list of type descriptors is indexed into three
 * hash maps once, in the static initializer, which then registers a new provider instance. The
 * three resolve methods only read those static maps, so every instance answers the same way.
 * Groupings per type class come from constant sets, and display names come from the descriptor
 * found by class.
 */
package com.company.product.hypervisors.nutanix.inventory.facade.type;

import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginBackupObject;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualNic;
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
public class NutanixInventoryTypeProvider implements InventoryTypeProvider {
    /**
     * All type infos are stored in a static list.
     */
    private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_DISCOVERY_ITEM, NutanixDiscoveryItem.class, "name.nutanix.di", CommonConstants.HvType.NUTANIX),
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_CLUSTER, NutanixCluster.class, "name.nutanix.cluster", CommonConstants.HvType.NUTANIX),
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_VM, VirtualMachine.class, "name.nutanix.vm", CommonConstants.HvType.NUTANIX),
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_SNAPSHOT, null, "name.nutanix.snapshot", CommonConstants.HvType.NUTANIX),
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_HOST, NutanixHost.class, "name.nutanix.host", CommonConstants.HvType.NUTANIX),
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_NIC, VirtualNic.class, "name.nutanix.nic", CommonConstants.HvType.NUTANIX),
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_DISK, VirtualDisk.class, "name.nutanix.disk", CommonConstants.HvType.NUTANIX),
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_STORAGE_CONTAINER, StorageContainer.class, "name.nutanix.storage.container", CommonConstants.HvType.NUTANIX),
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_NETWORK, Network.class, "name.nutanix.network", CommonConstants.HvType.NUTANIX),
            TypeInfo.construct(NutanixConstants.TYPE.NUTANIX_BACKUP_OBJECT_PHY, NutanixPluginBackupObject.class, "name.nutanix.bo.phy", CommonConstants.HvType.NUTANIX)
    );

    /**
     * Lookup maps for quick access, filled in the static initializer.
     */
    private static final Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    /**
     * Keyed by each descriptor's type name; if two descriptors share a key, the one later in the
     * list wins, because put overwrites.
     */
    private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    static {
        // The maps are filled before the provider is registered, so the registered instance can
        // answer lookups at once. The snapshot descriptor has a null class, so CLASS_TO_INFO gets
        // a null key, which HashMap allows; resolve(null, item) then returns the snapshot
        // descriptor.
        for (TypeInfo typeInfo : TYPE_INFO_LIST) {
            CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }

        // register this provider with the inventory type service
        InventoryTypeService.addProvider(new NutanixInventoryTypeProvider());
    }

    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
        // The item argument is ignored and the match is on the exact class, so a subclass of a
        // registered model class is not found and null is returned.
        return CLASS_TO_INFO.get(clazz);
    }

    @Override
    public TypeInfo resolve(String typeName) {
        // Returns null for a name that is not in the list.
        return TYPE_NAME_TO_INFO.get(typeName);
    }

    @Override
    public TypeInfo resolve(Long typeUuid) {
        // Returns null for a UUID that is not in the list.
        return TYPE_UUID_TO_INFO.get(typeUuid);
    }

    @Override
    public Set<String> getTypesFor(TYPE_CLASS typeClass) {
        // A null typeClass makes the enum switch throw a NullPointerException, and any type class
        // not listed here gets an empty set.
        switch (typeClass) {
            case DISCOVERY_ITEM:
                return NutanixConstants.DISCOVERY_ITEMS;
            case VM:
                return NutanixConstants.VMS;
            case STORAGE:
                return NutanixConstants.STORAGES;
            case NETWORK:
                return NutanixConstants.NETWORKS;
            case VIRTUAL_DISK:
                return NutanixConstants.DISKS;
            case VIRTUAL_NIC:
                return NutanixConstants.NICS;
            default:
                return Collections.emptySet();
        }
    }

    @Override
    public String resolveSubType(Class clazz, Object item) {
        // Always null, so no subtype is reported for any Nutanix item.
        return null;
    }

    @Override
    public Object resolveHumanDisplayName(Class clazz, String subType) {
        // The subType is ignored and the name comes from the class lookup alone, so clazz must be
        // one of the registered classes for resolve to return a descriptor.
        return resolve(clazz, null).getDisplayName();
    }
}
