/*
 * Persists one discovered Oracle database host: its name, host, SSH port, OS credentials, database
 * SID and optional database credentials, plus confirmation flags, a type and three timestamps.
 * Each editable field has a "Previous" twin holding the last accepted value. applyEditChanges
 * copies the current values into the twins, rollbackEditChanges copies them back, and
 * areCriticalChanges compares the pairs to tell whether a connection-related field has changed
 * since the last accept. Availability is not stored but derived from the linked StateInfo.
 * getCondition, isAccessible and getState all treat a missing StateInfo as inaccessible.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.model;

import com.company.product.constants.CommonConstants;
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
@Table(name = "oraclerman_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class OracleRmanDiscoveryItem implements DiscoveryItem {

    /**
     * These hold the entity field names host and databaseSid, not the table column names Host and
     * DatabaseSid, so they suit attribute-based queries rather than native SQL.
     */
    public static final String COLUMN_HOST = "host";
    public static final String COLUMN_DATABASE_SID = "databaseSid";

    public enum TYPE {
        WINDOWS,
        LINUX
    }

    /**
     * Filled by the database identity column on insert; it stays null until the entity is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Cascade ALL saves and deletes the StateInfo together with this item. The join column is
     * non-null, so an item needs a StateInfo before it is flushed, even though the getters below
     * tolerate null.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private StateInfo stateInfo;

    //----------------------------------------Edit data (and previous values)--------------------------------------------------
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Baseline for name. Name is left out of areCriticalChanges, so a rename alone is never a
     * critical change, but rollback still restores it.
     */
    @Basic
    @Column(name = "NamePrevious", nullable = false)
    private String namePrevious;

    /**
     * Compared with hostPrevious in areCriticalChanges.
     */
    @Basic
    @Column(name = "Host", nullable = false)
    private String host;

    @Basic
    @Column(name = "HostPrevious", nullable = false)
    private String hostPrevious;

    @Basic
    @Column(name = "OsUsername", nullable = false)
    private String osUsername;

    @Basic
    @Column(name = "OsUsernamePrevious", nullable = false)
    private String osUsernamePrevious;

    /**
     * The value passes through the EncryptedString user type between this field and the column. In
     * memory it holds whatever was set or loaded.
     */
    @Basic
    @Column(name = "OsPassword", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String osPassword;

    /**
     * Uses the same user type as osPassword, so the two fields are compared as they stand in
     * memory.
     */
    @Basic
    @Column(name = "OsPasswordPrevious", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String osPasswordPrevious;

    @Basic
    @Column(name = "DatabaseSid", nullable = false)
    private String databaseSid;

    @Basic
    @Column(name = "DatabaseSidPrevious", nullable = false)
    private String databaseSidPrevious;

    //----------------------------------------Database credentials (optional)--------------------------------------------------
    @Basic
    @Column(name = "DbUsername", nullable = true)
    private String dbUsername;

    /**
     * Nullable like dbUsername. ObjectUtils.notEqual treats two nulls as equal, so an item with no
     * database credentials on either side does not count as a critical change.
     */
    @Basic
    @Column(name = "DbUsernamePrevious", nullable = true)
    private String dbUsernamePrevious;

    @Basic
    @Column(name = "DbPassword", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String dbPassword;

    @Basic
    @Column(name = "DbPasswordPrevious", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String dbPasswordPrevious;

    //----------------------------------------Technical properties-----------------------------------------------------------------
    @Basic
    @Column(name = "PreventModification", nullable = false)
    private Boolean preventModification;

    /**
     * Set to false by rollbackEditChanges.
     */
    @Basic
    @Column(name = "ConfirmToProceed", nullable = false)
    private Boolean confirmToProceed;

    @Basic
    @Column(name = "ConfirmReason")
    private CommonConstants.CONFIRM_REASON confirmReason;

    /**
     * Set to true by rollbackEditChanges.
     */
    @Basic
    @Column(name = "Confirmed", nullable = false)
    private Boolean confirmed;

    /**
     * A boxed Integer that may be null. The comparison with sshPortPrevious is null-safe.
     */
    @Basic
    @Column(name = "SshPort", nullable = true)
    private Integer sshPort;

    @Basic
    @Column(name = "SshPortPrevious", nullable = true)
    private Integer sshPortPrevious;

    /**
     * Non-null column, so it must be set before persisting, and it is stored by ordinal.
     */
    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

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
     * Accepts the current edit values as the new baseline. Right after this call,
     * areCriticalChanges returns false. Name is copied as well. The confirmation flags, type and
     * timestamps are not touched. Returns this so calls can be chained.
     */
    public OracleRmanDiscoveryItem applyEditChanges() {
        this.namePrevious = this.name;
        this.hostPrevious = this.host;
        this.sshPortPrevious = this.sshPort;
        this.osUsernamePrevious = this.osUsername;
        this.osPasswordPrevious = this.osPassword;
        this.dbUsernamePrevious = this.dbUsername;
        this.dbPasswordPrevious = this.dbPassword;
        this.databaseSidPrevious = this.databaseSid;
        return this;
    }

    /**
     * Discards edits not yet accepted by restoring all eight edit fields from their baselines. It
     * then clears any pending confirmation.
     */
    public OracleRmanDiscoveryItem rollbackEditChanges() {
        this.name = this.namePrevious;
        this.host = this.hostPrevious;
        this.sshPort = this.sshPortPrevious;
        this.osUsername = this.osUsernamePrevious;
        this.osPassword = this.osPasswordPrevious;
        this.dbUsername = this.dbUsernamePrevious;
        this.dbPassword = this.dbPasswordPrevious;
        this.databaseSid = this.databaseSidPrevious;

        // These run after the restore, so the item ends up with its old values, no pending
        // confirmation request and confirmed set to true. confirmReason is left as it was.
        this.confirmToProceed = false;
        this.confirmed = true;
        return this;
    }

    /**
     * True when any of seven current/baseline pairs differ, using null-safe comparison. Example:
     * host "a" with hostPrevious "a", and sshPort 2222 with sshPortPrevious 22, gives true.
     * Changing only the name gives false.
     */
    public boolean areCriticalChanges() {
        return ObjectUtils.notEqual(host, hostPrevious)
                || ObjectUtils.notEqual(sshPort, sshPortPrevious)
                || ObjectUtils.notEqual(databaseSid, databaseSidPrevious)
                || ObjectUtils.notEqual(osUsername, osUsernamePrevious)
                || ObjectUtils.notEqual(osPassword, osPasswordPrevious)
                || ObjectUtils.notEqual(dbUsername, dbUsernamePrevious)
                || ObjectUtils.notEqual(dbPassword, dbPasswordPrevious);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Getters & Setters
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public Long getId() {
        return id;
    }

    /**
     * Setters return this for chaining. None of them updates the baselines.
     */
    public OracleRmanDiscoveryItem setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public OracleRmanDiscoveryItem setName(String name) {
        this.name = name;
        return this;
    }

    public String getHost() {
        return host;
    }

    public OracleRmanDiscoveryItem setHost(String host) {
        this.host = host;
        return this;
    }

    public String getOsUsername() {
        return osUsername;
    }

    public OracleRmanDiscoveryItem setOsUsername(String osUsername) {
        this.osUsername = osUsername;
        return this;
    }

    public String getOsUsernamePrevious() {
        return osUsernamePrevious;
    }

    public OracleRmanDiscoveryItem setOsUsernamePrevious(String osUsernamePrevious) {
        this.osUsernamePrevious = osUsernamePrevious;
        return this;
    }

    public String getOsPassword() {
        return osPassword;
    }

    public OracleRmanDiscoveryItem setOsPassword(String osPassword) {
        this.osPassword = osPassword;
        return this;
    }

    public String getNamePrevious() {
        return namePrevious;
    }

    public OracleRmanDiscoveryItem setNamePrevious(String namePrevious) {
        this.namePrevious = namePrevious;
        return this;
    }

    public String getHostPrevious() {
        return hostPrevious;
    }

    public OracleRmanDiscoveryItem setHostPrevious(String hostPrevious) {
        this.hostPrevious = hostPrevious;
        return this;
    }

    public String getDatabaseSid() {
        return databaseSid;
    }

    public OracleRmanDiscoveryItem setDatabaseSid(String databaseSid) {
        this.databaseSid = databaseSid;
        return this;
    }

    public String getDatabaseSidPrevious() {
        return databaseSidPrevious;
    }

    public OracleRmanDiscoveryItem setDatabaseSidPrevious(String databaseSidPrevious) {
        this.databaseSidPrevious = databaseSidPrevious;
        return this;
    }

    public String getDbUsername() {
        return dbUsername;
    }

    public OracleRmanDiscoveryItem setDbUsername(String dbUsername) {
        this.dbUsername = dbUsername;
        return this;
    }

    public String getDbUsernamePrevious() {
        return dbUsernamePrevious;
    }

    public OracleRmanDiscoveryItem setDbUsernamePrevious(String dbUsernamePrevious) {
        this.dbUsernamePrevious = dbUsernamePrevious;
        return this;
    }

    public String getDbPassword() {
        return dbPassword;
    }

    public OracleRmanDiscoveryItem setDbPassword(String dbPassword) {
        this.dbPassword = dbPassword;
        return this;
    }

    public String getDbPasswordPrevious() {
        return dbPasswordPrevious;
    }

    public OracleRmanDiscoveryItem setDbPasswordPrevious(String dbPasswordPrevious) {
        this.dbPasswordPrevious = dbPasswordPrevious;
        return this;
    }

    public Integer getSshPortPrevious() {
        return sshPortPrevious;
    }

    public OracleRmanDiscoveryItem setSshPortPrevious(Integer sshPortPrevious) {
        this.sshPortPrevious = sshPortPrevious;
        return this;
    }

    public String getOsPasswordPrevious() {
        return osPasswordPrevious;
    }

    public OracleRmanDiscoveryItem setOsPasswordPrevious(String osPasswordPrevious) {
        this.osPasswordPrevious = osPasswordPrevious;
        return this;
    }

    public Integer getSshPort() {
        return sshPort;
    }

    public OracleRmanDiscoveryItem setSshPort(Integer sshPort) {
        this.sshPort = sshPort;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public OracleRmanDiscoveryItem setType(TYPE type) {
        this.type = type;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public OracleRmanDiscoveryItem setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public OracleRmanDiscoveryItem setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public DateTime getViewed() {
        return viewed;
    }

    public OracleRmanDiscoveryItem setViewed(DateTime viewed) {
        this.viewed = viewed;
        return this;
    }

    public OracleRmanDiscoveryItem setStateInfo(StateInfo stateInfo) {
        this.stateInfo = stateInfo;
        return this;
    }

    public OracleRmanDiscoveryItem setPreventModification(Boolean preventModification) {
        this.preventModification = preventModification;
        return this;
    }

    public Boolean getConfirmToProceed() {
        return confirmToProceed;
    }

    public OracleRmanDiscoveryItem setConfirmToProceed(Boolean confirmToProceed) {
        this.confirmToProceed = confirmToProceed;
        return this;
    }

    public CommonConstants.CONFIRM_REASON getConfirmReason() {
        return confirmReason;
    }

    public OracleRmanDiscoveryItem setConfirmReason(CommonConstants.CONFIRM_REASON confirmReason) {
        this.confirmReason = confirmReason;
        return this;
    }

    public Boolean getConfirmed() {
        return confirmed;
    }

    public OracleRmanDiscoveryItem setConfirmed(Boolean confirmed) {
        this.confirmed = confirmed;
        return this;
    }

    /**
     * Unboxes the Boolean field, so it throws NullPointerException while preventModification is
     * still null, for example on a new item before it is set. Loaded rows carry a value because
     * the column is non-null.
     */
    @Override
    public boolean getPreventModification() {
        return preventModification;
    }

    @Override
    public StateInfo getStateInfo() {
        return stateInfo;
    }

    /**
     * Always null, so the item sits at the top of the hierarchy.
     */
    @Override
    public Hierarchical getParent() {
        return null;
    }

    /**
     * getCondition never returns null, so the result rests on isNormal of NORMAL or INACCESSIBLE.
     * A missing StateInfo, or the state INACCESSIBLE or ERROR, makes this false.
     */
    @Override
    public boolean isAccessible() {
        return this.getCondition() != null && this.getCondition().isNormal();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        // NORMAL is the default. Every state other than INACCESSIBLE and ERROR, including OK,
        // keeps it.
        Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
        if (stateInfo == null
                || Stateful.STATE.INACCESSIBLE.equals(stateInfo.getState())
                || Stateful.STATE.ERROR.equals(stateInfo.getState())) {
            condition = Hierarchical.CONDITION.INACCESSIBLE;
        }
        return condition;
    }

    /**
     * The condition is computed by getCondition and not stored, so every call throws.
     */
    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        throw new FeatureNotSupportedException();
    }

    /**
     * A missing StateInfo maps to INACCESSIBLE, which matches getCondition's handling of null.
     */
    @Override
    public Stateful.STATE getState() {
        return getStateInfo() == null ? Stateful.STATE.INACCESSIBLE : getStateInfo().getState();
    }
}
