/*
 * Registers three Wasabi type descriptors (discovery item, region and bucket) with the inventory
 * type service and answers lookups by class, type name or numeric type uuid. All lookups read maps
 * that are filled once, from the descriptor list, in the static initializer. That initializer then
 * registers a new instance with InventoryTypeService, so registration happens when the class loads
 * and does not depend on the Spring bean. Every instance reads the same static state, so any
 * instance answers identically.
 */
package com.company.product.hypervisors.wasabi.inventory.facade.type;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.wasabi.constants.WasabiConstants;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiRegion;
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
public class WasabiInventoryTypeProvider implements InventoryTypeProvider {

	private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
			TypeInfo.construct(WasabiConstants.TYPE.WASABI_DISCOVERY_ITEM, WasabiDiscoveryItem.class, "name.wasabi.di", CommonConstants.HvType.WASABI),
			TypeInfo.construct(WasabiConstants.TYPE.WASABI_REGION, WasabiRegion.class, "name.wasabi.region", CommonConstants.HvType.WASABI),
			TypeInfo.construct(WasabiConstants.TYPE.WASABI_BUCKET, WasabiBucket.class, "name.wasabi.bucket", CommonConstants.HvType.WASABI));
	/**
	 * Three indexes over the same descriptors. A later entry with the same key replaces an earlier
	 * one, so classes, names and uuids must stay distinct across the list.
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
		// Registers a separate instance rather than the Spring-managed bean; because all state is
		// static, both instances resolve the same way.
		InventoryTypeService.addProvider(new WasabiInventoryTypeProvider());//self register
	}


	@Override
	public TypeInfo resolve(final Class clazz, final @N Identifiable item) {
		// The item argument plays no part: resolution depends on the class alone, and a class
		// outside the three registered ones yields null.
		return CLASS_TO_INFO.get(clazz);
	}

	@Override
	public TypeInfo resolve(final String typeName) {
		return TYPE_NAME_TO_INFO.get(typeName);
	}

	@Override
	public TypeInfo resolve(final Long typeUuid) {
		return TYPE_UUID_TO_INFO.get(typeUuid);
	}

	@Override
	public Set<String> getTypesFor(final TYPE_CLASS typeClass) {
		// Only the discovery-item class has type names here; every other class gets an empty set.
		switch (typeClass) {
		case DISCOVERY_ITEM:
			return WasabiConstants.DISCOVERY_ITEMS;
		default:
			return Collections.emptySet();
		}
	}

	@Override
	public String resolveSubType(final Class clazz, final Object item) {
		// None of the Wasabi types has subtypes.
		return null;
	}

	@Override
	public Object resolveHumanDisplayName(final Class clazz, final String subType) {
		// Expects clazz to be one of the registered classes. The display name comes from that
		// class's TypeInfo, and subType is not used.
		return resolve(clazz, null).getDisplayName();
	}
}
