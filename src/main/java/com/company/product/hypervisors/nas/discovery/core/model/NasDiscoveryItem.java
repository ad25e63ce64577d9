/*
 * Persistent record of a NAS connection target: its name, share path, protocol, credentials, mount
 * options and the transporter host used to reach it, plus state and timestamps. Each editable
 * setting is held twice, as a current value and a "Previous" baseline column. Callers change
 * current values through the fluent setters and call areCriticalChanges to see whether a
 * connection-affecting value differs from the baseline. They then call applyEditChanges to make
 * the current values the new baseline, or rollbackEditChanges to restore the old ones. Condition,
 * accessibility and state are derived from the attached StateInfo rather than stored.
 */
package com.company.product.hypervisors.nas.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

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
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "nas_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class NasDiscoveryItem implements DiscoveryItem {
    /**
     * The first two strings equal the Java field names; PATH_COLUMN is also the column name used
     * by the path mapping below.
     */
    public static final String TRANSPORTER_HOST_FIELD = "transporterHost";
    public static final String TRANSPORTER_HOST_PREVIOUS_FIELD = "transporterHostPrevious";
    public static final String PATH_COLUMN = "path";

    public enum CONNECTION_TYPE {CIFS, NFS}

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Owned state record: cascade ALL persists and removes it together with this item, and eager
     * fetching keeps getCondition and getState usable after load. The column is non-null, yet both
     * methods still treat a null reference as inaccessible.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private StateInfo stateInfo;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Baseline copy of name. The other Previous fields pair with their current values the same way
     * and are written by applyEditChanges and, for some, by their own setters.
     */
    @Basic
    @Column(name = "NamePrevious", nullable = false)
    private String namePrevious;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "RemoteNodeId", nullable = true)
    private TransporterHost transporterHost;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "RemoteNodePreviousId", nullable = true)
    private TransporterHost transporterHostPrevious;

    @Basic
    @Column(name = "Username", nullable = true)
    private String username;

    @Basic
    @Column(name = "UsernamePrevious", nullable = true)
    private String usernamePrevious;

    /**
     * Stored through a custom Hibernate type named for encryption; the getter returns the value as
     * held in the entity.
     */
    @Basic
    @Column(name = "Password", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Basic
    @Column(name = "PasswordPrevious", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String passwordPrevious;

    @Basic
    @Column(name = PATH_COLUMN, nullable = false)
    private String path;

    @Basic
    @Column(name = "pathPrevious", nullable = false)
    private String pathPrevious;

    @Basic
    @Column(name = "AdvancedMountOptions", nullable = true)
    private String advancedMountOptions;

    @Basic
    @Column(name = "AdvancedMountOptionsPrevious", nullable = true)
    private String advancedMountOptionsPrevious;

    /**
     * Held as a Boolean but returned by getPreventModification as a primitive, so a null value
     * throws NullPointerException on unboxing there.
     */
    @Basic
    @Column(name = "PreventModification", nullable = false)
    private Boolean preventModification;

    @Basic
    @Column(name = "ConfirmToProceed", nullable = false)
    private Boolean confirmToProceed;

    /**
     * Nullable, unlike confirmToProceed; rollbackEditChanges sets it to true.
     */
    @Basic
    @Column(name = "Confirmed", nullable = true)
    private Boolean confirmed;

    @Basic
    @Column(name = "ConnectionType", nullable = false)
    private CONNECTION_TYPE connectionType;
    @Basic
    @Column(name = "ConnectionTypePrevious", nullable = false)
    private CONNECTION_TYPE connectionTypePrevious;

    /**
     * All three timestamps are stored as epoch milliseconds through a custom type; no method in
     * this class sets them on its own.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Column(name = "Viewed")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime viewed;

    /**
     * Makes the current settings the new baseline by copying each of the seven editable values
     * into its Previous field. Afterwards areCriticalChanges returns false until a setter changes
     * one of its five compared values. Timestamps, state and the confirmation flags are left
     * unchanged. Returns this for chaining.
     */
    public NasDiscoveryItem applyEditChanges() {
        namePrevious = name;

        connectionTypePrevious = connectionType;

        transporterHostPrevious = transporterHost;
        pathPrevious = path;
        usernamePrevious = username;
        passwordPrevious = password;
        advancedMountOptionsPrevious = advancedMountOptions;

        return this;
    }

    /**
     * Reverses edits by copying each Previous value back over its current one, then clears
     * confirmToProceed and marks the item confirmed. preventModification and the timestamps are
     * not touched.
     */
    public NasDiscoveryItem rollbackEditChanges() {

        name = namePrevious;

        connectionType = connectionTypePrevious;
        transporterHost = transporterHostPrevious;
        path = pathPrevious;
        username = usernamePrevious;
        password = passwordPrevious;
        advancedMountOptions = advancedMountOptionsPrevious;

        confirmToProceed = false;
        confirmed = true;

        return this;
    }

    /**
     * Null-safe comparison of the five values that affect how the share is reached: two nulls
     * count as equal, and transporterHost is compared with its equals method. A change of name or
     * connectionType alone is not critical. For example, path "a" with baseline "a" and only a new
     * name gives false, while path "b" against baseline "a" gives true.
     */
    public boolean areCriticalChanges() {
        return ObjectUtils.notEqual(username, usernamePrevious)
                || ObjectUtils.notEqual(password, passwordPrevious)
                || ObjectUtils.notEqual(path, pathPrevious)
                || ObjectUtils.notEqual(advancedMountOptions, advancedMountOptionsPrevious)
                || ObjectUtils.notEqual(transporterHost, transporterHostPrevious);
    }

    @Override
    public Long getId() {
        return id;
    }

    public NasDiscoveryItem setId(Long id) {
        this.id = id;
        return this;
    }

    public String getPath() {
        return path;
    }

    public NasDiscoveryItem setPath(String path) {
        this.path = path;
        return this;
    }

    public String getPathPrevious() {
        return pathPrevious;
    }

    public NasDiscoveryItem setPathPrevious(String pathPrevious) {
        this.pathPrevious = pathPrevious;
        return this;
    }

    public String getAdvancedMountOptions() {
        return advancedMountOptions;
    }

    public NasDiscoveryItem setAdvancedMountOptions(String options) {
        this.advancedMountOptions = options;
        return this;
    }

    public String getAdvancedMountOptionsPrevious() {
        return advancedMountOptionsPrevious;
    }

    public NasDiscoveryItem setAdvancedMountOptionsPrevious(String optionsPrevious) {
        this.advancedMountOptionsPrevious = optionsPrevious;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public NasDiscoveryItem setName(String name) {
        this.name = name;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public NasDiscoveryItem setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public NasDiscoveryItem setPassword(String password) {
        this.password = password;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public NasDiscoveryItem setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public NasDiscoveryItem setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public DateTime getViewed() {
        return viewed;
    }

    public NasDiscoveryItem setViewed(DateTime viewed) {
        this.viewed = viewed;
        return this;
    }

    public NasDiscoveryItem setStateInfo(StateInfo stateInfo) {
        this.stateInfo = stateInfo;
        return this;
    }

    public NasDiscoveryItem setPreventModification(Boolean preventModification) {
        this.preventModification = preventModification;
        return this;
    }

    public Boolean getConfirmToProceed() {
        return confirmToProceed;
    }

    public NasDiscoveryItem setConfirmToProceed(Boolean confirmToProceed) {
        this.confirmToProceed = confirmToProceed;
        return this;
    }

    public Boolean getConfirmed() {
        return confirmed;
    }

    public NasDiscoveryItem setConfirmed(Boolean confirmed) {
        this.confirmed = confirmed;
        return this;
    }

    public CONNECTION_TYPE getConnectionType() {
        return connectionType;
    }

    public NasDiscoveryItem setConnectionType(CONNECTION_TYPE connectionType) {
        this.connectionType = connectionType;
        return this;
    }

    public TransporterHost getTransporterHost() {
        return transporterHost;
    }

    public NasDiscoveryItem setTransporterHost(TransporterHost transporterHost) {
        this.transporterHost = transporterHost;
        return this;
    }

    public TransporterHost getTransporterHostPrevious() {
        return transporterHostPrevious;
    }

    public NasDiscoveryItem setTransporterHostPrevious(TransporterHost transporterHostPrevious) {
        this.transporterHostPrevious = transporterHostPrevious;
        return this;
    }

    @Override
    public boolean getPreventModification() {
        return preventModification;
    }

    @Override
    public StateInfo getStateInfo() {
        return stateInfo;
    }

    /**
     * Discovery items have no parent, so a file share's parent chain ends here.
     */
    @Override
    public Hierarchical getParent() {
        return null;
    }

    /**
     * True only when getCondition is NORMAL; in this class getCondition yields only NORMAL or
     * INACCESSIBLE.
     */
    @Override
    public boolean isAccessible() {
        return getCondition() != null && getCondition().isNormal();
    }

    /**
     * Derived, not stored: NORMAL by default, and INACCESSIBLE when there is no state record or
     * its state is INACCESSIBLE or ERROR. Any other state counts as normal.
     */
    @Override
    public Hierarchical.CONDITION getCondition() {
        Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;

        if (stateInfo == null || Stateful.STATE.INACCESSIBLE.equals(stateInfo.getState()) || Stateful.STATE.ERROR.equals(stateInfo.getState())) {
            condition = Hierarchical.CONDITION.INACCESSIBLE;
        }

        return condition;
    }

    /**
     * Condition is computed from stateInfo, so every call throws FeatureNotSupportedException.
     */
    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        throw new FeatureNotSupportedException();
    }

    /**
     * A missing state record reads as INACCESSIBLE, which matches getCondition.
     */
    @Override
    public Stateful.STATE getState() {
        return getStateInfo() == null ? Stateful.STATE.INACCESSIBLE : getStateInfo().getState();
    }
}
