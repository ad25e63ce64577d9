/*
 * Persists one discovered storage device: its connection settings, counters, model and version,
 * adapted to the discovery-item interface. Name, host, port, username and password each have a
 * stored previous copy. applyEditChanges copies the current values into that copy,
 * rollbackEditChanges restores from it, and isCriticalChanges compares the two. Health is not
 * stored here. It comes from the eagerly loaded, cascaded state-info row that the constructor
 * creates, and getState, getCondition and isAccessible all read it, treating a missing row as
 * inaccessible.
 */
package com.company.product.hypervisors.nimble.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;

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

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

@Getter
@Setter
@Accessors(chain = true)
@Entity
@Table(name = "hpenimble_DiscoveryItems")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class HpeNimbleDiscoveryItem implements DiscoveryItem {

    /**
     * Equals the Java field name host, not the database column name Host.
     */
    public static final String HOST_COLUMN = "host";

    /**
     * Each constant carries a message key, which getDeviceTypeName resolves through Lang.
     */
    public enum TYPE {
        HPE_NIMBLE("name.hpenimble.name"),
        HPE_ALLETRA_5000_6000("name.hpealletra5000_6000.name"),
        UNKNOWN("name.hpe.storagedevice");

        @Getter
        private final String name;

        TYPE(String name) {
            this.name = name;
        }
    }
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "Name", nullable = false)
    private String name;

    @Column(name = "Host", nullable = false)
    private String host;

    @Column(name = "Port", nullable = false)
    private Integer port;

    @Column(name = "UserName", nullable = false)
    private String username;

    /**
     * Persisted through the custom Hibernate type named here; passwordPrevious uses the same type.
     */
    @Column(name = "Password", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    /**
     * Cascade ALL makes persist, merge and delete on this item also apply to its state info. The
     * join column is non-null, and the constructor supplies a fresh instance so a new item meets
     * that rule.
     */
    @SuppressWarnings("squid:MissingDeprecatedCheck")
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private HpeNimbleStateInfo stateInfo;

    @Basic
    @Column(name = "PreventModification", nullable = false)
    private boolean preventModification;

    /**
     * Both counters start at 0 so that a new row meets the non-null constraint.
     */
    @Column(name = "VolumeCount", nullable = false)
    private Integer volumeCount = 0;

    @Column(name = "SnapshotCount", nullable = false)
    private Integer snapshotCount = 0;

    @Basic
    @Column(name = "Model")
    private String model;

    /**
     * The previous-value fields have no Lombok setter, so in code only applyEditChanges writes
     * them. Their columns are non-null, so applyEditChanges must run before a new item is first
     * persisted.
     */
    @Setter(AccessLevel.NONE)
    @Column(name = "NamePrevious", nullable = false)
    private String namePrevious;

    @Setter(AccessLevel.NONE)
    @Column(name = "HostPrevious", nullable = false)
    private String hostPrevious;

    @Setter(AccessLevel.NONE)
    @Column(name = "PortPrevious", nullable = false)
    private Integer portPrevious;

    @Setter(AccessLevel.NONE)
    @Column(name = "UserNamePrevious", nullable = false)
    private String usernamePrevious;

    @Setter(AccessLevel.NONE)
    @Column(name = "PasswordPrevious", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String passwordPrevious;

    @Column(name = "SystemVersion")
    private String systemVersion;

    /**
     * Nullable column, but getDeviceTypeName calls getName on it and so needs it set.
     */
    @Basic
    @Column(name = "DeviceType")
    private TYPE deviceType;

    public HpeNimbleDiscoveryItem() {
        stateInfo = new HpeNimbleStateInfo();
    }
    @Override
    public Hierarchical getParent() {
        return null;
    }

    @Override
    public boolean isAccessible() {
        return getCondition().isNormal();
    }

    /**
     * No state info, or a state of INACCESSIBLE or ERROR, gives INACCESSIBLE. Every other state
     * gives NORMAL.
     */
    @Override
    public CONDITION getCondition() {
        if(stateInfo == null ||
                Stateful.STATE.INACCESSIBLE.equals(stateInfo.getState()) ||
                Stateful.STATE.ERROR.equals(stateInfo.getState())) {
            return CONDITION.INACCESSIBLE;
        } else {
            return CONDITION.NORMAL;
        }
    }

    /**
     * Condition is always derived from the state info, so setting it directly throws.
     */
    @Override
    public void setCondition(CONDITION condition) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public Stateful.STATE getState() {
        return stateInfo == null ? Stateful.STATE.INACCESSIBLE : stateInfo.getState();
    }

    @Override
    public boolean getPreventModification() {
        return preventModification;
    }

    /**
     * Marks the current connection values as the committed baseline. Later edits are then rolled
     * back to, or compared with, these values.
     */
    public HpeNimbleDiscoveryItem applyEditChanges() {
        namePrevious = name;
        hostPrevious = host;
        portPrevious = port;
        usernamePrevious = username;
        passwordPrevious = password;
        return this;
    }

    /**
     * Restores all five connection fields from the baseline, so any uncommitted edit to them is
     * lost.
     */
    public HpeNimbleDiscoveryItem rollbackEditChanges() {
        name = namePrevious;
        host = hostPrevious;
        port = portPrevious;
        username = usernamePrevious;
        password = passwordPrevious;
        return this;
    }

    /**
     * Name is not compared, so a rename alone returns false. Example: host "a" with hostPrevious
     * "a", and port 23 with portPrevious 22, returns true. ObjectUtils.notEqual treats two nulls
     * as equal.
     */
    public boolean isCriticalChanges() {
        return ObjectUtils.notEqual(host, hostPrevious) ||
                ObjectUtils.notEqual(port, portPrevious) ||
                ObjectUtils.notEqual(username, usernamePrevious) ||
                ObjectUtils.notEqual(password, passwordPrevious);
    }

    public String getDeviceTypeName() {
        return Lang.get(getDeviceType().getName());
    }
}
