package com.company.product.services.inventory.core.type;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;

import java.util.Set;

/*
 * A type provider can resolve a type instance of an object that is represented by a JPA entity or other complex class
 */

public interface InventoryTypeProvider {

	TypeInfo resolve(Class clazz, @N Identifiable type);

	TypeInfo resolve(String typeName);

	TypeInfo resolve(Long typeUuid);

	/**
	 * Takes one of the TYPE_CLASS categories below.
	 */
	Set<String> getTypesFor(InventoryTypeProvider.TYPE_CLASS typeClazz);

	String resolveSubType(Class clazz, Object value);

	Object resolveHumanDisplayName(Class clazz, String type);

	/**
	 * Category constants accepted by getTypesFor.
	 */
	enum TYPE_CLASS {
		VIRTUAL_DISK, VIRTUAL_NIC, STORAGE, BACKUP, VM, DISCOVERY_ITEM, NETWORK, VOLUME, MAILBOX, DRIVE, SITE, DATABASE, TEAM, FILE_SHARE;

	}
}
