/*
 * Resolves inventory items from VIDs (strings that InventoryTypeService parses into a type name
 * and a numeric id). It does this by mapping the type name to a Java class and asking the
 * GenericResolver for that class and id. Single-item lookups funnel into get(gr, vid) or get(gr,
 * Pair). Batch lookups group ids by type so the resolver is called once per type. The getExisting
 * variants turn a null result into ItemNoLongerExistsException, and the remaining helpers test
 * VIDs and type identities without loading any item.
 */
package com.company.product.services.inventory.core;

import com.company.product.dto.Pair;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InventoryUtils {

	/**
	 * A null from get(gr, vid), whether from an unparsable VID or a missing item, becomes
	 * ItemNoLongerExistsException with the VID in its localized message.
	 */
	public static <T> T getExisting(GenericResolver gr, String vid) {
		T ret = get(gr, vid);
		if (ret == null) {
			throw new ItemNoLongerExistsException(Lang.get("services.inventory.cannot.find", vid));
		}
		return ret;
	}

	/**
	 * Same contract for an already split type name and id; the VID for the message is rebuilt from
	 * the pair only when the lookup fails.
	 */
	public static <T> T getExisting(GenericResolver gr, Pair<String, Long> itemInfo) {
		T ret = get(gr, itemInfo);
		if (ret == null) {
			throw new ItemNoLongerExistsException(Lang.get("services.inventory.cannot.find", InventoryTypeService.toVid(
					itemInfo.getOne(), itemInfo.getTwo())));
		}
		return ret;
	}

	/**
	 * The uuid becomes a HasTypeId, then a VID, which get(gr, vid) parses back into type name and
	 * id, so this path ends in the string-based lookup.
	 */
	public static <T> T get(GenericResolver gr, Long typeUuid, Long id) {
		HasTypeId type = InventoryTypeService.getTypeInfo(typeUuid);
		return get(gr, type, id);
	}

	/**
	 * One resolver call loads the whole id list for the single given type.
	 */
	public static <T> List<T> get(GenericResolver gr, HasTypeId type, Collection<Long> idList) {
		TypeInfo typeInfo = InventoryTypeService.getTypeInfo(type);
		return gr.get(typeInfo.getClazz(), idList);
	}

	public static <T> T get(GenericResolver gr, HasTypeId type, Long id) {
		String vid = InventoryTypeService.toVid(type, id);
		return get(gr, vid);
	}

	/**
	 * A null parse result yields null instead of a lookup; the cast to T is unchecked, so asking
	 * for the wrong type only fails where the value is used.
	 */
	public static <T> T get(GenericResolver gr, String vid) {
		Pair<String, Long> typeInfo = InventoryTypeService.fromVid(vid);
		return typeInfo == null ? null : (T) gr.get(InventoryTypeService.getTypeInfoFromTypeName(typeInfo.getOne())
				.getClazz(), typeInfo.getTwo());
	}

	/**
	 * Ids are grouped by type name and each type gets one resolver call, with results appended
	 * type by type in HashMap order, not input order; for three VIDs of types A, B, A with ids 1,
	 * 2, 3 the resolver is called for A with [1, 3] and for B with [2].
	 */
	public static <T> Collection<T> getCollection(GenericResolver gr, Collection<String> vidList) {
		if (vidList == null || vidList.isEmpty()) {
			return Collections.emptyList();
		}
		Map<String, List<Long>> typeIdListMap = new HashMap<>();
		List<T> results = new ArrayList<>();
		for (String vid : vidList) {
			Pair<String, Long> typeInfo = InventoryTypeService.fromVid(vid);
			typeIdListMap.computeIfAbsent(typeInfo.getOne(), s -> new ArrayList<>()).add(typeInfo.getTwo());
		}
		typeIdListMap.forEach((type, idList) -> {
			TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(type);
			results.addAll(gr.get(typeInfo.getClazz(), idList));
		});
		return results;
	}

	/**
	 * Gracefully validate VIDs and return the subset list of existing item
	 */
	public static Set<String> getExistingVids(GenericResolver gr, Collection<String> vidList) {
		Set<String> existing = new HashSet<>();
		if (vidList == null || vidList.isEmpty()) {
			return existing;
		}
		// Type name maps to id, which maps to every input VID string that named that id, so all of
		// them are reported once the item is found.
		Map<String, Map<Long, List<String>>> byType = new HashMap<>();
		for (String vid : vidList) {
			// invalid VIDs are skipped
			Pair<String, Long> typeInfo;
			// Parse failures and pairs missing a part are dropped, so one bad VID does not fail
			// the whole batch.
			try {
				typeInfo = InventoryTypeService.fromVid(vid);
			} catch (RuntimeException parseError) {
				continue;
			}
			if (typeInfo == null || typeInfo.getOne() == null || typeInfo.getTwo() == null) {
				continue;
			}
			byType
					.computeIfAbsent(typeInfo.getOne(), key -> new HashMap<>())
					.computeIfAbsent(typeInfo.getTwo(), key -> new ArrayList<>())
					.add(vid);
		}
		byType.forEach((typeName, idToVids) -> {
			TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(typeName);
			// A type name with no known class drops its whole group.
			if (typeInfo == null || typeInfo.getClazz() == null) {
				return;
			}
			// Returned items are matched back by getId, so each must be Identifiable with an id
			// equal to the Long key; null entries are skipped.
			for (Object item : gr.get(typeInfo.getClazz(), idToVids.keySet())) {
				if (item == null) {
					continue;
				}
				List<String> originals = idToVids.get(((Identifiable)item).getId());
				if (originals != null) {
					existing.addAll(originals);
				}
			}
		});
		return existing;
	}

	/**
	 * Get list of items, requires all VIDs to be of the same type
	 */
	public static <T> List<T> get(GenericResolver gr, List<String> vidList) {
		if (vidList == null || vidList.isEmpty()) {
			return Collections.emptyList();
		}
		List<Long> idList = new ArrayList<>(vidList.size());
		// The first VID's type is the reference; the loop parses every VID, the first included,
		// and the first mismatch throws before any lookup.
		Pair<String, Long> initialTypeInfo = InventoryTypeService.fromVid(vidList.getFirst());
		for (String vid : vidList) {
			Pair<String, Long> typeInfo = InventoryTypeService.fromVid(vid);
			if (!initialTypeInfo.getOne().equals(typeInfo.getOne())) {
				throw new FeatureNotSupportedException("Mixed VID types are not supported: " + vid);
			}
			idList.add(typeInfo.getTwo());
		}
		TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(initialTypeInfo.getOne());
		return gr.get(typeInfo.getClazz(), idList);
	}

	/**
	 * Returns null for an unknown type name rather than throwing; the cast to T is unchecked.
	 */
	public static <T> T get(GenericResolver gr, Pair<String, Long> itemInfo) {
		TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromTypeName(itemInfo.getOne());
		return typeInfo == null ? null : (T) gr.get(typeInfo.getClazz(), itemInfo.getTwo());
	}

	/**
	 * Checks existence without loading the item; an unparsable VID gives false.
	 */
	public static boolean exists(GenericResolver gr, String vid) {
		Pair<String, Long> typeInfo = InventoryTypeService.fromVid(vid);
		return typeInfo != null && gr.exists(InventoryTypeService.getTypeInfoFromTypeName(typeInfo.getOne()).getClazz(),
				typeInfo.getTwo());
	}

	public static boolean isTypeOfTypeClass(Class<? extends Enum> typeClass, String typeName) {
		try {
			// Exact, case-sensitive constant-name match; a null typeName is not caught, since
			// Enum.valueOf throws NullPointerException for it.
			Enum.valueOf(typeClass, typeName);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public static boolean isVidOfTypeClass(Class<? extends Enum> typeClass, String vid) {
		Pair<String, Long> sourceInfo = InventoryTypeService.fromVid(vid);
		return sourceInfo != null && isTypeOfTypeClass(typeClass, sourceInfo.getOne());
	}

	/**
	 * Matches the type name by equals; typeName must be non-null.
	 */
	public static boolean is(String typeName, String vidToCheck) {
		Pair<String, Long> itemInfo = InventoryTypeService.fromVid(vidToCheck);
		return itemInfo != null && typeName.equals(itemInfo.getOne());
	}

	public static boolean is(HasTypeId typeInfo, String vidToCheck) {
		Pair<String, Long> itemInfo = InventoryTypeService.fromVid(vidToCheck);
		return itemInfo != null && typeInfo.getTypeName().equals(itemInfo.getOne());
	}

	public static boolean is(TypeInfo typeInfo, HasTypeId typeId) {
		// Types are compared by uuid only, and typeId must have a non-null uuid.
		return typeId.getTypeUuid().equals(typeInfo.getTypeUuid());
	}

	public static boolean isSame(Identifiable instance1, Identifiable instance2) {
		// The same reference, both null included, is true and exactly one null is false; otherwise
		// distinct objects with equal ids count as the same.
		return (instance1 == instance2)
				|| ((instance1 != null && instance2 != null) && (instance1.getId().equals(instance2.getId())));
	}

	/**
	 * Deep-copy the map of HasTypeId -> Set<Object ID>
	 *
	 */
	public static Map<HasTypeId, Set<Long>> deepCopy(Map<HasTypeId, Set<Long>> original) {
		// Keys are shared but each set is copied into a new HashSet, so editing a copied set
		// leaves the original alone; a null map or null set stays null.
		if (original == null) {
			return null;
		}
		Map<HasTypeId, Set<Long>> copy = new HashMap<>(original.size());
		for (Map.Entry<HasTypeId, Set<Long>> entry : original.entrySet()) {
			copy.put(entry.getKey(), entry.getValue() == null ? null : new HashSet<>(entry.getValue()));
		}
		return copy;
	}

	public static String getName(Identifiable item) {
		// A null item gets the localized not-available text.
		return item == null ? Lang.get("common.na") : item.getName();
	}

}
