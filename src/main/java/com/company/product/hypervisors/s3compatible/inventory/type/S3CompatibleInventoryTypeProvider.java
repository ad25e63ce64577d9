/*
 * Registers the three S3-compatible inventory types (discovery item, bucket and region) and
 * answers type lookups for them by class, type name or type UUID. A static initializer indexes the
 * one TYPE_INFO_LIST into three hash maps and then hands a new instance to
 * InventoryTypeService.addProvider, so registration happens when the class loads, separately from
 * the Spring-managed bean. Each resolve method is a single map lookup, so an unknown key yields
 * null.
 */
package com.company.product.hypervisors.s3compatible.inventory.type;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.s3compatible.constants.S3CompatibleConstants;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleRegion;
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
public class S3CompatibleInventoryTypeProvider implements InventoryTypeProvider {
    /**
     * Single source of the provider's types: an entry added here lands in all three lookup maps
     * through the static block below.
     */
    private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
            TypeInfo.construct(S3CompatibleConstants.TYPE.S3_COMPATIBLE_DISCOVERY_ITEM, S3CompatibleDiscoveryItem.class, "name.s3_compatible.di", CommonConstants.HvType.S3_COMPATIBLE),
            TypeInfo.construct(S3CompatibleConstants.TYPE.S3_COMPATIBLE_BUCKET, S3CompatibleBucket.class, "name.s3_compatible.bucket", CommonConstants.HvType.S3_COMPATIBLE),
            TypeInfo.construct(S3CompatibleConstants.TYPE.S3_COMPATIBLE_REGION, S3CompatibleRegion.class, "name.s3_compatible.region", CommonConstants.HvType.S3_COMPATIBLE)
    );

    /**
     * Sized to the list length; these maps are filled only in the static block and only read
     * afterwards.
     */
    private static final Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    static {
        // If two entries shared a class, name or UUID, the later one would overwrite the earlier
        // in that map.
        for (TypeInfo ti : TYPE_INFO_LIST) {
            CLASS_TO_INFO.put(ti.getClazz(), ti);
            TYPE_NAME_TO_INFO.put(ti.getTypeName(), ti);
            TYPE_UUID_TO_INFO.put(ti.getTypeUuid(), ti);
        }

        // Runs after the maps are filled, so the registered instance can resolve as soon as it is
        // added.
        InventoryTypeService.addProvider(new S3CompatibleInventoryTypeProvider());
    }

    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
        // The item argument is ignored; only an exact class key matches, so a subclass of a
        // registered model class resolves to null.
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
        // Only DISCOVERY_ITEM has a type set; every other type class falls through to the empty
        // set.
        switch (typeClass) {
            case DISCOVERY_ITEM:
                return S3CompatibleConstants.DISCOVERY_ITEMS;
        }
        return Collections.emptySet();
    }

    @Override
    public String resolveSubType(Class clazz, Object item) {
        // These types have no subtypes.
        return null;
    }

    @Override
    public Object resolveHumanDisplayName(Class clazz, String subType) {
        // The subType argument is ignored and the display name comes from the class lookup alone.
        return resolve(clazz, null).getDisplayName();
    }
}
