/*
 * Persists one physical machine to discover: its OS family, connection settings, tenant link,
 * timestamps and confirmation flags, plus a cascaded state info that decides getState and
 * getCondition. An edit is staged by setting the current fields. updateItem sets them and commits
 * at once, while a caller staging fields by hand chooses between applyEditChanges and
 * rollbackEditChanges. areCriticalChanges compares the current fields with their twins to tell
 * whether the connection changed. cloneInstance builds a tenant copy through updateItem, so every
 * copy starts committed. The condition comes from the state alone and cannot be set.
 */
package com.company.product.hypervisors.physical.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.DatetimeUtils;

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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Discovery item for one physical machine (Windows or Linux) reached through a transporter or agent. Each editable connection field has a
 * "Previous" twin holding the last applied value, so an edit can be checked with
 * areCriticalChanges, committed with applyEditChanges or undone with rollbackEditChanges.
 */
@Entity
@Table(name = "physical_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class PhysicalDiscoveryItem implements DiscoveryItem, CanAssignToTenant {


    /**
     * Equals the Java field name proxyTransporterVid, not its column name ProxyTransporterVid, and
     * HQL and criteria queries refer to the attribute by that field name.
     */
    public static final String PROXY_TRANSPORTER_COLUMN = "proxyTransporterVid";

    public enum TYPE {
        WINDOWS,
        LINUX
    }

    /**
     * Generated by the database on insert, so it stays null on a new or cloned item until that
     * item is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    @Getter
    @Setter
    @Accessors(chain = true, fluent = false)
    private Long id;

    @Basic
    @Column(name = "Type", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true, fluent = false)
    private TYPE type;

    /**
     * Loaded eagerly and persisted, merged and removed together with the item through
     * CascadeType.ALL. It has no Lombok accessors, and getState and getCondition treat null as
     * inaccessible.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private StateInfo stateInfo;

    @Basic
    @Column(name = "Name", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true, fluent = false)
    private String name;

    /**
     * Last applied name. areCriticalChanges ignores the name pair, so a rename alone is never
     * critical.
     */
    @Basic
    @Column(name = "NamePrevious", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true, fluent = false)
    private String namePrevious;

    @Basic
    @Column(name = "Host", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true, fluent = false)
    private String host;

    @Basic
    @Column(name = "HostPrevious", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true, fluent = false)
    private String hostPrevious;

    @Basic
    @Column(name = "SshPort", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true, fluent = false)
    private Integer sshPort;

    @Basic
    @Column(name = "SshPortPrevious", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true, fluent = false)
    private Integer sshPortPrevious;

    @Basic
    @Column(name = "Username", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true, fluent = false)
    private String username;

    @Basic
    @Column(name = "UsernamePrevious", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true, fluent = false)
    private String usernamePrevious;

    /**
     * Persisted through the custom EncryptedString Hibernate type, as is passwordPrevious, and
     * left out of toString.
     */
    @Basic
    @Column(name = "Password", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    @Getter
    @Setter
    @Accessors(chain = true, fluent = false)
    private String password;

    @Basic
    @Column(name = "PasswordPrevious", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    @Getter
    @Setter
    @Accessors(chain = true, fluent = false)
    private String passwordPrevious;

    /**
     * The vid of the master tenant's item this one was copied from (none on the master); read by the
     * discovery item list.
     */
    @Basic
    @Column(name = "MasterTenantVid")
    @Getter
    @Setter
    @Accessors(chain = true, fluent = false)
    private String masterTenantVid;

    /**
     * Stored as a millisecond long by PersistentDateTimeAsMillisLong, like updated and viewed;
     * cloneInstance sets it to the time of the copy.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    @Setter
    @Accessors(chain = true, fluent = false)
    private DateTime added;

    /**
     * Set to the current time by updateItem on every call, including the call made from
     * cloneInstance.
     */
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    @Setter
    @Accessors(chain = true, fluent = false)
    private DateTime updated;

    @Column(name = "Viewed")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    @Setter
    @Accessors(chain = true, fluent = false)
    private DateTime viewed;

    @Basic
    @Column(name = "PreventModification", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true, fluent = false)
    private Boolean preventModification;

    @Basic
    @Column(name = "ConfirmToProceed", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true, fluent = false)
    private Boolean confirmToProceed;

    /**
     * cloneInstance and rollbackEditChanges set this to true and confirmToProceed to false;
     * applyEditChanges leaves both as they are.
     */
    @Basic
    @Column(name = "Confirmed", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true, fluent = false)
    private Boolean confirmed;

    @Basic
    @Column(name = "ConfirmReason")
    @Getter
    @Setter
    @Accessors(chain = true, fluent = false)
    private CommonConstants.CONFIRM_REASON confirmReason;

    /**
     * Vid of a stored credential used instead of username and password; null when these are set
     * on the item itself.
     */
    @Basic
    @Column(name = "CredentialVid")
    @Getter
    @Setter
    @Accessors(chain = true, fluent = false)
    private String credentialVid;

    /**
     * Unlike the name, host, port, user and password twins, this column and the agent and proxy
     * twins are nullable. ObjectUtils.notEqual treats two nulls as equal.
     */
    @Basic
    @Column(name = "CredentialVidPrevious")
    @Getter
    @Setter
    @Accessors(chain = true, fluent = false)
    private String credentialVidPrevious;

    /**
     * Use the agent already installed on the machine instead of deploying one.
     */
    @Basic
    @Column(name = "UseExistingAgent")
    @Getter
    @Setter
    @Accessors(chain = true, fluent = false)
    private Boolean useExistingAgent;

    @Basic
    @Column(name = "UseExistingAgentPrevious")
    @Getter
    @Setter
    @Accessors(chain = true, fluent = false)
    private Boolean useExistingAgentPrevious;

    @Basic
    @Column(name = "ProxyTransporterVid")
    @Getter
    @Setter
    @Accessors(chain = true, fluent = false)
    private String proxyTransporterVid;

    /**
     * Has no Lombok setter; the explicit setter below overrides the DiscoveryItem method and
     * returns this.
     */
    @Basic
    @Column(name = "ProxyTransporterVidPrevious", nullable = true)
    @Getter
    @Accessors(chain = true, fluent = false)
    private String proxyTransporterVidPrevious;

    /**
     * A tenant's copy of this item, pointing at it through masterTenantVid, with a copy of its
     * state.
     */
    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        // Starts from this item's type and from stateInfo.cloneInstance() rather than the same
        // state info reference. The copy gets added set to now, no modification lock, and
        // confirmation already given.
        PhysicalDiscoveryItem item = new PhysicalDiscoveryItem()
                .setType(type)
                .setStateInfo(stateInfo.cloneInstance())
                .setAdded(DatetimeUtils.getCurrentDatetime())
                .setPreventModification(false)
                .setConfirmToProceed(false)
                .setConfirmed(true)
                .setMasterTenantVid(masterTenantVid);
        // updateItem copies this item's connection fields and commits them, so every Previous twin
        // of the copy equals its current field and areCriticalChanges is false.
        return item.updateItem(this);
    }

    /**
     * Takes the connection fields of newItem (a PhysicalDiscoveryItem) as applied values.
     */
    @Override
    public Identifiable updateItem(Identifiable newItem) {
        // The cast throws ClassCastException for any other Identifiable.
        PhysicalDiscoveryItem item = (PhysicalDiscoveryItem) newItem;
        // Type, state info, tenant link and confirmation flags are not copied; only the connection
        // fields, the name and updated change.
        setName(item.getName())
                .setHost(item.getHost())
                .setSshPort(item.getSshPort())
                .setUsername(item.getUsername())
                .setPassword(item.getPassword())
                .setCredentialVid(item.getCredentialVid())
                .setUseExistingAgent(item.getUseExistingAgent())
                .setProxyTransporterVid(item.getProxyTransporterVid())
                .setUpdated(DatetimeUtils.getCurrentDatetime());
        // Committing here makes the copied values the rollback point, so a later
        // rollbackEditChanges returns to them and not to the values held before this call.
        return applyEditChanges();
    }

    /**
     * Commits the current edit by copying the connection fields into their "Previous" twins,
     * after which areCriticalChanges returns false. Flags such as confirmed are left unchanged.
     */
    public PhysicalDiscoveryItem applyEditChanges() {
        // These eight fields are copied here, restored by rollbackEditChanges and, except for the
        // name, compared by areCriticalChanges; a new connection field needs the same handling in
        // all three methods to keep them in step.
        namePrevious = name;
        hostPrevious = host;
                sshPortPrevious = sshPort;
        usernamePrevious = username;
        passwordPrevious = password;
        credentialVidPrevious = credentialVid;
        useExistingAgentPrevious = useExistingAgent;
        proxyTransporterVidPrevious = (proxyTransporterVid);
        return this;
    }

    /**
     * Restores the same fields from their "Previous" twins. Unlike applyEditChanges, it also
     * resets the confirmation flags and the host-in-cluster alarm flag.
     */
    public PhysicalDiscoveryItem rollbackEditChanges() {
        name = namePrevious;
        host = hostPrevious;
                sshPort = sshPortPrevious;
        username = usernamePrevious;
        password = passwordPrevious;

        // Clears any pending request for confirmation, so a rolled-back item no longer waits for
        // confirmation to proceed.
        confirmToProceed = false;
        confirmed = true;


        credentialVid = credentialVidPrevious;
        useExistingAgent = useExistingAgentPrevious;
        proxyTransporterVid = (proxyTransporterVidPrevious);
        return this;
    }

    /**
     * Null-safe comparison of each connection field except the name with its twin. For example,
     * changing sshPort from 22 to 2222 makes this true until applyEditChanges copies 2222 or
     * rollbackEditChanges restores 22.
     */
    public boolean areCriticalChanges() {
        return ObjectUtils.notEqual(host, hostPrevious)
                || ObjectUtils.notEqual(sshPort, sshPortPrevious)
                || ObjectUtils.notEqual(username, usernamePrevious) || ObjectUtils.notEqual(password, passwordPrevious)
                || ObjectUtils.notEqual(credentialVid, credentialVidPrevious)
                || ObjectUtils.notEqual(useExistingAgent, useExistingAgentPrevious)
                || ObjectUtils.notEqual(proxyTransporterVid, proxyTransporterVidPrevious);
    }

    @Override
    public StateInfo getStateInfo() {
        return stateInfo;
    }

    public PhysicalDiscoveryItem setStateInfo(StateInfo stateInfo) {
        this.stateInfo = stateInfo;
        return this;
    }

    @Override
    public Stateful.STATE getState() {
        // A missing state info reads as INACCESSIBLE instead of throwing.
        return getStateInfo() == null ? Stateful.STATE.INACCESSIBLE : getStateInfo().getState();
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Sets host and its twin together, so the change is neither critical nor undone by
     * rollbackEditChanges.
     */
    public PhysicalDiscoveryItem setHostNoRollback(String host) {
        this.host = host;
        this.hostPrevious = host;
        return this;
    }

    @Override
    public boolean getPreventModification() {
        // Unboxes the Boolean field, so it throws NullPointerException when the field is null; the
        // column is non-null and cloneInstance sets false.
        return preventModification;
    }

    @Override
    public Hierarchical getParent() {
        // The item reports no parent in the hierarchy.
        return null;
    }

    @Override
    public boolean isAccessible() {
        // True only for NORMAL, which getCondition returns unless the state info is missing or its
        // state is INACCESSIBLE or ERROR.
        return getCondition() != null && getCondition().isNormal();
    }

    @Override
    public void setCondition(final Hierarchical.CONDITION condition) {
        // The condition is derived from the state info in getCondition, so every call to this
        // setter throws.
        throw new FeatureNotSupportedException();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
        // Any other state, including a null state inside an existing state info, leaves the
        // condition NORMAL.
        if (stateInfo == null || Stateful.STATE.INACCESSIBLE.equals(stateInfo.getState()) || Stateful.STATE.ERROR.equals(stateInfo.getState())) {
            condition = Hierarchical.CONDITION.INACCESSIBLE;
        }
        return condition;
    }

    @Override
    public String getProxyTransporterVid() {
        return proxyTransporterVid;
    }

    @Override
    public PhysicalDiscoveryItem setProxyTransporterVid(String proxyTransporterVid) {
        this.proxyTransporterVid = proxyTransporterVid;
        return this;
    }

    public String getProxyTransporterVidPrevious() {
        return proxyTransporterVidPrevious;
    }

    @Override
    public PhysicalDiscoveryItem setProxyTransporterVidPrevious(String proxyTransporterVidPrevious) {
        this.proxyTransporterVidPrevious = proxyTransporterVidPrevious;
        return this;
    }

    @Override
    public boolean hasProxyTransporter() {
        // Looks only at the current value, so a staged but uncommitted proxy change already
        // counts.
        return proxyTransporterVid != null;
    }

    @Override
    public String toString() {
        // Shows only host, port and OS family; the name, user, password and credential fields are
        // left out.
        return "Host='" + host + "', sshPort=" + sshPort + ", type=" + type;
    }
}
