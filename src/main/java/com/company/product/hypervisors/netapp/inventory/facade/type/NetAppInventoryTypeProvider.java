/*
 * Registers the single NetApp discovery item type with the inventory type service and resolves
 * that type from a class, a type name or a type uuid. A static block registers an instance when
 * the class is initialised. Each resolve method answers only for NetAppDiscoveryItem and returns
 * null for anything else.
 */
package com.company.product.hypervisors.netapp.inventory.facade.type;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.netapp.constants.NetAppConstants;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;

import java.util.Collections;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * The inventory type of the NetApp cluster account, registered when the class loads as the other hypervisors' are.
 */
@Component
public class NetAppInventoryTypeProvider implements InventoryTypeProvider {

    private static final TypeInfo DISCOVERY_ITEM = TypeInfo.construct(NetAppConstants.TYPE.NETAPP_DISCOVERY_ITEM,
            NetAppDiscoveryItem.class, "name.netapp.di", CommonConstants.HvType.NETAPP);

    static {
        // Runs on class initialisation and registers a new instance, which is a separate object
        // from the Spring bean built for @Component.
        InventoryTypeService.addProvider(new NetAppInventoryTypeProvider());
    }

    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
        // The comparison is on the exact class, so a subclass of NetAppDiscoveryItem does not
        // match; the item argument is not used.
        return clazz == NetAppDiscoveryItem.class ? DISCOVERY_ITEM : null;
    }

    @Override
    public TypeInfo resolve(String typeName) {
        return DISCOVERY_ITEM.getTypeName().equals(typeName) ? DISCOVERY_ITEM : null;
    }

    @Override
    public TypeInfo resolve(Long typeUuid) {
        return DISCOVERY_ITEM.getTypeUuid().equals(typeUuid) ? DISCOVERY_ITEM : null;
    }

    @Override
    public Set<String> getTypesFor(TYPE_CLASS typeClass) {
        // Only the discovery-item type class yields a name; any other class gets an empty set.
        return typeClass == TYPE_CLASS.DISCOVERY_ITEM ? Set.of(DISCOVERY_ITEM.getTypeName()) : Collections.emptySet();
    }

    @Override
    public String resolveSubType(Class clazz, Object item) {
        return null;
    }

    @Override
    public Object resolveHumanDisplayName(Class clazz, String subType) {
        // Returns the discovery item's display name whatever class and subtype are passed.
        return DISCOVERY_ITEM.getDisplayName();
    }
}
