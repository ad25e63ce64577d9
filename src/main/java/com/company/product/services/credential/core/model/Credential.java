/*
 * Maps one stored login credential to the Credentials table using field access, with name, type
 * and username required and the secret material, description, tenant UUID and timestamps optional.
 * The Password, PrivateKey and KeyPassword columns are read and written through a custom Hibernate
 * user type, and Added and Updated through another that stores a Joda DateTime as a millisecond
 * long. Every setter returns the same instance so a caller can chain calls while building a row.
 * The entity sits in Hibernate's second-level cache with read-write concurrency.
 */
package com.company.product.services.credential.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "Credentials")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Credential implements Identifiable {

    /**
     * The database identity column assigns this on insert, so a new instance holds null here until
     * it is flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Type", nullable = false)
    private CommonConstants.CREDENTIAL_TYPE type;

    @Basic
    @Column(name = "Username", nullable = false)
    private String username;

    /**
     * All three secret columns are nullable, so any of them may be absent on a row; each goes
     * through the EncryptedString user type rather than a plain string mapping.
     */
    @Basic
    @Column(name = "Password", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Basic
    @Column(name = "PrivateKey", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String privateKey;

    @Basic
    @Column(name = "PrivateKeyFileName", nullable = true)
    private String privateKeyFileName;

    @Basic
    @Column(name = "KeyPassword", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String keyPassword;

    @Basic
    @Column(name = "Description", nullable = true)
    private String description;

    @Basic
    @Column(name = "TenantUuid", nullable = true)
    private String tenantUuid;

    /**
     * The custom user type persists this as a millisecond count; nothing in this class fills Added
     * or Updated, so callers must set both.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Returns this, as every setter here does, so calls chain, e.g. new
     * Credential().setName(n).setUsername(u).setType(t).
     */
    public Credential setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public Credential setName(String name) {
        this.name = name;
        return this;
    }

    public CommonConstants.CREDENTIAL_TYPE getType() {
        return type;
    }

    public Credential setType(CommonConstants.CREDENTIAL_TYPE type) {
        this.type = type;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public Credential setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public Credential setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public Credential setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
        return this;
    }

    public String getPrivateKeyFileName() {
        return privateKeyFileName;
    }

    public Credential setPrivateKeyFileName(String privateKeyFileName) {
        this.privateKeyFileName = privateKeyFileName;
        return this;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public Credential setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Credential setDescription(String description) {
        this.description = description;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Credential setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Credential setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    /**
     * Putting the constant first makes a null type give false instead of a NullPointerException.
     */
    public boolean isPrivateKey() {
        return CommonConstants.CREDENTIAL_TYPE.PRIVATE_KEY.equals(type);
    }

    public String getTenantUuid() {
        return tenantUuid;
    }

    public Credential setTenantUuid(String tenantUuid) {
        this.tenantUuid = tenantUuid;
        return this;
    }

    /**
     * Includes only id, type and username; password, private key, key password, key file name and
     * description never appear in the text.
     */
    @Override
    public String toString() {
        return "Credential{" +
                "id='" + id + "', " +
                "type='" + type + "', " +
                "username='" + username + "'" +
                '}';
    }
}
