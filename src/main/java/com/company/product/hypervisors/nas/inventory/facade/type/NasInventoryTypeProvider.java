/*
 * Registers the NAS inventory types: a fixed list of four TypeInfo entries, indexed by class, type
 * name and type UUID in static maps filled during class initialization. After filling them, the
 * static block hands a new instance to InventoryTypeService.addProvider. That instance is separate
 * from the Spring bean, but both read the same static maps. Each resolve method is a plain map
 * lookup that returns null for an unknown key. Sub types exist only for file shares and come from
 * their connection type.
 */
package com.company.product.hypervisors.nas.inventory.facade.type;

import com.company.product.api.plugin.plugins.nas.model.NasPluginBackupObject;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nas.constants.NasConstants;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.model.NasGroup;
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
public class NasInventoryTypeProvider implements InventoryTypeProvider {

    /**
     * This list is the only source for all three lookup maps. Each entry ties a type constant to a
     * model class, a display-name key and the NAS hypervisor type.
     */
    static private final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
            TypeInfo.construct(NasConstants.TYPE.NAS_DISCOVERY_ITEM, NasDiscoveryItem.class, "name.nas.di", CommonConstants.HvType.NAS),
            TypeInfo.construct(NasConstants.TYPE.FILE_SHARE, NasFileShare.class, "name.nas.fs", CommonConstants.HvType.NAS),
            TypeInfo.construct(NasConstants.TYPE.NAS_GROUP, NasGroup.class, "name.nas.group", CommonConstants.HvType.NAS),
            TypeInfo.construct(NasConstants.TYPE.NAS_BACKUP_OBJECT_PHY, NasPluginBackupObject.class, "name.nas.bo.phy", CommonConstants.HvType.NAS)
    );

    // static caches

    static private final Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    /**
     * If two entries shared a type name, HashMap.put would keep the later one; the same holds for
     * the class and UUID maps.
     */
    static private final Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    static private final Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    static {
        // The maps are declared above this block, so they exist here, and they are filled before
        // the provider is registered below.
        for (TypeInfo typeInfo : TYPE_INFO_LIST) {
            CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }

        // This runs once, when the class is loaded; the registered instance needs no fields of its
        // own because all lookup state is static.
        InventoryTypeService.addProvider(new NasInventoryTypeProvider());
    }

    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
        // The item argument is ignored and the class must match exactly, so a subclass of a listed
        // model class resolves to null.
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
        // Only the discovery-item and file-share type classes map to NAS type sets; every other
        // value falls through to an empty set.
        switch (typeClass) {
            case DISCOVERY_ITEM:
                return NasConstants.DISCOVERY_ITEMS;
            case FILE_SHARE:
                return NasConstants.FILE_SHARES;
        }
        return Collections.emptySet();
    }

    @Override
    public String resolveSubType(Class clazz, Object item) {
        String subType = null;
        // Only a NasFileShare has a sub type, the name of its connection type; any other item,
        // including null, yields null.
        if (item instanceof NasFileShare nasFileShare) {
            return nasFileShare.getConnectionType().name();
        }
        return subType;
    }

    @Override
    public Object resolveHumanDisplayName(Class clazz, String subType) {
        // subType is ignored. For a class missing from CLASS_TO_INFO, resolve returns null, and
        // getDisplayName then throws NullPointerException.
        return resolve(clazz, null).getDisplayName();
    }
}
