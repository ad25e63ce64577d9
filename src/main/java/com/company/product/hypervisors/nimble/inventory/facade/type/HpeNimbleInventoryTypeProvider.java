/*
 * Provides inventory type metadata for the discovery item and volume classes to
 * InventoryTypeService. A static initializer builds three lookup maps from one TypeInfo list,
 * keyed by class, by type name and by numeric type id. It then adds a fresh provider instance to
 * InventoryTypeService when the class is loaded. Each resolve method is a plain map lookup and
 * returns null for anything not in the list.
 */
package com.company.product.hypervisors.nimble.inventory.facade.type;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolume;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

import org.springframework.stereotype.Component;

@Component
public class HpeNimbleInventoryTypeProvider implements InventoryTypeProvider {

    /**
     * Type identifiers; each constant's value equals its enum name, and getTypeUuid derives a
     * numeric id from that string.
     */
    public static enum TYPE implements HasTypeId {
        HPE_NIMBLE_DISCOVERY_ITEM("HPE_NIMBLE_DISCOVERY_ITEM"),
        HPE_NIMBLE_VOLUME("HPE_NIMBLE_VOLUME"),
        HPE_NIMBLE_SNAPSHOT("HPE_NIMBLE_SNAPSHOT");

        private final @Getter String value;

        private TYPE(final String value) {
            this.value = value;
        }

        @Override
        public Long getTypeUuid() {
            // String.hashCode is fixed by the Java specification, so the id is the same across
            // runs; it is widened from int, so it can be negative.
            return Long.valueOf(value.hashCode());
        }

        @Override
        public String getTypeName() {
            return name();
        }
    }

    /**
     * Only two of the three TYPE constants appear here, so HPE_NIMBLE_SNAPSHOT has no TypeInfo and
     * every lookup for it returns null.
     */
    private static final List<TypeInfo> HPE_NIMBLE_TYPE_INFO = Arrays.asList(
            TypeInfo.construct(TYPE.HPE_NIMBLE_DISCOVERY_ITEM, HpeNimbleDiscoveryItem.class, "name.hpe_nimble.di", CommonConstants.HvType.HPE_NIMBLE),
            TypeInfo.construct(TYPE.HPE_NIMBLE_VOLUME, HpeNimbleVolume.class, "name.hpe_nimble.volume", CommonConstants.HvType.HPE_NIMBLE)
    );

    /**
     * Holds the literal type name, which matches the value of TYPE.HPE_NIMBLE_DISCOVERY_ITEM.
     */
    private static final Set<String> NIMBLE_DISCOVERY_ITEM_TYPES = new HashSet<>(Collections.singletonList("HPE_NIMBLE_DISCOVERY_ITEM"));
    /**
     * Sized to the list, then filled once in the static block; after that, lookups only read it.
     */
    private static final Map<Class, TypeInfo> CLASS_TO_TYPE_INFO = new HashMap<>(HPE_NIMBLE_TYPE_INFO.size());
    private static final Map<String, TypeInfo> TYPE_NAME_TO_TYPE_INFO = new HashMap<>(HPE_NIMBLE_TYPE_INFO.size());
    private static final Map<Long, TypeInfo> TYPE_UUID_TO_TYPE_INFO = new HashMap<>(HPE_NIMBLE_TYPE_INFO.size());

    static {
        for (TypeInfo typeInfo : HPE_NIMBLE_TYPE_INFO) {
            CLASS_TO_TYPE_INFO.put(typeInfo.getClazz(), typeInfo);
            TYPE_NAME_TO_TYPE_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_TYPE_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }
        // Runs during class initialization after the maps are filled, so the registered instance
        // can resolve at once; it is separate from the Spring bean but reads the same static maps.
        InventoryTypeService.addProvider(new HpeNimbleInventoryTypeProvider());
    }

    @Override
    public TypeInfo resolve(final Class clazz, final Identifiable item) {
        // The item argument is ignored and only the exact class is matched, so a subclass of a
        // listed class gets null.
        return CLASS_TO_TYPE_INFO.get(clazz);
    }

    @Override
    public TypeInfo resolve(final String typeName) {
        return TYPE_NAME_TO_TYPE_INFO.get(typeName);
    }

    @Override
    public TypeInfo resolve(final Long typeUuid) {
        return TYPE_UUID_TO_TYPE_INFO.get(typeUuid);
    }

    @Override
    public String resolveHumanDisplayName(final Class clazz, final String subType) {
        return null;
    }

    @Override
    public String resolveSubType(final Class clazz, final Object item) {
        return null;
    }

    @Override
    public Set<String> getTypesFor(final InventoryTypeProvider.TYPE_CLASS typeClass) {
        // Only the discovery item type class has types listed; any other value, including null,
        // gets an empty set.
        if (typeClass == InventoryTypeProvider.TYPE_CLASS.DISCOVERY_ITEM) {
            return NIMBLE_DISCOVERY_ITEM_TYPES;
        }
        return Collections.emptySet();
    }
}
