/*
 * Maps the four Oracle RMAN model classes to their inventory type records and answers type lookups
 * for the inventory type service. When the class loads, the static initializer indexes the
 * TypeInfo list into three maps, keyed by class, type name and type UUID. Only after that does it
 * register a provider instance with InventoryTypeService, so lookups through that registration
 * find the maps already filled. The resolve overloads read those maps, and the display-name lookup
 * goes through the class map.
 */
package com.company.product.hypervisors.oraclerman.inventory.facade.type;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseGroup;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseSavepoint;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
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
public class OracleRmanInventoryTypeProvider implements InventoryTypeProvider {

	/**
	 * Single source for every lookup; each entry pairs a type constant, its model class, a message
	 * key for the display name and the ORACLERMAN hypervisor type. It must be declared above the
	 * maps, because their initial sizes read it during static initialization.
	 */
	private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
			// OracleRman Database
			TypeInfo.construct(OracleRmanConstants.TYPE.ORACLE_RMAN_DATABASE, OracleRmanDatabase.class,
					"name.oraclerman.database", CommonConstants.HvType.ORACLERMAN),
			// OracleRman Database Group
			TypeInfo.construct(OracleRmanConstants.TYPE.ORACLE_RMAN_DATABASE_GROUP, OracleRmanDatabaseGroup.class,
					"name.oraclerman.database.group", CommonConstants.HvType.ORACLERMAN),
			// OracleRman Discovery item
			TypeInfo.construct(OracleRmanConstants.TYPE.ORACLE_RMAN_DISCOVERY_ITEM, OracleRmanDiscoveryItem.class,
					"name.oraclerman.di", CommonConstants.HvType.ORACLERMAN),
			// OracleRman Database Savepoint
			TypeInfo.construct(OracleRmanConstants.TYPE.ORACLE_RMAN_SAVEPOINT, OracleRmanDatabaseSavepoint.class,
					"name.oraclerman.database.savepoint", CommonConstants.HvType.ORACLERMAN));

	private static final Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

	private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

	private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

	static {
		// If two entries shared a class, name or UUID, the later entry would replace the earlier
		// one in that map.
		for (final TypeInfo typeInfo : TYPE_INFO_LIST) {
			CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
			TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
			TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
		}

		InventoryTypeService.addProvider(new OracleRmanInventoryTypeProvider());
	}

	public OracleRmanInventoryTypeProvider() {
	}

	/**
	 * The item argument is not read; the result depends on the class alone and is null for any
	 * class outside the list.
	 */
	@Override
	public TypeInfo resolve(@SuppressWarnings("rawtypes") final Class clazz, @N final Identifiable item) {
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
		// Only DATABASE and DISCOVERY_ITEM have type sets; every other class gets an empty set
		// rather than null.
		switch (typeClass) {
		case DATABASE:
			return OracleRmanConstants.ORACLE_RMAN_DATABASES;
		case DISCOVERY_ITEM:
			return OracleRmanConstants.DISCOVERY_ITEMS;
		default:
			return Collections.emptySet();
		}
	}

	@Override
	public String resolveSubType(@SuppressWarnings("rawtypes") final Class clazz, final Object item) {
		return null;
	}

	/**
	 * The subtype is not read. Because resolve gives null for an unregistered class, the caller
	 * must pass one of the four listed classes here.
	 */
	@Override
	public Object resolveHumanDisplayName(@SuppressWarnings("rawtypes") final Class clazz, final String subType) {
		return resolve(clazz, null).getDisplayName();
	}
}
