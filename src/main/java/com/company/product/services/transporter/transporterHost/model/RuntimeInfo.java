/*
 * Persists, as a cached JPA entity, what a remote node reports about itself: identity values, a
 * certificate decision, encrypted credentials with their previous values, a validity window, and
 * one boolean per capability. The capability flags feed getSupportedHvTypes, which turns them into
 * hypervisor types. Credential edits follow a cycle: set a new key or password, check
 * areCriticalChanges, then commit with applyEditChanges or undo with rollbackEditChanges.
 * cloneInstance and updateItem both funnel through the private update method, which copies
 * reported values from another instance.
 */
package com.company.product.services.transporter.transporterHost.model;

import com.company.product.api.plugin.factory.services.rendering.GlobalRenderingService;
import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.HashUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Field access means Hibernate reads and writes the fields directly, bypassing the chained
 * setters; the READ_WRITE second-level cache means updates must go through the persistence context
 * to stay coherent with cached copies.
 */
@Entity(name = "RnRuntimeInfo")
@Table(name = "RemoteNodesRuntimeInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class RuntimeInfo implements Identifiable, CanAssignToTenant {


    /**
     * Null until the entity is first persisted, because the IDENTITY strategy lets the database
     * assign the value on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    @Getter
    @Setter
    @Accessors(chain = true)
    private Long id;

    /**
     * The column is unique and defaults to an empty string at database level, so two rows cannot
     * share a uuid.
     */
    @Basic
    @Column(name = "Uuid", unique = true, nullable = true, columnDefinition = "VARCHAR(4096) DEFAULT ''")
    @Getter
    @Setter
    @Accessors(chain = true)
    private String uuid;

    /**
     * Hex text; getFingerprintInBytes converts it to raw bytes on demand.
     */
    @Basic
    @Column(name = "Fingerprint", nullable = true, columnDefinition = "VARCHAR(4096) DEFAULT ''")
    @Getter
    @Setter
    @Accessors(chain = true)
    private String fingerprint;

    /**
     * Stored through the EncryptedString Hibernate type, so the column holds ciphertext while the
     * field holds plain text in memory.
     */
    @Basic
    @Column(name = "Password", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    @Getter
    @Setter
    @Accessors(chain = true)
    private String password;

    /**
     * Snapshot of password taken by applyEditChanges and restored by rollbackEditChanges; update
     * never copies it from another instance.
     */
    @Basic
    @Column(name = "PasswordPrevious", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    @Getter
    @Setter
    @Accessors(chain = true)
    private String passwordPrevious;

    /**
     * Hex text, encrypted at rest like password; getKeyInBytes decodes it, and its difference from
     * keyPrevious is what areCriticalChanges reports.
     */
    @Basic
    @Column(name = "Key", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    @Getter
    @Setter
    @Accessors(chain = true)
    private String key;

    /**
     * Unlike passwordPrevious, this snapshot is carried over by update, so a copied instance keeps
     * the source's pending-change state for the key.
     */
    @Basic
    @Column(name = "KeyPrevious", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    @Getter
    @Setter
    @Accessors(chain = true)
    private String keyPrevious;

    @Basic
    @Column(name = "Certificate", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private CERTIFICATE_STATUS certificate;

    @Basic
    @Column(name = "BiosUuid", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private String biosUuid;

    @Basic
    @Column(name = "Version", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private String version;

    @Basic
    @Column(name = "Os", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private String os;

    /**
     * Each primitive boolean capability column is non-nullable, and a freshly constructed instance
     * has every flag false until a setter or update sets it.
     */
    @Basic
    @Column(name = "VmwarevSphereSupport", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true)
    private boolean vmwarevSphereSupport;

    @Basic
    @Column(name = "VmwarevSpherePre55Support", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true)
    private boolean vmwarevSpherePre55Support;

    @Basic
    @Column(name = "MsHypervSupport", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true)
    private boolean msHypervSupport;

    @Basic
    @Column(name = "NutanixSupport", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true)
    private boolean nutanixSupport;

    @Basic
    @Column(name = "AwsEc2Support", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true)
    private boolean awsEc2Support;

    @Basic
    @Column(name = "RepositoryManagementSupport", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true)
    private boolean repositoryManagementSupport;

    @Basic
    @Column(name = "CifsShareSupport", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true)
    private boolean cifsShareSupport;

    @Basic
    @Column(name = "NfsShareSupport", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true)
    private boolean nfsShareSupport;

    @Basic
    @Column(name = "RepositoryEncryptionSupport", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true)
    private boolean repositoryEncryptionSupport;

    @Basic
    @Column(name = "AwsS3Support", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true)
    private boolean awsS3Support;

    @Basic
    @Column(name = "HpeStoreOnceCatalystSupport", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true)
    private boolean hpeStoreOnceCatalystSupport;

    @Basic
    @Column(name = "WindowsGuestsRecoverySupport", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true)
    private boolean windowsGuestsRecoverySupport;

    @Basic
    @Column(name = "LinuxGuestsRecoverySupport", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true)
    private boolean linuxGuestsRecoverySupport;

    @Basic
    @Column(name = "FlashVmBootSupport", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true)
    private boolean flashVmBootSupport;

    @Basic
    @Column(name = "SaaSRepositorySupport", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true)
    private boolean saaSRepositorySupport;

    @Basic
    @Column(name = "OlrSupport", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true)
    private boolean olrSupport;

    @Basic
    @Column(name = "AzureBlobSupport", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true)
    private boolean azureBlobSupport;

    /**
     * Has no Lombok setter; the hand-written setMasterTenantVid below returns this so
     * cloneInstance can chain it.
     */
    @Basic
    @Column(name = "MasterTenantVid")
    @Getter
    private String masterTenantVid;

    @Basic
    @Column(name = "DirectConnectSupport", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true)
    private boolean directConnectSupport;

    /**
     * Because the field name starts with "is", Lombok generates isFreeBsd() and setFreeBsd(...),
     * which is why update calls setFreeBsd.
     */
    @Basic
    @Column(name = "IsFreeBsd", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true)
    private boolean isFreeBsd;

    @Basic
    @Column(name = "ExecuteCommandSupport", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true)
    private boolean executeCommandSupport;

    /**
     * Stored as epoch milliseconds in a numeric column through a custom Hibernate type; together
     * with notAfter it bounds a validity window.
     */
    @Column(name = "NotBefore", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Setter
    @Getter
    @Accessors(chain = true)
    private DateTime notBefore;

    @Column(name = "NotAfter", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Setter
    @Getter
    @Accessors(chain = true)
    private DateTime notAfter;

    @Basic
    @Column(name = "JournalServiceSupport", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true)
    private boolean journalServiceSupport;

    @Basic
    @Column(name = "JournalServiceVersion", nullable = true)
    @Getter
    @Setter
    @Accessors(chain = true)
    private String journalServiceVersion;

    @Basic
    @Column(name = "TapeManagementSupport", nullable = false)
    @Getter
    @Setter
    @Accessors(chain = true)
    private boolean tapeManagementSupport;

    /**
     * Stored by ordinal (REJECTED as 0, ACCEPTED as 1), so inserting or reordering constants would
     * change the meaning of existing rows.
     */
    public enum CERTIFICATE_STATUS {
        REJECTED,
        ACCEPTED
    }

    /**
     * Satisfies Identifiable; this entity has no display name, so callers must tolerate null.
     */
    @Override
    public String getName() {
        return null;
    }

    /**
     * Returns biosUuid unchanged; update reads the BIOS value through this accessor rather than
     * the Lombok getter.
     */
    public String getBiosRawUuid() {
        return biosUuid;
    }

    /**
     * Decodes the hex key text into raw bytes; there is no null check here, so a null key goes
     * straight to DeployUtils.decodeHex.
     */
    public byte[] getKeyInBytes() {
        return DeployUtils.decodeHex(key);
    }

    /**
     * Null-safe: a missing fingerprint yields null instead of reaching HashUtils.hexToByte.
     */
    public byte[] getFingerprintInBytes() {
        return fingerprint != null ? HashUtils.hexToByte(fingerprint) : null;
    }

    /**
     * Builds the list in a fixed order from the flags, then always appends PHYSICAL and PROXMOX.
     * With vSphere and Nutanix set, the result is [VMWARE, VCLOUD, NUTANIX, PHYSICAL, PROXMOX];
     * with no flags set it is [PHYSICAL, PROXMOX]. The initial capacity of 1 only sizes the
     * backing array, and the list grows as needed.
     */
    public List<CommonConstants.HvType> getSupportedHvTypes() {
        List<CommonConstants.HvType> supportedHvTypes = new ArrayList<>(1);
        // One vSphere flag enables two types, VMWARE and VCLOUD, so callers can see both for a
        // single capability.
        if(isVmwarevSphereSupport()) {
            supportedHvTypes.add(CommonConstants.HvType.VMWARE);
            supportedHvTypes.add(CommonConstants.HvType.VCLOUD);
        }
        if(isAwsEc2Support()) {
            supportedHvTypes.add(CommonConstants.HvType.AWS);
        }
        if(isMsHypervSupport()) {
            supportedHvTypes.add(CommonConstants.HvType.HYPERV);
        }
        if(isNutanixSupport()) {
            supportedHvTypes.add(CommonConstants.HvType.NUTANIX);
        }
        // Office 365 is offered as a type whenever the node reports SaaS repository support.
        if (isSaaSRepositorySupport()) {
            supportedHvTypes.add(CommonConstants.HvType.OFFICE365);
        }
        supportedHvTypes.add(CommonConstants.HvType.PHYSICAL);
        supportedHvTypes.add(CommonConstants.HvType.PROXMOX);
        return supportedHvTypes;
    }

    /**
     * Commits a credential edit: after this call keyPrevious equals key, so areCriticalChanges
     * returns false until the key changes again.
     */
    public RuntimeInfo applyEditChanges() {
        keyPrevious = key;
        passwordPrevious = password;
        return this;
    }

    /**
     * Undoes an uncommitted edit by restoring both secrets from their snapshots; if no snapshot
     * was ever taken, this sets key and password to null.
     */
    public RuntimeInfo rollbackEditChanges() {
        key = keyPrevious;
        password = passwordPrevious;
        return this;
    }

    /**
     * Only the key is compared; a changed password alone is not treated as critical.
     * ObjectUtils.notEqual treats two nulls as equal and a null against a value as different.
     */
    public boolean areCriticalChanges() {
        return ObjectUtils.notEqual(key, keyPrevious);
    }

    // A version string containing "n" marks a NAS build
    public boolean isNasVersion() {
        // The check is case-sensitive, so an uppercase "N" does not count, and a null version
        // yields false.
        return version != null && version.contains("n");
    }

    public RuntimeInfo setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    /**
     * Lower-casing first makes the match case-insensitive, so "Windows Server" and "WINDOWS" both
     * match; a null os yields false.
     */
    public boolean isWindows() {
        return os != null && os.toLowerCase().contains("windows");
    }

    /**
     * The copy gets the given tenant and all values copied by update, but no id, so it is a new,
     * unsaved entity with its own identity.
     */
    @Override
    public Identifiable cloneInstance(final String masterTenantVid) {
        RuntimeInfo runtimeInfo = new RuntimeInfo().setMasterTenantVid(masterTenantVid);
        runtimeInfo.update(this);
        return runtimeInfo;
    }

    /**
     * The cast throws ClassCastException if newItem is any other Identifiable; this instance is
     * changed in place and returned.
     */
    @Override
    public Identifiable updateItem(final Identifiable newItem) {
        update((RuntimeInfo) newItem);
        return this;
    }

    /**
     * Copies every reported capability flag, the identity values, the validity window, the current
     * secrets and keyPrevious from newItem. It leaves id, masterTenantVid, certificate and
     * passwordPrevious as they were. Each chained setter returns this, so the order of calls does
     * not affect the result.
     */
    private void update(RuntimeInfo newItem) {
        setAwsEc2Support(newItem.isAwsEc2Support())
                .setAwsS3Support(newItem.isAwsS3Support())
                .setBiosUuid(newItem.getBiosRawUuid())
                .setCifsShareSupport(newItem.isCifsShareSupport())
                .setFingerprint(newItem.getFingerprint())
                .setNotBefore(newItem.getNotBefore())
                .setNotAfter(newItem.getNotAfter())
                .setFlashVmBootSupport(newItem.isFlashVmBootSupport())
                .setHpeStoreOnceCatalystSupport(newItem.isHpeStoreOnceCatalystSupport())
                .setPassword(newItem.getPassword())
                .setKey(newItem.getKey())
                .setKeyPrevious(newItem.getKeyPrevious())
                .setLinuxGuestsRecoverySupport(newItem.isLinuxGuestsRecoverySupport())
                .setMsHypervSupport(newItem.isMsHypervSupport())
                .setNfsShareSupport(newItem.isNfsShareSupport())
                .setNutanixSupport(newItem.isNutanixSupport())
                .setOlrSupport(newItem.isOlrSupport())
                .setAzureBlobSupport(newItem.isAzureBlobSupport())
                .setOs(newItem.getOs())
                .setRepositoryEncryptionSupport(newItem.isRepositoryEncryptionSupport())
                .setRepositoryManagementSupport(newItem.isRepositoryManagementSupport())
                .setSaaSRepositorySupport(newItem.isSaaSRepositorySupport())
                .setUuid(newItem.getUuid())
                .setVersion(newItem.getVersion())
                .setVmwarevSpherePre55Support(newItem.isVmwarevSpherePre55Support())
                .setVmwarevSphereSupport(newItem.isVmwarevSphereSupport())
                .setWindowsGuestsRecoverySupport(newItem.isWindowsGuestsRecoverySupport())
                .setDirectConnectSupport(newItem.isDirectConnectSupport())
                .setJournalServiceSupport(newItem.isJournalServiceSupport())
                .setFreeBsd(newItem.isFreeBsd())
                .setExecuteCommandSupport(newItem.isExecuteCommandSupport())
                .setJournalServiceVersion(newItem.getJournalServiceVersion())
                .setTapeManagementSupport(newItem.isTapeManagementSupport());
    }

    @Override
    public String toString() {
        return "RuntimeInfo{" +
                "id=" + id +
                ", uuid='" + uuid + '\'' +
                ", fingerprint='" + fingerprint + '\'' +
                ", notBefore='" + notBefore + '\'' +
                ", notAfter='" + notAfter + '\'' +
                ", password=[" + GlobalRenderingService.obfuscatePassword(password) + ']' +
                ", key=[" + GlobalRenderingService.obfuscatePassword(key) + ']' +
                ", keyPrevious=[" + GlobalRenderingService.obfuscatePassword(keyPrevious) + ']' +
                ", biosUuid='" + biosUuid + '\'' +
                ", certificate='" + certificate + '\'' +
                ", version='" + version + '\'' +
                ", os='" + os + '\'' +
                ", vmwarevSphereSupport=" + vmwarevSphereSupport +
                ", vmwarevSpherePre55Support=" + vmwarevSpherePre55Support +
                ", msHypervSupport=" + msHypervSupport +
                ", nutanixSupport=" + nutanixSupport +
                ", awsEc2Support=" + awsEc2Support +
                ", repositoryManagementSupport=" + repositoryManagementSupport +
                ", cifsShareSupport=" + cifsShareSupport +
                ", nfsShareSupport=" + nfsShareSupport +
                ", repositoryEncryptionSupport=" + repositoryEncryptionSupport +
                ", awsS3Support=" + awsS3Support +
                ", hpeStoreOnceCatalystSupport=" + hpeStoreOnceCatalystSupport +
                ", windowsGuestsRecoverySupport=" + windowsGuestsRecoverySupport +
                ", linuxGuestsRecoverySupport=" + linuxGuestsRecoverySupport +
                ", flashVmBootSupport=" + flashVmBootSupport +
                ", saaSRepositorySupport=" + saaSRepositorySupport +
                ", olrSupport=" + olrSupport +
                ", azureBlobSupport=" + azureBlobSupport +
                ", masterTenantVid='" + masterTenantVid + '\'' +
                ", directConnectSupport='" + directConnectSupport + '\'' +
                ", journalServiceSupport='" + journalServiceSupport + '\'' +
                ", isFreeBsd='" + isFreeBsd + '\'' +
                ", executeCommandSupport='" + executeCommandSupport + '\'' +
                ", journalServiceVersion='" + journalServiceVersion + '\'' +
                ", tapeManagementSupport='" + tapeManagementSupport + '\'' +
                '}';
    }
}
