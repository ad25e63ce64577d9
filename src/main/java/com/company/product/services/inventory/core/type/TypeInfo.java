/*
 * Describes one inventory type: its uuid, name and value, the Java class it is loaded as, its
 * hypervisor type and its display-name keys. Instances come from one of three paths. direct sets
 * every field, including a short name given by the caller. construct copies identity from a
 * HasTypeId and derives the short key. The public constructor leaves typeValue null.
 */
package com.company.product.services.inventory.core.type;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.i18n.Lang;

public class TypeInfo implements HasTypeId {
	/**
	 * Sentinel with uuid -1 and no class; isValid is true for it because only a null uuid is
	 * invalid, while isHvSpecific is false because its hvType is NONE.
	 */
	public static final TypeInfo EMPTY = new TypeInfo(Long.valueOf(-1L), null, null, "common.na", CommonConstants.HvType.NONE, null);
	private Class clazz;
	private Long typeUuid;
	private String typeName;
	private String typeValue;
	private HasTypeId type;
	private String displayName;
	private String displayNameShort;
	private CommonConstants.HvType hvType;

	private TypeInfo() {
	}

	public static TypeInfo direct(Long id, Class clazz, String name, String displayName, String displayNameShort, String typeValue, CommonConstants.HvType hvType,
			HasTypeId type) {
		TypeInfo ti = new TypeInfo();
		ti.clazz = clazz;
		ti.typeUuid = id;
		ti.typeName = name;
		ti.displayName = displayName;
		ti.displayNameShort = displayNameShort;
		ti.hvType = hvType;
		ti.type = type;
		ti.typeValue = typeValue;
		return ti;
	}

	public static TypeInfo construct(HasTypeId type, Class clazz, String displayName, CommonConstants.HvType hvType) {
		TypeInfo ti = new TypeInfo();
		ti.clazz = clazz;
		ti.typeUuid = type.getTypeUuid();
		ti.typeName = type.getTypeName();
		ti.typeValue = type.getValue();
		ti.displayName = displayName;
		// The short key is derived by suffix, for example "a.b" becomes "a.b.short".
		ti.displayNameShort = displayName + ".short";
		ti.hvType = hvType;
		ti.type = type;
		return ti;
	}

	public TypeInfo(Long typeUuid, Class clazz, String name, String displayName, CommonConstants.HvType hvType, HasTypeId type) {
		this.typeUuid = typeUuid;
		this.clazz = clazz;
		this.typeName = name;
		this.displayName = displayName;
		this.displayNameShort = displayName + ".short";
		this.hvType = hvType;
		this.type = type;
	}

	public boolean isValid() {
		return this.typeUuid != null;
	}

	public boolean isHvSpecific() {
		// True only for a valid type whose hvType is non-null and not NONE.
		return this.isValid() && this.hvType != null && !(CommonConstants.HvType.NONE.equals(this.hvType));
	}

	public HasTypeId getType() {
		return this.type;
	}

	public Class getClazz() {
		return clazz;
	}

	@Override
	public Long getTypeUuid() {
		return typeUuid;
	}

	@Override
	public String getTypeName() {
		return typeName;
	}

	@Override
	public String getValue() {
		return typeValue;
	}

	public Object getDisplayName() {
		// The UNKNOWN type name returns the stored text as-is; any other type wraps displayName as
		// a localization key via Lang.toKey, hence the Object return.
		return ResourceConstants.TYPE.UNKNOWN.name().equals(typeName) ? this.displayName : Lang.toKey(this.displayName);
	}

	public String getDisplayNameShort() {
		// Follows the same UNKNOWN rule, but other types resolve the short text immediately
		// through Lang.get.
		return ResourceConstants.TYPE.UNKNOWN.name().equals(typeName) ? this.displayNameShort : Lang.get(this.displayNameShort);
	}

	public CommonConstants.HvType getHvType() {
		return this.hvType;
	}
}
