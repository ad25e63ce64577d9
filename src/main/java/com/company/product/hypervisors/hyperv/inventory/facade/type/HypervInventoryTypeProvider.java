/*
 * Maps Hyper-V inventory types to TypeInfo descriptors so the shared inventory type service can
 * resolve a type by model class, by type name or by type UUID. A static list of entries is indexed
 * into three lookup maps once, at class initialization. The same static block then registers an
 * instance with InventoryTypeService, and each resolve method is a plain map read. getTypesFor
 * answers category queries from sets held in HypervConstants, and display names are read back
 * through the class lookup.
 */
package com.company.product.hypervisors.hyperv.inventory.facade.type;

import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginBackupObject;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualNic;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

import static com.company.product.hypervisors.hyperv.constants.HypervConstants.TYPE.*;
import static com.company.product.services.inventory.core.type.TypeInfo.construct;
import static com.company.product.utils.CollectionUtils.arl;

/**
 * Holds no per-instance state, so the instance Spring creates and the one registered in the static
 * block give the same answers.
 */
@Component
public class HypervInventoryTypeProvider implements InventoryTypeProvider {

    /**
     * Each entry pairs a type constant, a model class, a message key and the hypervisor type. The
     * snapshot entry has no class and the reference point entry uses Class.class, so a lookup by a
     * model object's own class finds neither.
     */
    private static final List<TypeInfo> TYPE_INFO_LIST = arl(
            construct(HYPERV_DISCOVERY_ITEM, HypervDiscoveryItem.class, "name.hyperv.di", CommonConstants.HvType.HYPERV),
            construct(HYPERV_CLUSTER, HypervCluster.class, "name.hyperv.cluster", CommonConstants.HvType.HYPERV),
            construct(HYPERV_VM, VirtualMachine.class, "name.hyperv.vm", CommonConstants.HvType.HYPERV),
            construct(HYPERV_SNAPSHOT, null, "name.hyperv.snapshot", CommonConstants.HvType.HYPERV),
            construct(HYPERV_HOST, HypervHost.class, "name.hyperv.host", CommonConstants.HvType.HYPERV),
            construct(HYPERV_PATH, Path.class, "name.hyperv.path", CommonConstants.HvType.HYPERV),
            construct(HYPERV_NIC, VirtualNic.class, "name.hyperv.nic", CommonConstants.HvType.HYPERV),
            construct(HYPERV_DISK, VirtualDisk.class, "name.hyperv.disk", CommonConstants.HvType.HYPERV),
            construct(HYPERV_NETWORK, Network.class, "name.hyperv.network", CommonConstants.HvType.HYPERV),
            construct(HYPERV_REFERENCE_POINT, Class.class, "name.hyperv.reference.point", CommonConstants.HvType.HYPERV),
            construct(HYPERV_BACKUP_OBJECT_PHY, HypervPluginBackupObject.class, "name.hyperv.bo.phy", CommonConstants.HvType.HYPERV)
    );

    /**
     * HashMap accepts the snapshot entry's null class as a key, so resolve(null, item) returns the
     * snapshot TypeInfo. If two entries shared a key in any of the three maps, the later entry in
     * the list would replace the earlier one.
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
        // Registration comes after the loop, so all three maps are already filled when the
        // provider is handed to InventoryTypeService.
        InventoryTypeService.addProvider(new HypervInventoryTypeProvider());
    }

    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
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
        // Any category without a case here yields an empty set rather than null, while a null
        // typeClass makes the enum switch throw NullPointerException.
        switch (typeClass) {
            case DISCOVERY_ITEM:
                return HypervConstants.DISCOVERY_ITEMS;
            case VM:
                return HypervConstants.VMS;
            case STORAGE:
                return HypervConstants.STORAGES;
            case NETWORK:
                return HypervConstants.NETWORKS;
            case VIRTUAL_DISK:
                return HypervConstants.DISKS;
            case VIRTUAL_NIC:
                return HypervConstants.NICS;
            default:
                return Collections.emptySet();
        }
    }

    @Override
    public String resolveSubType(Class clazz, Object item) {
        // No Hyper-V type has subtypes here, so every class and item gives null.
        return null;
    }

    @Override
    public Object resolveHumanDisplayName(Class clazz, String subType) {
        // subType is not read. clazz must be a key of CLASS_TO_INFO; otherwise resolve returns
        // null and the getDisplayName call throws NullPointerException.
        return resolve(clazz, null).getDisplayName();
    }
}
