/*
 * Describes the physical machine types (discovery item, machine, group, disk, volume and NIC) to
 * the inventory type lookup. A static block indexes the type list by class, type name and type
 * UUID, then registers an instance with InventoryTypeService. The resolve methods answer from
 * those maps, and getTypesFor maps a generic type class to the physical type name that fills it.
 */
package com.company.product.hypervisors.physical.inventory.facade.type;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.discovery.core.model.Disk;
import com.company.product.hypervisors.physical.discovery.core.model.Nic;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachineGroup;
import com.company.product.hypervisors.physical.discovery.core.model.Volume;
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

import static com.company.product.hypervisors.physical.constants.PhysicalConstants.TYPE.*;
import static com.company.product.services.inventory.core.type.TypeInfo.construct;
import static com.company.product.utils.CollectionUtils.arl;

@Component
public class PhysicalInventoryTypeProvider implements InventoryTypeProvider {

    /**
     * Types of physical machines and their parts. Type names, classes and UUIDs are unique in
     * this list.
     */
    private static final List<TypeInfo> TYPE_INFO_LIST = arl(
            construct(PHYSICAL_DISCOVERY_ITEM, PhysicalDiscoveryItem.class, "name.physical.di", CommonConstants.HvType.PHYSICAL),
            construct(PM, PhysicalMachine.class, "name.physical.machine", CommonConstants.HvType.PHYSICAL),
            construct(PM_GROUP, PhysicalMachineGroup.class, "name.physical.group", CommonConstants.HvType.PHYSICAL),
            construct(PM_DISK, Disk.class, "name.physical.disk", CommonConstants.HvType.PHYSICAL),
            construct(PM_VOLUME, Volume.class, "name.physical.volume", CommonConstants.HvType.PHYSICAL),
            construct(PM_NIC, Nic.class, "name.physical.nic", CommonConstants.HvType.PHYSICAL)
    );

    /**
     * Each map is sized to the list, six entries. A duplicate key would keep the later entry, so
     * the three lookups stay consistent only while the list keeps its entries unique.
     */
    private static final Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    static {
        // The maps are filled before registration, so the registered provider can answer lookups
        // as soon as it is added.
        for (TypeInfo typeInfo : TYPE_INFO_LIST) {
            CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }
        // Registration runs once, when the class is initialized, with its own instance rather than
        // the Spring bean; both read the same static maps.
        InventoryTypeService.addProvider(new PhysicalInventoryTypeProvider());
    }

    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
        // The item is ignored and the class must match exactly: a subclass of PhysicalMachine, or
        // any unlisted class, yields null.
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
        // For example, VM yields a set holding only PM's type name. Classes with no physical
        // counterpart get an empty set, and PM_GROUP is not returned for any type class.
        switch (typeClass) {
            case DISCOVERY_ITEM:
                return CollectionUtils.set(PHYSICAL_DISCOVERY_ITEM.getTypeName());
            case VM:
                return CollectionUtils.set(PM.getTypeName());
            case VIRTUAL_DISK:
                return CollectionUtils.set(PM_DISK.getTypeName());
            case VIRTUAL_NIC:
                return CollectionUtils.set(PM_NIC.getTypeName());
            case VOLUME:
                return CollectionUtils.set(PM_VOLUME.getTypeName());
            default:
                return Collections.emptySet();
        }
    }

    @Override
    public String resolveSubType(Class clazz, Object item) {
        // Physical types have no subtypes.
        return null;
    }

    @Override
    public Object resolveHumanDisplayName(Class clazz, String subType) {
        // The subType is ignored and the name comes from the class alone, so clazz must be one of
        // the six listed classes, because resolve returns null for any other.
        return resolve(clazz, null).getDisplayName();
    }
}
