/*
 * Keeps the TypeInfo records for the three HPE 3PAR inventory model classes (discovery item, host
 * and virtual volume), so the inventory type service can resolve a type by class, by type name or
 * by type UUID. The static list is indexed into three static lookup maps when the class loads, and
 * the same static block registers an instance with InventoryTypeService. Each resolve method is a
 * plain map read, so it returns null for any key not in the list. Only the discovery-item type
 * class has a type set, and no sub types are used.
 */
package com.company.product.hypervisors.hpe3par.inventory.facade.type;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hpe3par.constants.Hpe3ParConstants;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParHost;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParVolume;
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
public class Hpe3ParInventoryTypeProvider implements InventoryTypeProvider {

    /**
     * Each entry is indexed below under its class, its type name and its type UUID; if two entries
     * shared a key, HashMap would keep the later one.
     */
    private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
            TypeInfo.construct(Hpe3ParConstants.TYPE.HPE3PAR_DISCOVERY_ITEM, Hpe3ParDiscoveryItem.class, "name.hpe3par.di", CommonConstants.HvType.HPE3PAR),
            TypeInfo.construct(Hpe3ParConstants.TYPE.HPE3PAR_HOST, Hpe3ParHost.class, "name.hpe3par.host", CommonConstants.HvType.HPE3PAR),
            TypeInfo.construct(Hpe3ParConstants.TYPE.HPE3PAR_VIRTUAL_VOLUME, Hpe3ParVolume.class, "name.hpe3par.volume", CommonConstants.HvType.HPE3PAR)
    );

    private static final Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    static {
        for (TypeInfo typeInfo : TYPE_INFO_LIST) {
            CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }
        // Registration runs once per class load and uses its own instance rather than the Spring
        // bean; because all lookup state is static, both instances answer the same way.
        InventoryTypeService.addProvider(new Hpe3ParInventoryTypeProvider());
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
        // Only DISCOVERY_ITEM has a set here; every other type class leaves the switch and gets an
        // empty set.
        switch (typeClass) {
            case DISCOVERY_ITEM:
                return Hpe3ParConstants.DISCOVERY_ITEMS;
        }
        return Collections.emptySet();
    }

    @Override
    public String resolveSubType(Class clazz, Object item) {
        return null;
    }

    @Override
    public Object resolveHumanDisplayName(Class clazz, String subType) {
        // The lookup goes by class only and ignores subType; clazz must be one of the three
        // registered classes, since resolve returns null for any other.
        return resolve(clazz, null).getDisplayName();
    }
}
