/*
 * Every lookup asks the registered InventoryTypeProvider instances first, in the order they
 * registered, and the first valid answer wins. Only when none answers does it fall back to the
 * table of built-in server resource types. That table is filled once, lazily, by loadResources,
 * which each path reading RESOURCE_INFOS calls beforehand. A class lookup with no match moves up
 * the superclass chain and tries again. Vids are built with toVid and split with fromVid. The
 * category checks (isVm, isBackup...) split the vid and look for its type name in each provider's
 * type sets.
 */
package com.company.product.services.inventory.core.type;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;

/**
 * The inventory's types: which class, type name and type uuid an item has, and its vid (the
 * type name and the id joined by "-", like "JOB-12"). The server's own resources (jobs,
 * repositories, tapes, tenants...) are built in; each hypervisor registers an
 * InventoryTypeProvider for its items. An unknown item or name resolves to TypeInfo.EMPTY (or a
 * null vid).
 */
public final class InventoryTypeService {

	/**
	 * fromVid splits at the last separator, so a type name that itself contains "-" still parses:
	 * "A-B-12" gives type "A-B" and id 12.
	 */
	public static final String VID_SEPARATOR = "-";

	/**
	 * A CopyOnWriteArrayList lets lookups iterate while providers register from other threads.
	 * Registration order decides which provider answers when two would resolve the same input.
	 */
	private static final List<InventoryTypeProvider> PROVIDERS = new CopyOnWriteArrayList<>();

	/**
	 * The classes of the built-in resource types, loaded on first use.
	 */
	private static final Map<ResourceConstants.TYPE, String> RESOURCE_CLASSES = new HashMap<>();
	/**
	 * Holds one entry for each ResourceConstants.TYPE value, including types with no class name
	 * above; those entries have a null class. HashMap order decides which entry a class lookup
	 * meets first when several would match.
	 */
	private static final Map<ResourceConstants.TYPE, TypeInfo> RESOURCE_INFOS = new HashMap<>();
	/**
	 * Volatile so the unlocked first check in loadResources only sees true after the map has been
	 * fully filled by the thread that wrote it.
	 */
	private static volatile boolean resourcesLoaded;

	static {
		// These names are loaded reflectively in loadResources. A name that fails to load leaves
		// its type with a null class instead of failing the whole table.
		String base = "com.company.product.services.";
		RESOURCE_CLASSES.put(ResourceConstants.TYPE.BACKUP_REPOSITORY, base + "backup.repository.model.BackupRepository");
		RESOURCE_CLASSES.put(ResourceConstants.TYPE.BACKUP_OBJECT, base + "backup.object.model.BackupObject");
		RESOURCE_CLASSES.put(ResourceConstants.TYPE.SAVEPOINT, base + "savepoint.core.model.Savepoint");
		RESOURCE_CLASSES.put(ResourceConstants.TYPE.JOB, base + "job.management.core.model.Job");
		RESOURCE_CLASSES.put(ResourceConstants.TYPE.JOB_OBJECT, base + "job.management.core.model.JobObject");
		RESOURCE_CLASSES.put(ResourceConstants.TYPE.CHILD_JOB_OBJECT, base + "job.management.core.model.ChildJobObject");
		RESOURCE_CLASSES.put(ResourceConstants.TYPE.GROUP, base + "group.group.model.Group");
		RESOURCE_CLASSES.put(ResourceConstants.TYPE.TRANSPORTER, base + "transporter.transporterHost.model.TransporterHost");
		RESOURCE_CLASSES.put(ResourceConstants.TYPE.TENANT, base + "multitenancy.tenant.model.Tenant");
		RESOURCE_CLASSES.put(ResourceConstants.TYPE.USER, base + "authentication.user.model.User");
		RESOURCE_CLASSES.put(ResourceConstants.TYPE.TAPE_LIBRARY, base + "tape.device.library.core.model.TapeLibrary");
		RESOURCE_CLASSES.put(ResourceConstants.TYPE.TAPE_STANDALONE_DRIVE, base + "tape.device.drive.core.model.TapeDrive");
		RESOURCE_CLASSES.put(ResourceConstants.TYPE.TAPE_CARTRIDGE, base + "tape.cartridge.core.model.TapeCartridge");
		RESOURCE_CLASSES.put(ResourceConstants.TYPE.TAPE_MEDIA_POOL, base + "tape.pool.core.model.TapeMediaPool");
		RESOURCE_CLASSES.put(ResourceConstants.TYPE.TAPE_LIBRARY_DRIVE, base + "tape.device.library.core.model.TapeLibraryDrive");
		RESOURCE_CLASSES.put(ResourceConstants.TYPE.TAPE_LIBRARY_SLOT, base + "tape.device.library.core.model.TapeLibrarySlot");
		RESOURCE_CLASSES.put(ResourceConstants.TYPE.TAPE_LIBRARY_CHANGER, base + "tape.device.library.core.model.TapeLibraryChanger");
		RESOURCE_CLASSES.put(ResourceConstants.TYPE.VIRTUAL_CONTAINER, base + "job.management.core.model.VirtualContainer");
		RESOURCE_CLASSES.put(ResourceConstants.TYPE.SUPPORT_BUNDLE, base + "support.bundle.model.SupportBundle");
		RESOURCE_CLASSES.put(ResourceConstants.TYPE.CREDENTIAL, base + "credential.core.model.Credential");
		RESOURCE_CLASSES.put(ResourceConstants.TYPE.RE_IP_RULE, base + "job.reip.core.model.ReIpRule");
	}

	/**
	 * Only static members, so no instances.
	 */
	private InventoryTypeService() {
	}

	/**
	 * Adds a hypervisor's types (providers register themselves when their class loads).
	 */
	public static void addProvider(InventoryTypeProvider provider) {
		// Nothing checks for duplicates, so a provider added twice is consulted twice.
		PROVIDERS.add(provider);
	}

	/**
	 * Double-checked locking: the volatile flag spares the lock after the first load, and the
	 * second check inside the lock stops a concurrent caller from refilling the map.
	 */
	private static void loadResources() {
		if (resourcesLoaded) {
			return;
		}
		synchronized (RESOURCE_INFOS) {
			if (resourcesLoaded) {
				return;
			}
			// Iterates every enum value, not only the mapped ones, so each type gets a TypeInfo.
			for (ResourceConstants.TYPE type : ResourceConstants.TYPE.values()) {
				Class<?> clazz = null;
				String className = RESOURCE_CLASSES.get(type);
				if (className != null) {
					try {
						// With initialize set to false, the class is loaded without running its
						// static initializers.
						clazz = Class.forName(className, false, InventoryTypeService.class.getClassLoader());
					} catch (ClassNotFoundException | LinkageError e) {
						clazz = null;
					}
				}
				// For example, TAPE_LIBRARY_DRIVE gets the key "common.type.tapelibrarydrive".
				String key = "common.type." + type.name().toLowerCase().replace("_", "");
				RESOURCE_INFOS.put(type, TypeInfo.construct(type, clazz, key, CommonConstants.HvType.NONE));
			}
			// Set last, inside the lock, so no caller skips loading before every entry is in the
			// map.
			resourcesLoaded = true;
		}
	}

	private static boolean isValid(@N TypeInfo info) {
		// Rejects null, a TypeInfo that reports itself invalid, and the EMPTY sentinel alike.
		return info != null && info.isValid() && info != TypeInfo.EMPTY;
	}

	// ---------------------------------------------------------------- type lookups

	/**
	 * The type of a class (a Hibernate proxy class counts as its entity class).
	 */
	public static TypeInfo getTypeInfo(@N Class<?> clazz) {
		// No item is passed, so a provider that tells kinds apart by instance gets null.
		return getTypeInfo(clazz, null);
	}

	/**
	 * The type of an item (some providers tell item kinds of one class apart).
	 */
	public static TypeInfo getTypeInfo(@N Identifiable item) {
		// Goes through the instance path so a Hibernate proxy is resolved to its entity class.
		return getTypeInfoFromInstance(item);
	}

	/**
	 * The type with this type uuid.
	 */
	public static TypeInfo getTypeInfo(@N Long typeUuid) {
		if (typeUuid == null) {
			return TypeInfo.EMPTY;
		}
		for (InventoryTypeProvider provider : PROVIDERS) {
			TypeInfo info = provider.resolve(typeUuid);
			if (isValid(info)) {
				return info;
			}
		}
		loadResources();
		for (TypeInfo info : RESOURCE_INFOS.values()) {
			// Compared with equals, since the Long uuids are boxed.
			if (typeUuid.equals(info.getTypeUuid())) {
				return info;
			}
		}
		return TypeInfo.EMPTY;
	}

	/**
	 * The full type information of a type.
	 */
	public static TypeInfo getTypeInfo(@N HasTypeId type) {
		// A TypeInfo already carries everything, so it is returned without a lookup.
		if (type instanceof TypeInfo info) {
			return info;
		}
		return type == null ? TypeInfo.EMPTY : getTypeInfo(type.getTypeUuid());
	}

	private static TypeInfo getTypeInfo(@N Class<?> clazz, @N Identifiable item) {
		if (clazz == null) {
			return TypeInfo.EMPTY;
		}
		for (InventoryTypeProvider provider : PROVIDERS) {
			TypeInfo info = provider.resolve(clazz, item);
			if (isValid(info)) {
				return info;
			}
		}
		loadResources();
		for (TypeInfo info : RESOURCE_INFOS.values()) {
			// isAssignableFrom lets a subclass of a built-in resource class resolve to that
			// resource's type.
			if (info.getClazz() != null && info.getClazz().isAssignableFrom(clazz)) {
				return info;
			}
		}
		Class<?> superclass = clazz.getSuperclass();
		// Retries with the superclass, keeping the same item. The walk ends at Object, or at null
		// for interfaces and primitives, with EMPTY.
		return superclass != null && superclass != Object.class ? getTypeInfo(superclass, item) : TypeInfo.EMPTY;
	}

	public static TypeInfo getTypeInfoFromInstance(@N Object item) {
		if (item == null) {
			return TypeInfo.EMPTY;
		}
		// a proxy names its class without being loaded, so this works outside a session too
		Class<?> clazz = item instanceof HibernateProxy proxy ? proxy.getHibernateLazyInitializer().getPersistentClass()
				: Hibernate.getClass(item);
		// The item goes to providers only when it is Identifiable; otherwise they get null.
		return getTypeInfo(clazz, item instanceof Identifiable identifiable ? identifiable : null);
	}

	public static TypeInfo getTypeInfoFromTypeName(@N String typeName) {
		if (typeName == null) {
			return TypeInfo.EMPTY;
		}
		for (InventoryTypeProvider provider : PROVIDERS) {
			TypeInfo info = provider.resolve(typeName);
			if (isValid(info)) {
				return info;
			}
		}
		loadResources();
		for (Map.Entry<ResourceConstants.TYPE, TypeInfo> entry : RESOURCE_INFOS.entrySet()) {
			// A type name matches either the enum constant's name or its getValue text.
			if (entry.getKey().name().equals(typeName) || entry.getKey().getValue().equals(typeName)) {
				return entry.getValue();
			}
		}
		return TypeInfo.EMPTY;
	}

	// ---------------------------------------------------------------- vids

	@N
	public static String toVid(@N Object item) {
		// An item without an id, or one that is not Identifiable, has no vid.
		if (!(item instanceof Identifiable identifiable) || identifiable.getId() == null) {
			return null;
		}
		TypeInfo info = getTypeInfoFromInstance(item);
		if (!isValid(info)) {
			return null;
		}
		// For example, type name JOB and id 12 give "JOB-12".
		return info.getTypeName() + VID_SEPARATOR + identifiable.getId();
	}

	/**
	 * The vid of the item of this type with this id.
	 */
	@N
	public static String toVid(@N HasTypeId type, @N Long id) {
		return type == null || id == null ? null : type.getTypeName() + VID_SEPARATOR + id;
	}

	@N
	public static String toVid(@N String typeName, @N Long id) {
		return typeName == null || id == null ? null : typeName + VID_SEPARATOR + id;
	}

	@N
	public static String[] toVidArray(@N Collection<?> items) {
		if (items == null) {
			return null;
		}
		// Items without a vid become null elements, so the array always has the collection's size.
		return items.stream().map(InventoryTypeService::toVid).toArray(String[]::new);
	}

	/**
	 * The type name and id of a vid, or null when it is not one.
	 */
	@N
	public static Pair<String, Long> fromVid(@N String vid) {
		if (vid == null) {
			return null;
		}
		int separator = vid.lastIndexOf(VID_SEPARATOR);
		// "JOB-12" splits at index 3 into ("JOB", 12). "-12" (separator at 0) and "JOB-"
		// (separator last) return null. "JOB-x" fails in Long.valueOf and also returns null.
		if (separator <= 0 || separator == vid.length() - 1) {
			return null;
		}
		try {
			return new ImmutablePair<>(vid.substring(0, separator), Long.valueOf(vid.substring(separator + 1)));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@N
	public static Long getIdFromVid(@N String vid) {
		Pair<String, Long> parts = fromVid(vid);
		// getTwo is the numeric id part.
		return parts == null ? null : parts.getTwo();
	}

	/**
	 * The ids of the vids (vids that are not ones are left out).
	 */
	public static List<Long> getIdFromVid(@N Collection<String> vids) {
		List<Long> ids = new java.util.ArrayList<>();
		if (vids != null) {
			for (String vid : vids) {
				Long id = getIdFromVid(vid);
				if (id != null) {
					ids.add(id);
				}
			}
		}
		return ids;
	}

	public static TypeInfo getTypeInfoFromVid(@N String vid) {
		Pair<String, Long> parts = fromVid(vid);
		// Only the type-name part is used; the id is ignored.
		return parts == null ? TypeInfo.EMPTY : getTypeInfoFromTypeName(parts.getOne());
	}

	// ---------------------------------------------------------------- categories

	private static boolean isOf(@N String vid, InventoryTypeProvider.TYPE_CLASS typeClass) {
		Pair<String, Long> parts = fromVid(vid);
		if (parts == null) {
			return false;
		}
		// BACKUP_OBJECT belongs to no provider, so it is matched by name before the providers are
		// asked.
		if (typeClass == InventoryTypeProvider.TYPE_CLASS.BACKUP && ResourceConstants.TYPE.BACKUP_OBJECT.name().equals(parts.getOne())) {
			// the server's own backup objects are the backups of every hypervisor
			return true;
		}
		for (InventoryTypeProvider provider : PROVIDERS) {
			Set<String> types = provider.getTypesFor(typeClass);
			// A provider may return null for a category it has no types in.
			if (types != null && types.contains(parts.getOne())) {
				return true;
			}
		}
		return false;
	}

	public static boolean isVm(@N String vid) {
		return isOf(vid, InventoryTypeProvider.TYPE_CLASS.VM);
	}

	public static boolean isVirtualDisk(@N String vid) {
		return isOf(vid, InventoryTypeProvider.TYPE_CLASS.VIRTUAL_DISK);
	}

	public static boolean isVirtualNic(@N String vid) {
		return isOf(vid, InventoryTypeProvider.TYPE_CLASS.VIRTUAL_NIC);
	}

	public static boolean isBackup(@N String vid) {
		return isOf(vid, InventoryTypeProvider.TYPE_CLASS.BACKUP);
	}

	public static boolean isSite(@N String vid) {
		return isOf(vid, InventoryTypeProvider.TYPE_CLASS.SITE);
	}

	public static boolean isTeam(@N String vid) {
		return isOf(vid, InventoryTypeProvider.TYPE_CLASS.TEAM);
	}

	public static boolean isStorage(@N String vid) {
		return isOf(vid, InventoryTypeProvider.TYPE_CLASS.STORAGE);
	}

	public static boolean isMailbox(@N String vid) {
		return isOf(vid, InventoryTypeProvider.TYPE_CLASS.MAILBOX);
	}

	public static boolean isDrive(@N String vid) {
		return isOf(vid, InventoryTypeProvider.TYPE_CLASS.DRIVE);
	}

	public static boolean isDiscoveryItem(@N String vid) {
		return isOf(vid, InventoryTypeProvider.TYPE_CLASS.DISCOVERY_ITEM);
	}

	/**
	 * The classes of the registered types of a category (for instance every discovery item class).
	 */
	public static List<Class<?>> getClassesFor(InventoryTypeProvider.TYPE_CLASS typeClass) {
		List<Class<?>> classes = new java.util.ArrayList<>();
		// For the BACKUP category, the built-in BackupObject class comes first, ahead of the
		// provider classes.
		if (typeClass == InventoryTypeProvider.TYPE_CLASS.BACKUP) {
			loadResources();
			TypeInfo backupObject = RESOURCE_INFOS.get(ResourceConstants.TYPE.BACKUP_OBJECT);
			if (backupObject != null && backupObject.getClazz() != null) {
				classes.add(backupObject.getClazz());
			}
		}
		for (InventoryTypeProvider provider : PROVIDERS) {
			Set<String> types = provider.getTypesFor(typeClass);
			if (types == null) {
				continue;
			}
			for (String typeName : types) {
				TypeInfo info = provider.resolve(typeName);
				// A class already listed, for example from two type names of one class, is added
				// only once.
				if (isValid(info) && info.getClazz() != null && !classes.contains(info.getClazz())) {
					classes.add(info.getClazz());
				}
			}
		}
		return classes;
	}

	// ---------------------------------------------------------------- sub types and names

	/**
	 * The finer kind of an item (for instance the kind of a Microsoft 365 object), as its
	 * provider tells it; null when none does.
	 */
	@N
	public static String getSubType(@N Object item) {
		if (item == null) {
			return null;
		}
		Class<?> clazz = Hibernate.getClass(item);
		for (InventoryTypeProvider provider : PROVIDERS) {
			// The first provider returning a non-null sub type wins.
			String subType = provider.resolveSubType(clazz, item);
			if (subType != null) {
				return subType;
			}
		}
		return null;
	}

	/**
	 * The display name (a bundle key or text) of an item's type.
	 */
	public static Object getHumanDisplayName(@N Object item) {
		if (item == null) {
			// A null item gets EMPTY's display name rather than null.
			return TypeInfo.EMPTY.getDisplayName();
		}
		Class<?> clazz = Hibernate.getClass(item);
		String subType = getSubType(item);
		for (InventoryTypeProvider provider : PROVIDERS) {
			// A provider is asked for the name only if it resolves the item's type itself, so a
			// provider cannot name another hypervisor's items.
			if (isValid(provider.resolve(clazz, item instanceof Identifiable i ? i : null))) {
				Object name = provider.resolveHumanDisplayName(clazz, subType);
				if (name != null) {
					return name;
				}
			}
		}
		// With no provider name, falls back to the display name of the resolved TypeInfo, which is
		// EMPTY's for an unknown item.
		return getTypeInfoFromInstance(item).getDisplayName();
	}
}
