package com.company.product.hypervisors.proxmox.constants;

import com.company.product.services.core.model.HasTypeId;

/**
 * Types and identification weights of Proxmox VE inventory objects.
 */
public class ProxmoxConstants {

	/**
	 * Inventory and volatile object types of Proxmox; the value string is what is stored.
	 */
	public enum TYPE implements HasTypeId {
		PROXMOX_DISCOVERY_ITEM("PROXMOX_DISCOVERY_ITEM"),
		PROXMOX_CLUSTER("PROXMOX_CLUSTER"),
		PROXMOX_HOST("PROXMOX_HOST"),
		PROXMOX_VM("PROXMOX_VM"),
		PROXMOX_DISK("PROXMOX_DISK"),
		PROXMOX_NIC("PROXMOX_NIC"),
		PROXMOX_NETWORK("PROXMOX_NETWORK"),
		PROXMOX_STORAGE("PROXMOX_STORAGE"),
		PROXMOX_POOL("PROXMOX_POOL"),
		PROXMOX_SNAPSHOT("PROXMOX_SNAPSHOT"),
		PROXMOX_VM_STATE_LOCKED("PROXMOX_VM_STATE_LOCKED"),
		PROXMOX_VM_STATE_POWERED_ON("PROXMOX_VM_STATE_POWERED_ON"),
		PROXMOX_VM_STATE_FROZEN("PROXMOX_VM_STATE_FROZEN"),
		PROXMOX_DIRTY_BITMAP("PROXMOX_DIRTY_BITMAP"),
		PROXMOX_OVERLAY_FILE("PROXMOX_OVERLAY_FILE");

		private final String value;

		TYPE(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}

		public String getValue() {
			return value;
		}

		/** Matches on the value string; null when nothing matches. */
		public static TYPE getByValue(String t) {
			for (TYPE val : TYPE.values()) {
				if (val.getValue().equals(t)) {
					return val;
				}
			}
			return null;
		}

		/** The String.hashCode of the value, widened to long: the same on every run. */
		@Override
		public Long getTypeUuid() {
			return (long) value.hashCode();
		}

		@Override
		public String getTypeName() {
			return name();
		}
	}

	/**
	 * Attributes that identify a Proxmox host across discoveries, with the points a match scores.
	 * Without a hardware UUID the other attributes weigh more.
	 */
	public enum PROXMOX_HOST_ATTR {
		HW_UUID(100, 100),
		HOSTNAME(50, 70),
		VERSION(10, 20);

		private final int weight;
		private final int weightIfHwUuidIsNotAvailable;

		PROXMOX_HOST_ATTR(int weight, int weightIfHwUuidIsNotAvailable) {
			this.weight = weight;
			this.weightIfHwUuidIsNotAvailable = weightIfHwUuidIsNotAvailable;
		}

		public int getWeight() {
			return weight;
		}

		public int getWeightIfHwUuidIsNotAvailable() {
			return weightIfHwUuidIsNotAvailable;
		}
	}

	/** Points a candidate host must reach to be taken for the discovered one. */
	public static final int HOST_IDENTITY_MIN_POINTS = PROXMOX_HOST_ATTR.HOSTNAME.getWeight();

	/**
	 * Kind of a Proxmox VM as shown in the inventory.
	 */
	public enum VM_TYPE {
		VM("VM"),
		TEMPLATE("Template");

		private final String value;

		VM_TYPE(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}
}
