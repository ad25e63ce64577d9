/*
 * Tells the shared InventoryTypeService about the Azure discovery-item and blob-container types,
 * and looks up their TypeInfo by entity class, type name or type UUID. The info list and the three
 * lookup maps are static and are filled once when the class is initialised. At that point a
 * separate new instance, not the Spring bean, is registered with InventoryTypeService. Unknown
 * keys resolve to null, and only discovery items are reported for a type class.
 */
package com.company.product.hypervisors.azure.inventory.facade.type;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.azure.constants.AzureConstants;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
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
/**
 * <p>
 * Provider of inventory type information for Azure.
 * </p>
 */
public class AzureInventoryTypeProvider implements InventoryTypeProvider {

    /**
     * Two entries, each with its type constant, entity class, a name string and the Azure
     * hypervisor type. The maps below are built from this list.
     */
    private final static List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
            TypeInfo.construct(AzureConstants.TYPE.AZURE_DISCOVERY_ITEM, AzureDiscoveryItem.class, "name.azure.di",
                    CommonConstants.HvType.AZURE),
            TypeInfo.construct(AzureConstants.TYPE.AZURE_BLOB_CONTAINER, AzureBlobContainer.class, "name.azure.blob.container",
                    CommonConstants.HvType.AZURE));
    /**
     * Each map is sized to the list. If two entries shared a key, the later put would overwrite
     * the earlier one.
     */
    private final static Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private final static Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private final static Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    static {
        for (TypeInfo typeInfo : TYPE_INFO_LIST) {
            CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }

        // Add the instance for use of the InventoryTypeService.
        InventoryTypeService.addProvider(new AzureInventoryTypeProvider());
    }

    /**
     * The item is ignored and the class must match exactly, so a subclass or any other class gives
     * null.
     */
    @Override
    public TypeInfo resolve(final Class clazz, final @N Identifiable item) {

        return CLASS_TO_INFO.get(clazz);
    }

    /**
     * Returns null for a type name that is not one of the two entries.
     */
    @Override
    public TypeInfo resolve(final String typeName) {

        return TYPE_NAME_TO_INFO.get(typeName);
    }

    /**
     * Returns null for a UUID that is not one of the two entries.
     */
    @Override
    public TypeInfo resolve(final Long typeUuid) {

        return TYPE_UUID_TO_INFO.get(typeUuid);
    }

    /**
     * Only DISCOVERY_ITEM maps to the Azure discovery-item types. Every other type class gets an
     * empty immutable set.
     */
    @Override
    public Set<String> getTypesFor(TYPE_CLASS typeClass) {
        switch (typeClass) {
            case DISCOVERY_ITEM:
                return AzureConstants.DISCOVERY_ITEMS;
            default:
                return Collections.emptySet();
        }
    }

    /**
     * Azure types have no subtypes here, so null is returned for any class or item.
     */
    @Override
    public String resolveSubType(Class clazz, Object item) {
        return null;
    }

    /**
     * The subtype is ignored. The display name comes from the exact-class lookup.
     */
    @Override
    public Object resolveHumanDisplayName(Class clazz, String subType) {
        return this.resolve(clazz, null).getDisplayName();
    }

}
