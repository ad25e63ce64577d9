/*
 * Maps the two Backblaze inventory types, discovery item and bucket, between their Java classes,
 * type names and type UUIDs, and reports which type names count as discovery items. A static
 * initializer indexes the fixed type list into three lookup maps and then registers a new provider
 * instance with InventoryTypeService. That instance is separate from the Spring bean, but both
 * read the same static maps and so give the same answers. Every resolve method is a plain map
 * lookup, so an unknown key yields null.
 */
package com.company.product.hypervisors.backblaze.inventory.type;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.backblaze.constants.BackblazeConstants;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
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
public class BackblazeInventoryTypeProvider implements InventoryTypeProvider {

    /**
     * Each entry ties a type constant, a model class, a message key and the BACKBLAZE hypervisor
     * type together, and each lookup map below is derived from this list.
     */
    private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
            TypeInfo.construct(BackblazeConstants.TYPE.BACKBLAZE_DISCOVERY_ITEM, BackblazeDiscoveryItem.class, "name.backblaze.di",  CommonConstants.HvType.BACKBLAZE),
            TypeInfo.construct(BackblazeConstants.TYPE.BACKBLAZE_BUCKET, BackblazeBucket.class, "name.backblaze.bucket",  CommonConstants.HvType.BACKBLAZE)
    );

    /**
     * These maps are written only in the static block. If two entries shared a key, the later
     * entry would overwrite the earlier one.
     */
    private static final Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    static {

        for (final TypeInfo typeInfo : TYPE_INFO_LIST) {

            CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }

        // The maps are filled before this call, so the registered instance can already resolve
        // both types.
        InventoryTypeService.addProvider(new BackblazeInventoryTypeProvider());
    }

    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {

        // Only the class is used and the item is ignored, which is why resolveHumanDisplayName can
        // pass null here.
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
    public Set<String> getTypesFor(final InventoryTypeProvider.TYPE_CLASS typeClass) {

        // Only DISCOVERY_ITEM has a set of types, and every other type class falls through to the
        // empty set. A null typeClass throws NullPointerException in the switch.
        switch (typeClass) {
            case DISCOVERY_ITEM:
                return BackblazeConstants.DISCOVERY_ITEMS;
        }

        return Collections.emptySet();
    }

    @Override
    public String resolveSubType(final Class clazz, final Object item) {

        // No Backblaze type is split into subtypes here, so every class and item yields null.
        return null;
    }

    @Override
    public Object resolveHumanDisplayName(Class clazz, String subType) {

        // The subType argument is not used. For a class that is not in the list, resolve returns
        // null and this call throws NullPointerException.
        return resolve(clazz, null).getDisplayName();
    }
}
