/*
 * Persists one discovered storage array as a JPA entity: its connection settings, counts, model,
 * version and device type. Each editable setting (name, host, port, username, password) has a
 * Previous copy. An edit first changes the current fields, then areCriticalChanges compares them
 * with the copies, and the caller either commits with applyEditChanges or reverts with
 * rollbackEditChanges. Reachability is not stored: getCondition, isAccessible and getState derive
 * it from the cascaded StateInfo, and setCondition refuses.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;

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

/**
 * Class: Hpe3ParDiscoveryItem
 * Description: This class represents a discovery item.
 * Each discovery item holds information on its access credentials and the name of the array.
 */
@Entity
@Table(name = "hpe3par_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Hpe3ParDiscoveryItem implements DiscoveryItem{

    /**
     * Enum: TYPE
     * Description: The enum contains the different types of HPE Storage devices supported
     */
    public enum TYPE {
        /**
         * Each constant carries an i18n key that getDeviceTypeName turns into the localized device
         * name used in alarm text.
         */
        HPE3PAR("name.hpe3par.name"),
        HPE_PRIMERA("name.hpeprimera.name"),
        HPE_ALLETRA_9000("name.hpealletra9000.name"),
        HPE_ALLETRA_MP_B10000("name.hpealletraMPB10000.name");

        private final String name;

        TYPE(final String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }
    };
    /**
     * CONSTANTS used in repository queries are defined here. They will need to be changed if any of the member
     * variables for this class changes.
     */
    public static final String COLUMN_HOST = "host";

    /**
     * The database assigns this on insert, so it stays null on a new item until persisted, and
     * alarms built from such an item record a null id.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Saving or deleting the item cascades to its StateInfo, which is loaded eagerly; the join
     * column is non-null, so it must be set before the first insert.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private StateInfo stateInfo;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Every Previous column is non-null, so a new item needs them filled before insert, which
     * applyEditChanges does by copying the current values.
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
     * The current and previous passwords both go through the EncryptedString Hibernate type rather
     * than a plain string mapping.
     */
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    @Basic
    @Column(name = "Password", nullable = false)
    private String password;

    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    @Basic
    @Column(name = "PasswordPrevious", nullable = false)
    private String passwordPrevious;

    /**
     * The volume and snapshot counts are non-null columns, so they need values before insert.
     */
    @Basic
    @Column(name = "VolumeCount", nullable = false)
    private Integer volumeCount;

    @Basic
    @Column(name = "SnapshotCount", nullable = false)
    private Integer snapshotCount;

    @Basic
    @Column(name = "Model")
    private String model;

    @Basic
    @Column(name = "SystemVersion")
    private String systemVersion;

    /**
     * The added and updated timestamps are Joda DateTime values mapped through a custom Hibernate
     * type, and both columns are nullable.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /** This indicates if modifications are allowed or not */
    @Basic
    @Column(name = "PreventModification", nullable = false)
    private Boolean preventModification;

    @Basic
    @Column(name = "DeviceType")
    private TYPE deviceType;


    /**
     * Commits an edit by copying the five tracked settings into their Previous fields; afterwards
     * areCriticalChanges returns false until one of them changes again.
     */
    public Hpe3ParDiscoveryItem applyEditChanges() {
        namePrevious = name;
        hostPrevious = host;
        portPrevious = port;
        usernamePrevious = username;
        passwordPrevious = password;
        return this;
    }

    /**
     * Undoes an uncommitted edit by copying the Previous values back; calling it right after
     * applyEditChanges changes nothing.
     */
    public Hpe3ParDiscoveryItem rollbackEditChanges() {
        name = namePrevious;
        host = hostPrevious;
        port = portPrevious;
        username = usernamePrevious;
        password = passwordPrevious;
        return this;
    }

    /**
     * Makes null-safe comparisons of host, port, username and password with their Previous values;
     * a name change alone does not count. For example, port 443 with portPrevious 8443 returns
     * true, while two null hosts compare as equal.
     */
    public boolean areCriticalChanges() {
        return ObjectUtils.notEqual(host, hostPrevious)
                || ObjectUtils.notEqual(port, portPrevious)
                || ObjectUtils.notEqual(username, usernamePrevious)
                || ObjectUtils.notEqual(password, passwordPrevious);
    }

    /**
     * Sets host and hostPrevious together, so the change is not seen as critical and a later
     * rollback keeps it.
     */
    public Hpe3ParDiscoveryItem setHostNoRollback(String host) {
        this.host = host;
        this.hostPrevious = host;
        return this;
    }

    @Override
    public Long getId() {
        return id;
    }

    public Hpe3ParDiscoveryItem setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public StateInfo getStateInfo() {
        return stateInfo;
    }

    public Hpe3ParDiscoveryItem setStateInfo(StateInfo stateInfo) {
        this.stateInfo = stateInfo;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public Hpe3ParDiscoveryItem setName(String name) {
        this.name = name;
        return this;
    }

    public String getNamePrevious() {
        return namePrevious;
    }

    public Hpe3ParDiscoveryItem setNamePrevious(String namePrevious) {
        this.namePrevious = namePrevious;
        return this;
    }

    public String getHost() {
        return host;
    }

    public Hpe3ParDiscoveryItem setHost(String host) {
        this.host = host;
        return this;
    }

    public String getHostPrevious() {
        return hostPrevious;
    }

    /**
     * Setting a Previous field directly moves the baseline that areCriticalChanges compares
     * against and rollbackEditChanges restores.
     */
    public Hpe3ParDiscoveryItem setHostPrevious(String hostPrevious) {
        this.hostPrevious = hostPrevious;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public Hpe3ParDiscoveryItem setPort(Integer port) {
        this.port = port;
        return this;
    }

    public Integer getPortPrevious() {
        return portPrevious;
    }

    public Hpe3ParDiscoveryItem setPortPrevious(Integer portPrevious) {
        this.portPrevious = portPrevious;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public Hpe3ParDiscoveryItem setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getUsernamePrevious() {
        return usernamePrevious;
    }

    public Hpe3ParDiscoveryItem setUsernamePrevious(String usernamePrevious) {
        this.usernamePrevious = usernamePrevious;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public Hpe3ParDiscoveryItem setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getPasswordPrevious() {
        return passwordPrevious;
    }

    public Hpe3ParDiscoveryItem setPasswordPrevious(String passwordPrevious) {
        this.passwordPrevious = passwordPrevious;
        return this;
    }

    public Integer getVolumeCount() {
        return volumeCount;
    }

    public Hpe3ParDiscoveryItem setVolumeCount(Integer volumeCount) {
        this.volumeCount = volumeCount;
        return this;
    }

    public Integer getSnapshotCount() {
        return snapshotCount;
    }

    public Hpe3ParDiscoveryItem setSnapshotCount(Integer snapshotCount) {
        this.snapshotCount = snapshotCount;
        return this;
    }

    public String getModel() {
        return model;
    }

    public Hpe3ParDiscoveryItem setModel(String model) {
        this.model = model;
        return this;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public Hpe3ParDiscoveryItem setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Hpe3ParDiscoveryItem setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Hpe3ParDiscoveryItem setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public Hpe3ParDiscoveryItem.TYPE getDeviceType() {
        return deviceType;
    }

    public Hpe3ParDiscoveryItem setDeviceType(final Hpe3ParDiscoveryItem.TYPE deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    @Override
    public boolean getPreventModification() {
        return preventModification;
    }

    public Hpe3ParDiscoveryItem setPreventModification(Boolean preventModification) {
        this.preventModification = preventModification;
        return this;
    }

    /**
     * Returns null, so a discovery item has no parent in the hierarchy.
     */
    @Override
    public Hierarchical getParent() {
        return null;
    }

    /**
     * Delegates to getCondition, which returns INACCESSIBLE when state info is missing or the
     * state is INACCESSIBLE or ERROR, and NORMAL otherwise. The result is whatever that
     * condition's isNormal reports.
     */
    @Override
    public boolean isAccessible() {
        return getCondition() != null && getCondition().isNormal();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        // the condition is derived from the state info, thus it cannot be set explicitly
        throw new FeatureNotSupportedException();
    }

    /**
     * Starts from NORMAL and only downgrades; any state other than INACCESSIBLE or ERROR leaves it
     * NORMAL.
     */
    @Override
    public Hierarchical.CONDITION getCondition() {
        Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
        if (stateInfo == null || Stateful.STATE.INACCESSIBLE.equals(stateInfo.getState()) || Stateful.STATE.ERROR
                .equals(stateInfo.getState())) {
            condition = Hierarchical.CONDITION.INACCESSIBLE;
        }
        return condition;
    }

    /**
     * A missing StateInfo reads as INACCESSIBLE, which matches how getCondition treats it.
     */
    @Override
    public Stateful.STATE getState() {
        return getStateInfo()==null? Stateful.STATE.INACCESSIBLE : getStateInfo().getState();
    }

    /**
     * Lists id, name, host, port, model, system version and device type; username, password, the
     * Previous fields and state info are left out.
     */
    @Override
    public String toString() {
        return "Hpe3ParDiscoveryItem" + "{" + "\n" +
                "id=" + id + ",\n" +
                " name='" + name + "'" + ",\n" +
                " host='" + host + "'" + ",\n" +
                " port=" + port + ",\n" +
                " model=" + model + ",\n" +
                " systemVersion=" + systemVersion + ",\n" +
                " deviceType=" + deviceType +
                "}";
    }

    /**
     * Wraps the device type's key as an I18nKey for event text; this requires deviceType to be
     * set, and throws otherwise.
     */
    public I18nKey getDeviceTypeName() {
        return Lang.toKey(getDeviceType().getName());
    }
}
