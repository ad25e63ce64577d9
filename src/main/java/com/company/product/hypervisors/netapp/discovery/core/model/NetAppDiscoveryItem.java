/*
 * Persists one NetApp discovery target, with its connection settings and discovered counts, and
 * reports accessibility through DiscoveryItem. Each editable setting has a Previous twin:
 * applyEditChanges copies current values into the twins, rollbackEditChanges copies them back, and
 * areCriticalChanges compares the pairs, so an edit can be checked and then either committed or
 * undone. Condition and state are derived from the linked NetAppStateInfo rather than stored here.
 */
package com.company.product.hypervisors.netapp.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;

import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(
	name = "netapp_DiscoveryItems"
)
@Cache(
	usage = CacheConcurrencyStrategy.READ_WRITE
)
@Getter
@Setter
@Accessors(chain = true)
public class NetAppDiscoveryItem implements DiscoveryItem {

	/**
	 * Holds the Java field name host, not the column name Host, so it suits property-based
	 * queries; renaming the field means updating it.
	 */
	public static final String COLUMN_HOST = "host";

	@Id
	@Column(
		name = "Id"
	)
	@GeneratedValue(
		strategy = GenerationType.IDENTITY
	)
	private Long id;
	/**
	 * Cascade ALL saves and removes the state info together with the item, and EAGER loads it with
	 * every item, which getCondition and getState read.
	 */
	@OneToOne(
		cascade = {CascadeType.ALL},
		fetch = FetchType.EAGER
	)
	@JoinColumn(
		name = "StateInfoId",
		nullable = false
	)
	private NetAppStateInfo stateInfo;
	@Basic
	@Column(
		name = "Name",
		nullable = false
	)
	private String name;
	/**
	 * Each Previous column is not nullable, so the twins must be filled, for example by
	 * applyEditChanges, before the item is first persisted.
	 */
	@Basic
	@Column(
		name = "NamePrevious",
		nullable = false
	)
	private String namePrevious;
	@Basic
	@Column(
		name = "Host",
		nullable = false
	)
	private String host;
	@Basic
	@Column(
		name = "HostPrevious",
		nullable = false
	)
	private String hostPrevious;
	@Basic
	@Column(
		name = "Port",
		nullable = false
	)
	private Integer port;
	@Basic
	@Column(
		name = "PortPrevious",
		nullable = false
	)
	private Integer portPrevious;
	@Basic
	@Column(
		name = "Username",
		nullable = false
	)
	private String username;
	@Basic
	@Column(
		name = "UsernamePrevious",
		nullable = false
	)
	private String usernamePrevious;
	/**
	 * The password and its previous twin are mapped through a custom Hibernate type rather than as
	 * a plain string column.
	 */
	@Basic
	@Column(
		name = "Password",
		nullable = false
	)
	@Type(
		type = "com.company.product.utils.hibernate.encryption.EncryptedString"
	)
	private String password;
	@Basic
	@Column(
		name = "PasswordPrevious",
		nullable = false
	)
	@Type(
		type = "com.company.product.utils.hibernate.encryption.EncryptedString"
	)
	private String passwordPrevious;
	@Basic
	@Column(
		name = "ProtocolType",
		nullable = false
	)
	private PROTOCOL_TYPE protocolType;
	@Basic
	@Column(
		name = "ProtocolTypePrevious",
		nullable = false
	)
	private PROTOCOL_TYPE protocolTypePrevious;
	@Basic
	@Column(
		name = "VolumeCount",
		nullable = false
	)
	private Integer volumeCount;
	@Basic
	@Column(
		name = "SnapshotCount",
		nullable = false
	)
	private Integer snapshotCount;
	@Basic
	@Column(
		name = "Model"
	)
	private String model;
	@Basic
	@Column(
		name = "SystemVersion"
	)
	private String systemVersion;
	@Column(
		name = "Added"
	)
	@Type(
		type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong"
	)
	private DateTime added;
	@Column(
		name = "Updated"
	)
	@Type(
		type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong"
	)
	private DateTime updated;
	@Basic
	@Column(name = "PreventModification", nullable = false)
	private Boolean preventModification;

	/**
	 * Implementation of {@link Hierarchical}.
	 *
	 * @see Hierarchical
	 */
	@Override
	public Hierarchical getParent() {
		return null;
	}

	/**
	 * Helper to apply all changes and store current values as the previous ones.
	 */
	public NetAppDiscoveryItem applyEditChanges() {

		// Copies only the six editable settings; counts, model, version and timestamps are left
		// alone, and areCriticalChanges returns false afterwards until a setting changes again.
		namePrevious = name;
		hostPrevious = host;
		portPrevious = port;
		usernamePrevious = username;
		passwordPrevious = password;
		protocolTypePrevious = protocolType;

		return this;
	}

	/**
	 * Helper to rollback all changes and restore the previous values.
	 */
	public NetAppDiscoveryItem rollbackEditChanges() {

		// Restores exactly the six settings applyEditChanges saved; without an earlier apply, the
		// twins hold whatever was last set or loaded.
		name = namePrevious;
		host = hostPrevious;
		port = portPrevious;
		username = usernamePrevious;
		password = passwordPrevious;
		protocolType = protocolTypePrevious;

		return this;
	}

	/**
	 * Helper to find out if there were changes in fields critical to the Discovery process, comparing current and previous values.
	 *
	 * @return true if there are critical changes between current and previous values
	 */
	public boolean areCriticalChanges() {

		// Name is not compared, so renaming from a to b alone yields false, while changing port
		// 443 to 8443 yields true; ObjectUtils.notEqual treats two nulls as equal.
		return ObjectUtils.notEqual(host, hostPrevious)
				|| ObjectUtils.notEqual(port, portPrevious)
				|| ObjectUtils.notEqual(username, usernamePrevious)
				|| ObjectUtils.notEqual(password, passwordPrevious)
				|| ObjectUtils.notEqual(protocolType, protocolTypePrevious);
	}

	/**
	 * Implementation of {@link Hierarchical}.
	 *
	 * @see Hierarchical
	 */
	@Override
	public boolean isAccessible() {
		return getCondition().isNormal();
	}

	@Override
	public boolean getPreventModification() {
		// Unboxes the Boolean field, so it must be set before this is called; a null value throws
		// NullPointerException.
		return preventModification;
	}

	/**
	 * Implementation of {@link Hierarchical}.
	 *
	 * @see Hierarchical
	 */
	@Override
	public Hierarchical.CONDITION getCondition() {

		Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;

		// Example: no stateInfo, or state INACCESSIBLE or ERROR, gives INACCESSIBLE; any other
		// state keeps NORMAL, which isAccessible relies on.
		if (stateInfo == null || Stateful.STATE.INACCESSIBLE.equals(stateInfo.getState()) || Stateful.STATE.ERROR.equals(stateInfo.getState())) {
			condition = Hierarchical.CONDITION.INACCESSIBLE;
		}

		return condition;
	}

	/**
	 * @see Hierarchical
	 */
	@Override
	public void setCondition(Hierarchical.CONDITION condition) {
		// Condition is computed from stateInfo, so it cannot be set directly and every call
		// throws.
		throw new FeatureNotSupportedException();
	}

	/**
	 * Implementation of {@link Stateful}.
	 *
	 * @see Stateful.STATE
	 */
	@Override
	public Stateful.STATE getState() {
		// A missing stateInfo is reported as INACCESSIBLE, matching getCondition.
		return stateInfo == null ? Stateful.STATE.INACCESSIBLE : stateInfo.getState();
	}

	/**
	 * Discovery item specific protocol types.
	 */
	public enum PROTOCOL_TYPE {
		HTTP,
		HTTPS
	}
}
