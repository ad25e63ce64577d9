/*
 * Persists one VMware discovery target (a vCenter or ESX host, per TYPE) as a cached JPA entity
 * with its connection details, license editions, tenant, optional proxy transporter and an owned
 * StateInfo. Each editable connection field has a "Previous" twin: applyEditChanges copies current
 * values into the twins, rollbackEditChanges copies them back, and areCriticalChanges compares the
 * two sets to decide whether an edit needs confirmation. Accessibility and condition are derived
 * from StateInfo and cannot be set directly, while changeState rewrites that StateInfo for
 * refresh, failure or success. cloneInstance and updateItem both route through the private update,
 * which ends by calling applyEditChanges, so a copied or updated item starts with current and
 * previous values equal.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.AssignedDiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.ReconciliableProxyDiscoveryItem;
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

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "vmware_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VmwareDiscoveryItem implements DiscoveryItem, AssignedDiscoveryItem, CanAssignToTenant, ReconciliableProxyDiscoveryItem {

    /**
     * Each value equals the name of the matching Java field, not the capitalized database column
     * name.
     */
    public static final String PROXY_TRANSPORTER_COLUMN = "proxyTransporterVid";
    public static final String LICENSE_EDITIONS_COLUMN = "licenseEditions";
    public static final String MASTER_TENANT_VID_COLUMN = "masterTenantVid";

    public enum TYPE {
        VC, ESX
    }

    /**
     * Filled by the database on insert, so it stays null on a new or cloned instance until it is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY) //autoincrement
    @Column(name = "Id")
    private Long id;

    /**
     * The StateInfo row is owned by this item: cascade ALL saves and deletes it together with the
     * item, and EAGER loading means getState and getCondition can read it without a lazy fetch.
     */
    @OneToOne(cascade = {CascadeType.ALL}, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private StateInfo stateInfo;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * The non-null "Previous" columns must be populated before the first save; applyEditChanges,
     * reached through update, is what fills them.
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
     * Both the current and the previous password pass through the custom encrypted string type
     * when written to and read from the column.
     */
    @Basic
    @Column(name = "Password", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Basic
    @Column(name = "PasswordPrevious", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String passwordPrevious;

    /**
     * Holds the edition list joined with ":"; setLicenseEditions stores "" for none, never null.
     */
    @Basic
    @Column(name = "LicenseEditions", nullable = false, length = 2048)
    private String licenseEditions;    

    /**
     * Stored as epoch milliseconds through the custom date type.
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
     * Must be non-null before getPreventModification is called, because that getter unboxes it
     * into a primitive boolean.
     */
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
    @Column(name = "Esx5plusIsManagedByVcAlarmShown", nullable = false)
    private Boolean esx5plusIsManagedByVcAlarmShown;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;
    
    @Basic
    @Column(name = "ProxyTransporterVid")
    private String proxyTransporterVid;

    @Basic
    @Column(name = "proxyTransporterVidPrevious", nullable = true)
    private String proxyTransporterVidPrevious;

    @Basic
    @Column(name = "type", nullable = true)
    private TYPE type;

    /**
     * should be called after edit changes were commited so hostInfo may be saved to database normally
     */
    public VmwareDiscoveryItem applyEditChanges() {
        // Name is saved here too, but areCriticalChanges never compares it, and license editions
        // have no previous twin at all.
        namePrevious = name;
        hostPrevious = host;
        portPrevious = port;
        usernamePrevious = username;
        passwordPrevious = password;
        proxyTransporterVidPrevious = this.proxyTransporterVid;
        return this;
    }

    /**
     * should be called after edit was rollback so hostInfo may be saved to database normally with previous version
     */
    public VmwareDiscoveryItem rollbackEditChanges() {
        name = namePrevious;
        host = hostPrevious;
        port = portPrevious;
        username = usernamePrevious;
        password = passwordPrevious;
        // Besides restoring values, rollback resets the confirmation flags: no confirmation
        // pending, the item counts as confirmed, and the ESX-managed-by-vCenter alarm is marked as
        // not shown.
        confirmToProceed = false;
        confirmed = true;
        esx5plusIsManagedByVcAlarmShown = false;
        proxyTransporterVid = proxyTransporterVidPrevious;
        return this;
    }

    
    /**
     * Used in editing of hostInfo's to determine if confirmation is needed when editing hostInfo's host, port, credentials or proxy transporter
     * @return true - if editing hostInfo's host, port, credentials or proxy transporter are changed compared to previous version of hostInfo
     */
    public boolean areCriticalChanges() {
        // ObjectUtils.notEqual treats two nulls as equal and null versus a value as different; for
        // example changing host from "a" to "b" with port still 443 and 443 returns true, while a
        // rename alone returns false.
        return ObjectUtils.notEqual(host, hostPrevious) //host was changed
                || ObjectUtils.notEqual(port, portPrevious) //port was changed
                || ObjectUtils.notEqual(username, usernamePrevious) //username was changed
                || ObjectUtils.notEqual(password, passwordPrevious) //password was changed
                || ObjectUtils.notEqual(proxyTransporterVid, proxyTransporterVidPrevious); //proxy transporter was changed
    }
    
    @Override
    public StateInfo getStateInfo() {
        return stateInfo;
    }

    public VmwareDiscoveryItem setStateInfo(StateInfo stateInfo) {
        this.stateInfo = stateInfo;
        return this;
    }

    @Override
    public Stateful.STATE getState() {
        // A missing StateInfo is reported as INACCESSIBLE rather than failing.
        return getStateInfo() == null ? Stateful.STATE.INACCESSIBLE : getStateInfo().getState();
    }

    public List<String> getLicenseEditions() {
        // "A:B" yields [A, B]; StringUtils.split drops empty tokens, so "A::B" also yields [A, B],
        // and the returned list is fixed-size.
        return  licenseEditions.isEmpty() ? Collections.emptyList() : Arrays.asList(StringUtils.split(licenseEditions, ":"));
    }

    public VmwareDiscoveryItem setLicenseEditions(Collection<String> licenseEditions) {
        // Null or empty input becomes "", otherwise elements are joined by ":", e.g. [X, Y]
        // becomes "X:Y"; an element that itself contains ":" would be read back as two editions.
        this.licenseEditions = licenseEditions == null || licenseEditions.size() == 0 ? "" : StringUtils.join(licenseEditions.iterator(), ":");
        return this;
    }

    @Override
    public Long getId() {
        return id;
    }

    public VmwareDiscoveryItem setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public VmwareDiscoveryItem setName(String name) {
        this.name = name;
        return this;
    }

    public String getHost() {
        return host;
    }

    public VmwareDiscoveryItem setHost(String host) {
        this.host = host;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public VmwareDiscoveryItem setPort(Integer port) {
        this.port = port;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public VmwareDiscoveryItem setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public VmwareDiscoveryItem setPassword(String password) {
        this.password = password;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public VmwareDiscoveryItem setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public VmwareDiscoveryItem setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public DateTime getViewed() {
        return viewed;
    }

    public VmwareDiscoveryItem setViewed(DateTime viewed) {
        this.viewed = viewed;
        return this;
    }

    @Override
    public boolean getPreventModification() {
        return preventModification;
    }

    public VmwareDiscoveryItem setPreventModification(Boolean preventModification) {
        this.preventModification = preventModification;
        return this;
    }

    public Boolean getConfirmToProceed() {
        return confirmToProceed;
    }

    public VmwareDiscoveryItem setConfirmToProceed(Boolean confirmToProceed) {
        this.confirmToProceed = confirmToProceed;
        return this;
    }

    public Boolean getConfirmed() {
        return confirmed;
    }

    public VmwareDiscoveryItem setConfirmed(Boolean confirmed) {
        this.confirmed = confirmed;
        return this;
    }

    public Boolean getEsx5plusIsManagedByVcAlarmShown() {
        return esx5plusIsManagedByVcAlarmShown;
    }

    public VmwareDiscoveryItem setEsx5plusIsManagedByVcAlarmShown(Boolean esx5plusIsManagedByVcAlarmShown) {
        this.esx5plusIsManagedByVcAlarmShown = esx5plusIsManagedByVcAlarmShown;
        return this;
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public VmwareDiscoveryItem setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }
    
    @Override
    public Hierarchical getParent() {
        // A discovery item is treated as a root of the hierarchy, with no parent.
        return null;
    }

    @Override
    public boolean isAccessible() {
        // True only when the derived condition is NORMAL, i.e. StateInfo exists and its state is
        // neither INACCESSIBLE nor ERROR.
        return getCondition() != null && getCondition().isNormal();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        // Condition is always computed from StateInfo, so setting it is rejected.
        throw new FeatureNotSupportedException();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
        // Any state other than INACCESSIBLE or ERROR, including a null state on an existing
        // StateInfo, leaves the condition NORMAL.
        if (stateInfo == null || Stateful.STATE.INACCESSIBLE.equals(stateInfo.getState()) || Stateful.STATE.ERROR.equals(stateInfo.getState())) {
            condition = Hierarchical.CONDITION.INACCESSIBLE;
        }
        return condition;
    }

    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        // The copy gets its own StateInfo clone, a fresh added time, modification allowed and the
        // given tenant; id is not copied, so saving it creates a new row. Requires a non-null
        // stateInfo.
        VmwareDiscoveryItem discoveryItem = new VmwareDiscoveryItem()
                .setStateInfo(stateInfo.cloneInstance())
                .setAdded(DatetimeUtils.getCurrentDatetime())
                .setPreventModification(false)
                .setMasterTenantVid(masterTenantVid);
        // On the fresh instance both proxy fields are still null, so update copies them from this
        // item.
        discoveryItem.update(this);
        return discoveryItem;
    }

    @Override
    public Identifiable updateItem(Identifiable newItem) {
        // Only accepts another VmwareDiscoveryItem; any other Identifiable fails the cast with
        // ClassCastException.
        update((VmwareDiscoveryItem) newItem);
        return this;
    }

    @Override
    public void changeState(boolean refresh, boolean setInaccessible, Alert newAlert) {
        // refresh takes priority over setInaccessible; the last branch, with both false, marks the
        // item OK.
        if (refresh) {
            getStateInfo().setStatus(StateInfo.STATUS.UPDATING);
            getStateInfo().setAlert(null);
        } else if (setInaccessible) {
            // An existing alert object is kept and its title, description and error code are
            // overwritten, so newAlert must be non-null in that case; with no alert yet, newAlert
            // is stored as given.
            getStateInfo().setState(Stateful.STATE.INACCESSIBLE).setStatus(StateInfo.STATUS.NONE).setProgress(0);
            // replace alert with new/latest
            if (stateInfo.getAlert() != null) {
                stateInfo.getAlert().setTitle(newAlert.getTitle()).setDescription(newAlert.getDescription()).setErrorCode(newAlert.getErrorCode());
            } else {
                stateInfo.setAlert(newAlert);
            }
        } else {
            // Success also clears the change status and progress, so hasPendingChanges then
            // reports false.
            getStateInfo().setState(Stateful.STATE.OK).setStatus(StateInfo.STATUS.NONE).setChangeStatus(StateInfo.CHANGE_STATUS.NONE).setProgress(0);
            getStateInfo().setAlert(null);
        }
    }

    private void update(VmwareDiscoveryItem newItem) {
        // Copies connection data, flags, viewed time, license editions and type, and stamps
        // updated with the current time; id, stateInfo, added, preventModification and
        // masterTenantVid are left as they are.
        setName(newItem.getName())
                .setHost(newItem.getHost())
                .setUsername(newItem.getUsername())
                .setPassword(newItem.getPassword())
                .setPort(newItem.getPort())
                .setConfirmed(newItem.getConfirmed())
                .setConfirmToProceed(newItem.getConfirmToProceed())
                .setViewed(newItem.getViewed())
                .setEsx5plusIsManagedByVcAlarmShown(newItem.getEsx5plusIsManagedByVcAlarmShown())
                .setUpdated(DatetimeUtils.getCurrentDatetime())
                .setLicenseEditions(newItem.getLicenseEditions())
                .setType(newItem.getType());

        // Proxy fields are only filled while still null, so an existing proxy assignment on this
        // item is not replaced by the incoming one.
        if (this.proxyTransporterVid == null) {
            this.setProxyTransporterVid(newItem.getProxyTransporterVid());
        }
        if (this.proxyTransporterVidPrevious == null) {
            this.setProxyTransporterVidPrevious(newItem.getProxyTransporterVidPrevious());
        }

        // Makes every previous twin equal to the current value, so areCriticalChanges returns
        // false right after an update or clone.
        applyEditChanges();
    }

    @Override
    public String getProxyTransporterVid() {
        return this.proxyTransporterVid;
    }

    @Override
    public VmwareDiscoveryItem setProxyTransporterVid(String proxyTransporterVid) {
        this.proxyTransporterVid = proxyTransporterVid;
        return this;
    }

    @Override
    public String getProxyTransporterVidPrevious() {
        return this.proxyTransporterVidPrevious;
    }
    
    @Override
    public boolean hasPendingChanges() {
        // A missing StateInfo or change status counts as having no pending changes.
        StateInfo stateInfo = getStateInfo();
        return (stateInfo != null
        		&& stateInfo.getChangeStatus() != null
        		&& stateInfo.getChangeStatus().hasChanges());
    }

    @Override
    public VmwareDiscoveryItem setProxyTransporterVidPrevious(String proxyTransporterVidPrevious) {
        this.proxyTransporterVidPrevious = proxyTransporterVidPrevious;
        return this;
    }

    @Override
    public boolean hasProxyTransporter() {
        // The proxy is considered present purely by a non-null vid, without checking the previous
        // value.
        return this.proxyTransporterVid != null;
    }

    public TYPE getType() {
        return type;
    }

    public VmwareDiscoveryItem setType(final TYPE type) {
        this.type = type;

        return this;
    }

    @Override
    public String toString() {
        // Only name, host, tenant and proxy vid are printed; port, username and password are left
        // out.
        return "VmwareDiscoveryItem{" +
                "name='" + name + '\'' +
                ", host='" + host + '\'' +
                ", masterTenantVid='" + masterTenantVid + '\'' +
                ", proxyTransporterVid='" + proxyTransporterVid + '\'' +
                '}';
    }
}
