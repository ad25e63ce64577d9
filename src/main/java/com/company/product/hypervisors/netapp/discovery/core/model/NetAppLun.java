/*
 * Maps a LUN discovered on a NetApp system and presents it as a StorageSnapshotVolume whose
 * hierarchy parent is its discovery item; accessibility and condition come from that parent. With
 * no @Table, the table name defaults to the entity name netapp_Luns.
 */
package com.company.product.hypervisors.netapp.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.StorageSnapshotVolume;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Data model object to represent storage LUN entity from NetApp.
 */
@Entity(
	name = "netapp_Luns"
)
@Cache(
	usage = CacheConcurrencyStrategy.READ_WRITE
)
@ToString
@Getter
@Setter
@Accessors(chain = true)
public class NetAppLun implements StorageSnapshotVolume {

	/**
	 * Holds the Java field name discoveryItem for property-based queries, not the column name
	 * DiscoveryItemId.
	 */
	public static final String DISCOVERY_ITEM_COLUMN = "discoveryItem";

	@Id
	@GeneratedValue(
		strategy = GenerationType.IDENTITY
	)
	@Column(
		name = "Id"
	)
	private Long id;
	@Column(
		name = "ApiLunId",
		nullable = false
	)
	private String apiLunId;
	@Column(
		name = "Name",
		nullable = false
	)
	private String name;
	@Column(
		name = "SvmId",
		nullable = false
	)
	private String svmId;
	@Column(
		name = "SerialNumber",
		nullable = false
	)
	private String serialNumber;
	/**
	 * Loaded eagerly and without cascade, so the discovery item must already be persisted; the
	 * join column allows null, but isAccessible and getCondition then throw NullPointerException.
	 */
	@OneToOne(
		fetch = FetchType.EAGER
	)
	@JoinColumn(
		name = "DiscoveryItemId"
	)
	private NetAppDiscoveryItem discoveryItem;

	/**
	 * @see Hierarchical
	 */
	@Override
	public Hierarchical getParent() {
		return discoveryItem;
	}

	/**
	 * @see Hierarchical
	 */
	@Override
	public boolean isAccessible() {
		return discoveryItem.isAccessible();
	}

	/**
	 * @see Hierarchical
	 */
	@Override
	public Hierarchical.CONDITION getCondition() {
		return getParent().getCondition();
	}

	/**
	 * @see Hierarchical
	 */
	@Override
	public void setCondition(Hierarchical.CONDITION condition) {
		// Do nothing
	}

	@Override
	public String getVolumeName() {
		return name;
	}

	@Override
	public CommonConstants.StorageSnapshotDeviceType getDeviceType() {
		// Fixed for every LUN, marking it as a NetApp snapshot device.
		return CommonConstants.StorageSnapshotDeviceType.NETAPP;
	}
}
