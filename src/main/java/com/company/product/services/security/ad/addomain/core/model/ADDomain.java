/*
 * JPA entity, mapped by field to table ADDomains with a read-write Hibernate second-level cache,
 * that holds the settings of one Active Directory domain connection: credentials, preferred DC,
 * groups, LDAPS flag, refresh interval, timestamps, lifecycle and connection state, and one owned
 * alert. Every setter returns this, so values can be chained, as in new
 * ADDomain().setName(n).setState(STATE.ENABLED). Identifiable and LicensedAware are served through
 * getId, getName and getDisabledByUnsupportedLicense.
 */
package com.company.product.services.security.ad.addomain.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Alert;
import com.company.product.services.licensing.instrumentation.LicensedAware;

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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * AD Configuration Entity
 */
@Entity
@Table(name = "ADDomains")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ADDomain implements Identifiable, LicensedAware {

    /**
     * Attribute names for queries; DOMAIN_FIELD and STATE_FIELD equal the Java field names
     * domainName and state, not the column names, and STATE_FIELD is what the facade filters on.
     */
    public static final String DOMAIN_FIELD = "domainName";
    public static final String STATE_FIELD = "state";
    public static final String DOMAIN_ID = "id";

    public enum STATE {
        ENABLED,
        DELETED,
        DISABLED
    }

    /**
     * Stored by ordinal like STATE, in a nullable column, so a null here is distinct from NONE.
     */
    public enum CONNECTION_STATE {
        NONE,
        CONNECTED,
        DISCONNECTED
    }

    /**
     * Assigned by the database identity column on insert; null on an instance that has not been
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;

    @Basic
    @Column(name = "Name")
    private String name;

    @Basic
    @Column(name = "PreferredDC")
    private String preferredDc;

    @Basic
    @Column(name = "DomainName", nullable = false)
    private String domainName;

    @Basic
    @Column(name = "UserName", nullable = false)
    private String userName;

    /**
     * Read and written through a custom Hibernate type instead of a plain string mapping; toString
     * leaves this field out.
     */
    @Basic
    @Column(name = "Password", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    /**
     * The Java name differs from its column, PreferredGroups; queries by attribute must use
     * integratedGroups.
     */
    @Basic
    @Column(name = "PreferredGroups")
    private String integratedGroups;

    @Basic
    @Column(name = "useldaps", nullable = false)
    private boolean useLdaps;

    /**
     * Primitive int, so it reads 0 until set.
     */
    @Basic
    @Column(name = "RefreshInMinutes", nullable = false)
    private int refreshInMinutes;

    /**
     * The facade sorts enabled domains by this value when more than one exists, so it must be set
     * on every such row.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "ConnectionState", nullable = true)
    private CONNECTION_STATE connectionState;

    /**
     * The domain owns its alert: all operations cascade, it loads together with the domain, and
     * orphanRemoval deletes the old alert row when it is replaced or set to null.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "AlertId", nullable = true)
    private Alert alert;

    /**
     * Starts as false on new instances because the column is not nullable; the boxed setter still
     * accepts null.
     */
    @Basic
    @Column(name = "IsDisabledByUnsupportedLicense", nullable = false)
    private Boolean isDisabledByUnsupportedLicense = false;

    @Override
    public Long getId() {
        return id;
    }

    public ADDomain setId(Long id) {
        this.id = id;
        return this;
    }

    public STATE getState() {
        return state;
    }

    public ADDomain setState(STATE state) {
        this.state = state;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public ADDomain setName(String name) {
        this.name = name;
        return this;
    }

    public String getPreferredDc() {
        return preferredDc;
    }

    public ADDomain setPreferredDc(String preferredDc) {
        this.preferredDc = preferredDc;
        return this;
    }

    public String getDomainName() {
        return domainName;
    }

    public ADDomain setDomainName(String domainName) {
        this.domainName = domainName;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public ADDomain setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public ADDomain setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getIntegratedGroups() {
        return integratedGroups;
    }

    public ADDomain setIntegratedGroups(String integratedGroups) {
        this.integratedGroups = integratedGroups;
        return this;
    }

    public boolean isUseLdaps() {
        return useLdaps;
    }

    public ADDomain setUseLdaps(boolean useLdaps) {
        this.useLdaps = useLdaps;
        return this;
    }

    public int getRefreshInMinutes() {
        return refreshInMinutes;
    }

    public ADDomain setRefreshInMinutes(int refreshInMinutes) {
        this.refreshInMinutes = refreshInMinutes;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public ADDomain setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public ADDomain setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public CONNECTION_STATE getConnectionState() {
        return connectionState;
    }

    public ADDomain setConnectionState(CONNECTION_STATE connectionState) {
        this.connectionState = connectionState;
        return this;
    }

    public Alert getAlert() {
        return alert;
    }

    public ADDomain setAlert(Alert alert) {
        this.alert = alert;
        return this;
    }

    @Override
    public Boolean getDisabledByUnsupportedLicense() {
        return isDisabledByUnsupportedLicense;
    }

    public ADDomain setDisabledByUnsupportedLicense(Boolean disabledByUnsupportedLicense) {
        isDisabledByUnsupportedLicense = disabledByUnsupportedLicense;
        return this;
    }

    /**
     * Dereferences state, so it throws NullPointerException when state is unset; DELETED and
     * ENABLED both yield false.
     */
    public boolean isDisabled() {
        return state.equals(STATE.DISABLED);
    }

    /**
     * Multi-line text with id, states, names, DC, user and refresh interval only; password,
     * groups, alert, timestamps and the license flag are not shown.
     */
    @Override
    public String toString() {
        return "ADDomain{" +
                "\nid=" + id +
                ",\n state=" + state +
                ",\n connectionState=" + connectionState +
                ",\n name='" + name + '\'' +
                ",\n preferredDc='" + preferredDc + '\'' +
                ",\n domainName='" + domainName + '\'' +
                ",\n userName='" + userName + '\'' +
                ",\n refreshInMinutes=" + refreshInMinutes +
                '}';
    }
}
