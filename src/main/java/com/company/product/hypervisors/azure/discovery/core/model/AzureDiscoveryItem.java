/*
 * Holds the connection settings of one Azure storage discovery item as a Hibernate entity,
 * together with a second set of fields that keeps the last accepted value of each setting. Callers
 * edit the current fields, compare them with the previous set through areCriticalChanges, and then
 * either applyEditChanges to accept them or rollbackEditChanges to restore the previous values.
 * The item is the root of the hierarchy that AzureBlobContainer hangs from. Its state and
 * accessibility come from a StateInfo row that is saved and loaded with it, and the client id and
 * secret, with their previous values, are mapped through an encrypted string type.
 */
package com.company.product.hypervisors.azure.discovery.core.model;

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
@Table(name = "azure_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class AzureDiscoveryItem implements DiscoveryItem {

    /**
     * These hold Java field names rather than the mapped column names: TENANT_ID_COLUMN is
     * "tenantId", while the column it maps to is "TenantId".
     */
    public static final String TENANT_ID_COLUMN = "tenantId";
    public static final String CLIENT_ID_COLUMN = "clientId";
    public static final String STORAGE_ACCOUNT_COLUMN = "storageAccount";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Every persistence operation cascades to the state info, and it is fetched eagerly, so
     * getState reads it without another query; the join column is non-null, so an item must be
     * saved with a state info.
     */
    @OneToOne(cascade = {CascadeType.ALL}, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private StateInfo stateInfo;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Each Previous field mirrors a current field and holds the value last accepted by
     * applyEditChanges; areCriticalChanges compares against these fields and rollbackEditChanges
     * restores from them.
     */
    @Basic
    @Column(name = "NamePrevious", nullable = false)
    private String namePrevious;

    @Basic
    @Column(name = "StorageAccount", nullable = false)
    private String storageAccount;

    @Basic
    @Column(name = "StorageAccountPrevious", nullable = false)
    private String storageAccountPrevious;

    @Basic
    @Column(name = "TenantId", nullable = false)
    private String tenantId;

    @Basic
    @Column(name = "TenantIdPrevious", nullable = false)
    private String tenantIdPrevious;

    @Basic
    @Column(name = "ClientId", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String clientId;

    @Basic
    @Column(name = "ClientIdPrevious", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String clientIdPrevious;

    @Basic
    @Column(name = "ClientSecret", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String clientSecret;

    @Basic
    @Column(name = "ClientSecretPrevious", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String clientSecretPrevious;

    /**
     * Unlike the string settings, the type and tier columns are nullable, and both are stored by
     * ordinal because no Enumerated mapping is given.
     */
    @Basic
    @Column(name = "StorageAccountType")
    private STORAGE_ACCOUNT_TYPE storageAccountType;

    @Basic
    @Column(name = "StorageAccountTypePrevious")
    private STORAGE_ACCOUNT_TYPE storageAccountTypePrevious;

    @Basic
    @Column(name = "AccessTier")
    private ACCESS_TIER accessTier;

    @Basic
    @Column(name = "AccessTierPrevious")
    private ACCESS_TIER accessTierPrevious;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Boxed, but the column is declared non-null; getPreventModification unboxes it, so calling
     * that method on an item whose flag was never set throws a NullPointerException.
     */
    @Basic
    @Column(name = "PreventModification", nullable = false)
    private Boolean preventModification;

    @Override
    public Long getId() {
        return id;
    }

    public AzureDiscoveryItem setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public AzureDiscoveryItem setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Returning null marks this item as the top of the hierarchy, where the parent chain that
     * starts at a blob container ends.
     */
    @Override
    public Hierarchical getParent() {
        return null;
    }

    @Override
    public boolean isAccessible() {
        return getState() == Stateful.STATE.OK;
    }

    /**
     * An item has no condition of its own: this returns null and setCondition ignores its
     * argument, so accessibility depends only on the state.
     */
    @Override
    public Hierarchical.CONDITION getCondition() {
        return null;
    }

    @Override
    public void setCondition(final Hierarchical.CONDITION condition) {

    }

    /**
     * A missing state info reads as INACCESSIBLE, which makes isAccessible false for this item and
     * for every container beneath it.
     */
    @Override
    public Stateful.STATE getState() {
        return getStateInfo() == null ? Stateful.STATE.INACCESSIBLE : getStateInfo().getState();
    }

    @Override
    public boolean getPreventModification() {
        return preventModification;
    }

    public AzureDiscoveryItem setPreventModification(Boolean preventModification) {
        this.preventModification = preventModification;
        return this;
    }

    @Override
    public StateInfo getStateInfo() {
        return stateInfo;
    }

    public AzureDiscoveryItem setStateInfo(StateInfo stateInfo) {
        this.stateInfo = stateInfo;
        return this;
    }

    /**
     * Always false, whatever item is passed, including this one.
     */
    @Override
    public boolean sharesSameDiscoveryItem(final Hierarchical item) {
        return false;
    }

    public String getNamePrevious() {
        return namePrevious;
    }

    public AzureDiscoveryItem setNamePrevious(String namePrevious) {
        this.namePrevious = namePrevious;
        return this;
    }

    public String getStorageAccount() {
        return storageAccount;
    }

    public AzureDiscoveryItem setStorageAccount(String storageAccount) {
        this.storageAccount = storageAccount;
        return this;
    }

    public String getStorageAccountPrevious() {
        return storageAccountPrevious;
    }

    public AzureDiscoveryItem setStorageAccountPrevious(String storageAccountPrevious) {
        this.storageAccountPrevious = storageAccountPrevious;
        return this;
    }

    public String getTenantId() {
        return tenantId;
    }

    public AzureDiscoveryItem setTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public String getTenantIdPrevious() {
        return tenantIdPrevious;
    }

    public AzureDiscoveryItem setTenantIdPrevious(String tenantIdPrevious) {
        this.tenantIdPrevious = tenantIdPrevious;
        return this;
    }

    public String getClientId() {
        return clientId;
    }

    public AzureDiscoveryItem setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public AzureDiscoveryItem setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }

    public STORAGE_ACCOUNT_TYPE getStorageAccountType() {
        return storageAccountType;
    }

    public AzureDiscoveryItem setStorageAccountType(STORAGE_ACCOUNT_TYPE storageAccountType) {
        this.storageAccountType = storageAccountType;
        return this;
    }

    public STORAGE_ACCOUNT_TYPE getStorageAccountTypePrevious() {
        return storageAccountTypePrevious;
    }

    public AzureDiscoveryItem setStorageAccountTypePrevious(STORAGE_ACCOUNT_TYPE storageAccountTypePrevious) {
        this.storageAccountTypePrevious = storageAccountTypePrevious;
        return this;
    }

    public ACCESS_TIER getAccessTier() {
        return accessTier;
    }

    public AzureDiscoveryItem setAccessTier(ACCESS_TIER accessTier) {
        this.accessTier = accessTier;
        return this;
    }

    public ACCESS_TIER getAccessTierPrevious() {
        return accessTierPrevious;
    }

    public AzureDiscoveryItem setAccessTierPrevious(ACCESS_TIER accessTierPrevious) {
        this.accessTierPrevious = accessTierPrevious;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public AzureDiscoveryItem setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public AzureDiscoveryItem setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    /**
     * Accepts the current values by copying each one into its Previous field, the name included;
     * straight after this call, areCriticalChanges returns false.
     */
    public AzureDiscoveryItem applyEditChanges() {
        namePrevious = name;
        storageAccountPrevious = storageAccount;
        tenantIdPrevious = tenantId;
        clientIdPrevious = clientId;
        clientSecretPrevious = clientSecret;
        storageAccountTypePrevious = storageAccountType;
        accessTierPrevious = accessTier;
        return this;
    }

    /**
     * Compares six settings with their previous values using null-safe inequality, and the name is
     * not among them. For example, storageAccount changed from "acct1" to "acct2" while
     * storageAccountPrevious is still "acct1" gives true, while a change to the name alone gives
     * false.
     */
    public boolean areCriticalChanges() {
        return ObjectUtils.notEqual(this.storageAccount, this.storageAccountPrevious) ||
                ObjectUtils.notEqual(this.tenantId, this.tenantIdPrevious) ||
                ObjectUtils.notEqual(this.clientId, this.clientIdPrevious) ||
                ObjectUtils.notEqual(this.clientSecret, this.clientSecretPrevious) ||
                ObjectUtils.notEqual(this.storageAccountType, this.storageAccountTypePrevious) ||
                ObjectUtils.notEqual(this.accessTier, this.accessTierPrevious);
    }

    /**
     * Restores the six settings that areCriticalChanges checks from their Previous fields; the
     * name and the Previous fields themselves keep their values.
     */
    public AzureDiscoveryItem rollbackEditChanges() {
        storageAccount = storageAccountPrevious;
        tenantId = tenantIdPrevious;
        clientId = clientIdPrevious;
        clientSecret = clientSecretPrevious;
        storageAccountType = storageAccountTypePrevious;
        accessTier = accessTierPrevious;
        return this;
    }

    /**
     * Shows only the storage account, tenant id and client id; the name and the client secret are
     * left out.
     */
    @Override
    public String toString() {
        return "AzureAccountName='" + storageAccount + "', tenantId='" + tenantId + "', clientId='" + clientId + "'";
    }

    /**
     * Stored by ordinal, as no Enumerated mapping is given, so new constants must go at the end;
     * inserting or reordering constants would change the meaning of rows already saved.
     */
    public enum STORAGE_ACCOUNT_TYPE {
        STORAGE,
        BLOB_STORAGE,
        STORAGE_V2,
        BLOCK_BLOB_STORAGE
    }

    /**
     * Stored by ordinal in the same way as STORAGE_ACCOUNT_TYPE: COLD, the fourth constant, is
     * saved as 3.
     */
    public enum ACCESS_TIER {
        HOT,
        COOL,
        PREMIUM,
        COLD
    }

}
