/*
 * Maps Proxmox VE inventory objects to their type descriptors and back. A fixed list of
 * descriptors is indexed once, in the static initializer, by class, type name and type UUID. The
 * same initializer then registers a provider instance with InventoryTypeService, so lookups work
 * as soon as the class is loaded. Every resolve method is a plain read of one of those three maps.
 * getTypesFor answers from fixed names, and resolveSubType asks the VM itself.
 */
package com.company.product.hypervisors.proxmox.inventory.facade.type;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.Network;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxPool;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualNic;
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

import static com.company.product.hypervisors.proxmox.constants.ProxmoxConstants.TYPE.*;
import static com.company.product.services.inventory.core.type.TypeInfo.construct;
import static com.company.product.utils.CollectionUtils.arl;

@Component
public class ProxmoxInventoryTypeProvider implements InventoryTypeProvider {

    /**
     * Types of Proxmox VE objects. Type names, classes and UUIDs are unique in
     * this list.
     */
    private static final List<TypeInfo> TYPE_INFO_LIST = arl(
            construct(PROXMOX_DISCOVERY_ITEM, ProxmoxDiscoveryItem.class, "name.proxmox.di", CommonConstants.HvType.PROXMOX),
            construct(PROXMOX_CLUSTER, ProxmoxCluster.class, "name.proxmox.cluster", CommonConstants.HvType.PROXMOX),
            construct(PROXMOX_HOST, ProxmoxHost.class, "name.proxmox.host", CommonConstants.HvType.PROXMOX),
            construct(PROXMOX_VM, VirtualMachine.class, "name.proxmox.vm", CommonConstants.HvType.PROXMOX),
            construct(PROXMOX_DISK, VirtualDisk.class, "name.proxmox.disk", CommonConstants.HvType.PROXMOX),
            construct(PROXMOX_NIC, VirtualNic.class, "name.proxmox.nic", CommonConstants.HvType.PROXMOX),
            construct(PROXMOX_NETWORK, Network.class, "name.proxmox.network", CommonConstants.HvType.PROXMOX),
            construct(PROXMOX_STORAGE, ProxmoxStorage.class, "name.proxmox.storage", CommonConstants.HvType.PROXMOX),
            construct(PROXMOX_POOL, ProxmoxPool.class, "name.proxmox.pool", CommonConstants.HvType.PROXMOX),
            // Objects that exist only on the server while a job runs; they have no class here.
            construct(PROXMOX_SNAPSHOT, null, "name.proxmox.snapshot", CommonConstants.HvType.PROXMOX),
            construct(PROXMOX_VM_STATE_LOCKED, null, "name.proxmox.vm.state.locked", CommonConstants.HvType.PROXMOX),
            construct(PROXMOX_VM_STATE_POWERED_ON, null, "name.proxmox.vm.state.powered.on", CommonConstants.HvType.PROXMOX),
            construct(PROXMOX_VM_STATE_FROZEN, null, "name.proxmox.vm.state.frozen", CommonConstants.HvType.PROXMOX),
            construct(PROXMOX_DIRTY_BITMAP, null, "name.proxmox.dirty.bitmap", CommonConstants.HvType.PROXMOX),
            construct(PROXMOX_OVERLAY_FILE, null, "name.proxmox.overlay.file", CommonConstants.HvType.PROXMOX)
    );

    /**
     * Keyed by entity class. The job-only types all have a null class and share the null key.
     * Since each put replaces the one before, null ends up mapped to the last of them, the overlay
     * file type.
     */
    private static final Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    static {
        // Each put overwrites an earlier entry with the same key, so a repeated class, name or
        // UUID in the list would leave only its last descriptor reachable.
        for (TypeInfo typeInfo : TYPE_INFO_LIST) {
            CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }
        // Registration comes after the three maps are filled, so the service never sees a provider
        // with empty maps. The registered object is a fresh instance, but all its state is static,
        // so it answers the same as the Spring bean.
        InventoryTypeService.addProvider(new ProxmoxInventoryTypeProvider());
    }

    /**
     * Looks up by class only. The item is ignored and may be null, and a class not in the list
     * gives null.
     */
    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
        return CLASS_TO_INFO.get(clazz);
    }

    /**
     * Exact, case-sensitive map lookup; an unknown name gives null.
     */
    @Override
    public TypeInfo resolve(String typeName) {
        return TYPE_NAME_TO_INFO.get(typeName);
    }

    /**
     * An unknown UUID gives null.
     */
    @Override
    public TypeInfo resolve(Long typeUuid) {
        return TYPE_UUID_TO_INFO.get(typeUuid);
    }

    /**
     * Each supported type class maps to exactly one Proxmox type name, for example VM to the name
     * of PROXMOX_VM. Any other type class gets an empty set.
     */
    @Override
    public Set<String> getTypesFor(TYPE_CLASS typeClass) {
        switch (typeClass) {
            case DISCOVERY_ITEM:
                return CollectionUtils.set(PROXMOX_DISCOVERY_ITEM.getTypeName());
            case VM:
                return CollectionUtils.set(PROXMOX_VM.getTypeName());
            case STORAGE:
                return CollectionUtils.set(PROXMOX_STORAGE.getTypeName());
            case NETWORK:
                return CollectionUtils.set(PROXMOX_NETWORK.getTypeName());
            case VIRTUAL_DISK:
                return CollectionUtils.set(PROXMOX_DISK.getTypeName());
            case VIRTUAL_NIC:
                return CollectionUtils.set(PROXMOX_NIC.getTypeName());
            default:
                return Collections.emptySet();
        }
    }

    /**
     * The subtype comes from the item, not from the class argument. Anything that is not a
     * VirtualMachine, null included, has no subtype.
     */
    @Override
    public String resolveSubType(Class clazz, Object item) {
        // A VM is either a plain VM or a template.
        return item instanceof VirtualMachine vm ? vm.getSubType() : null;
    }

    /**
     * The subtype is not used, so every subtype of a class, a template and a plain VM alike, gets
     * the class's single display name.
     */
    @Override
    public Object resolveHumanDisplayName(Class clazz, String subType) {
        return resolve(clazz, null).getDisplayName();
    }
}
