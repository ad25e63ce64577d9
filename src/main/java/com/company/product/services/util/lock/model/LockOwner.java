package com.company.product.services.util.lock.model;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.io.Serializable;
import java.util.Objects;

/**
 * Who holds a lock: a display name and, when the owner is an inventory item (a job, a recovery
 * point...), its vid, so the blocking item can be named in messages.
 */
public class LockOwner implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	@N
	private final String ownerVid;

	private LockOwner(String name, @N String ownerVid) {
		this.name = name;
		this.ownerVid = ownerVid;
	}

	public static LockOwner create(String name) {
		return new LockOwner(name, null);
	}

	public static LockOwner create(Identifiable owner) {
		String vid;
		try {
			vid = InventoryTypeService.toVid(owner);
		} catch (RuntimeException e) {
			vid = null;
		}
		return new LockOwner(owner.getName(), vid);
	}

	public String getName() {
		return name;
	}

	/**
	 * The id of the owning item (from its vid), or null when the owner is no item.
	 */
	@N
	public Long getId() {
		return ownerVid == null ? null : InventoryTypeService.getIdFromVid(ownerVid);
	}

	@N
	public String getOwnerVid() {
		return ownerVid;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LockOwner other && Objects.equals(name, other.name) && Objects.equals(ownerVid, other.ownerVid);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, ownerVid);
	}

	@Override
	public String toString() {
		return ownerVid == null ? String.valueOf(name) : name + " (" + ownerVid + ")";
	}
}
