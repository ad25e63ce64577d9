/*
 * Persists the connection settings for one Nutanix endpoint and acts as the root of the discovery
 * hierarchy, the parent that clusters and networks defer to. Each editable setting (name, host,
 * port, username, password) is kept twice, as a live value and a previous value. An edit can then
 * be committed with applyEditChanges, compared with areCriticalChanges or undone with
 * rollbackEditChanges. Condition is never stored; it is derived from the eagerly loaded StateInfo,
 * which is also the source of the reported state.
 */
package com.company.product.hypervisors.nutanix.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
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

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "nutanix_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class NutanixDiscoveryItem implements DiscoveryItem {

	/**
	 * Property paths for queries. COLUMN_STATE_INFO_STATUS reaches through the stateInfo
	 * association to its status property.
	 */
	public static final String COLUMN_STATE_INFO = "stateInfo";
	public static final String COLUMN_STATE_INFO_STATUS = COLUMN_STATE_INFO + ".status";

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	/**
	 * Cascade ALL means persisting, merging or removing the item does the same to its StateInfo.
	 * Eager fetch keeps getCondition and getState usable without a lazy load.
	 */
	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@JoinColumn(name = "StateInfoId", nullable = false)
	private StateInfo stateInfo;

	@Basic
	@Column(name = "Name", nullable = false)
	private String name;

	/**
	 * The Previous columns hold the last committed value of each editable setting and, like the
	 * live ones, may not be null.
	 */
	@Basic
	@Column(name = "NamePrevious", nullable = false)
	private String namePrevious;

	@Basic
	@Column(name = "Host", nullable = false)
	private String host;

	@Basic
	@Column(name = "HostPrevious", nullable = false)
	private String hostPrevious;

	@Basic
	@Column(name = "Port", nullable = false)
	private Integer port;

	@Basic
	@Column(name = "PortPrevious", nullable = false)
	private Integer portPrevious;

	@Basic
	@Column(name = "Username", nullable = false)
	private String username;

	@Basic
	@Column(name = "UsernamePrevious", nullable = false)
	private String usernamePrevious;

	/**
	 * Both password columns go through the EncryptedString custom Hibernate type rather than a
	 * plain string mapping.
	 */
	@Basic
	@Column(name = "Password", nullable = false)
	@Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
	private String password;

	@Basic
	@Column(name = "PasswordPrevious", nullable = false)
	@Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
	private String passwordPrevious;

	@Column(name = "Added")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;

	@Column(name = "Updated")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime updated;

	@Column(name = "Viewed")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime viewed;

	@Basic
	@Column(name = "PreventModification", nullable = false)
	private Boolean preventModification;

	@Basic
	@Column(name = "ConfirmToProceed", nullable = false)
	private Boolean confirmToProceed;

	@Basic
	@Column(name = "Confirmed", nullable = false)
	private Boolean confirmed;

	@Basic
	@Column(name = "HasNoTransporterAlarmShowed", nullable = false)
	private Boolean hasNoTransporterAlarmShowed;

	/**
	 * Commits the current edit by copying each live setting into its Previous field, after which
	 * areCriticalChanges returns false until something changes again. Confirmation flags are left
	 * untouched.
	 */
	public NutanixDiscoveryItem applyEditChanges() {
		this.namePrevious = this.name;
		this.hostPrevious = this.host;
		this.portPrevious = this.port;
		this.usernamePrevious = this.username;
		this.passwordPrevious = this.password;
		return this;
	}

	/**
	 * Discards an uncommitted edit by restoring every live setting from its Previous copy, then
	 * clears confirmToProceed and marks the item confirmed. After applyEditChanges the Previous
	 * values equal the live ones, so a rollback then changes no setting.
	 */
	public NutanixDiscoveryItem rollbackEditChanges() {
		this.name = this.namePrevious;
		this.host = this.hostPrevious;
		this.port = this.portPrevious;
		this.username = this.usernamePrevious;
		this.password = this.passwordPrevious;
		this.confirmToProceed = false;
		this.confirmed = true;
		return this;
	}

	/**
	 * Null-safe comparison of host, port, username and password with their Previous values. Name
	 * is excluded, so renaming alone is not critical. Example: port 100 with portPrevious 200
	 * gives true, while a changed name with everything else equal gives false.
	 */
	public boolean areCriticalChanges() {
		return ObjectUtils.notEqual(host, hostPrevious)
				|| ObjectUtils.notEqual(port, portPrevious)
				|| ObjectUtils.notEqual(username, usernamePrevious)
				|| ObjectUtils.notEqual(password, passwordPrevious);
	}

	/**
	 * Writes host and hostPrevious together, so the change is neither reported by
	 * areCriticalChanges nor undone by rollbackEditChanges.
	 */
	public NutanixDiscoveryItem setHostNoRollback(final String host) {
		this.host = host;
		this.hostPrevious = host;
		return this;
	}

	@Override
	public Long getId() {
		return id;
	}

	public NutanixDiscoveryItem setId(Long id) {
		this.id = id;
		return this;
	}

	@Override
	public StateInfo getStateInfo() {
		return stateInfo;
	}

	public NutanixDiscoveryItem setStateInfo(StateInfo stateInfo) {
		this.stateInfo = stateInfo;
		return this;
	}

	@Override
	public String getName() {
		return name;
	}

	public NutanixDiscoveryItem setName(String name) {
		this.name = name;
		return this;
	}

	public String getNamePrevious() {
		return namePrevious;
	}

	public NutanixDiscoveryItem setNamePrevious(String namePrevious) {
		this.namePrevious = namePrevious;
		return this;
	}

	public String getHost() {
		return host;
	}

	public NutanixDiscoveryItem setHost(String host) {
		this.host = host;
		return this;
	}

	public String getHostPrevious() {
		return hostPrevious;
	}

	public NutanixDiscoveryItem setHostPrevious(String hostPrevious) {
		this.hostPrevious = hostPrevious;
		return this;
	}

	public Integer getPort() {
		return port;
	}

	public NutanixDiscoveryItem setPort(Integer port) {
		this.port = port;
		return this;
	}

	public Integer getPortPrevious() {
		return portPrevious;
	}

	public NutanixDiscoveryItem setPortPrevious(Integer portPrevious) {
		this.portPrevious = portPrevious;
		return this;
	}

	public String getUsername() {
		return username;
	}

	public NutanixDiscoveryItem setUsername(String username) {
		this.username = username;
		return this;
	}

	public String getUsernamePrevious() {
		return usernamePrevious;
	}

	public NutanixDiscoveryItem setUsernamePrevious(String usernamePrevious) {
		this.usernamePrevious = usernamePrevious;
		return this;
	}

	public String getPassword() {
		return password;
	}

	public NutanixDiscoveryItem setPassword(String password) {
		this.password = password;
		return this;
	}

	public String getPasswordPrevious() {
		return passwordPrevious;
	}

	public NutanixDiscoveryItem setPasswordPrevious(String passwordPrevious) {
		this.passwordPrevious = passwordPrevious;
		return this;
	}

	public DateTime getAdded() {
		return added;
	}

	public NutanixDiscoveryItem setAdded(DateTime added) {
		this.added = added;
		return this;
	}

	public DateTime getUpdated() {
		return updated;
	}

	public NutanixDiscoveryItem setUpdated(DateTime updated) {
		this.updated = updated;
		return this;
	}

	public DateTime getViewed() {
		return viewed;
	}

	public NutanixDiscoveryItem setViewed(DateTime viewed) {
		this.viewed = viewed;
		return this;
	}

	@Override
	public boolean getPreventModification() {
		return preventModification;
	}

	public NutanixDiscoveryItem setPreventModification(Boolean preventModification) {
		this.preventModification = preventModification;
		return this;
	}

	public Boolean getConfirmToProceed() {
		return confirmToProceed;
	}

	public NutanixDiscoveryItem setConfirmToProceed(Boolean confirmToProceed) {
		this.confirmToProceed = confirmToProceed;
		return this;
	}

	public Boolean getConfirmed() {
		return confirmed;
	}

	public NutanixDiscoveryItem setConfirmed(Boolean confirmed) {
		this.confirmed = confirmed;
		return this;
	}

	public Boolean getHasNoTransporterAlarmShowed() {
		return hasNoTransporterAlarmShowed;
	}

	public NutanixDiscoveryItem setHasNoTransporterAlarmShowed(Boolean hasNoTransporterAlarmShowed) {
		this.hasNoTransporterAlarmShowed = hasNoTransporterAlarmShowed;
		return this;
	}

	@Override
	public Hierarchical getParent() {
		// Always null: this item is the top of the hierarchy and ends the parent chain that
		// clusters and networks follow in isAccessible.
		return null;
	}

	@Override
	public boolean isAccessible() {
		return getCondition() != null && getCondition().isNormal();
	}

	@Override
	public void setCondition(Hierarchical.CONDITION condition) {
		// Condition is derived from stateInfo, so setting it directly always throws
		// FeatureNotSupportedException; change the StateInfo state instead.
		throw new FeatureNotSupportedException();
	}

	@Override
	public Hierarchical.CONDITION getCondition() {
		// Starts at NORMAL and switches to INACCESSIBLE when stateInfo is missing or its state is
		// INACCESSIBLE or ERROR; any other state stays NORMAL. Example: state ERROR gives
		// INACCESSIBLE, so isAccessible returns false for this item and for every cluster or
		// network whose discovery item it is.
		Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
		if (stateInfo == null || Stateful.STATE.INACCESSIBLE.equals(stateInfo.getState())
				|| Stateful.STATE.ERROR.equals(stateInfo.getState())) {
			condition = Hierarchical.CONDITION.INACCESSIBLE;
		}
		return condition;
	}

	@Override
	public Stateful.STATE getState() {
		// A missing StateInfo is reported as INACCESSIBLE, matching the condition rule above.
		return getStateInfo() == null ? Stateful.STATE.INACCESSIBLE : getStateInfo().getState();
	}

	@Override
	public String toString() {
		// Prints only id, name, host and port; credentials and Previous values are left out.
		return "NutanixDiscoveryItem{" +
				"\nid=" + id +
				",\n name='" + name + '\'' +
				",\n host='" + host + '\'' +
				",\n port=" + port +
				'}';
	}
}
