/*
 * Maps one row of the ScanServers table to a scan server record: its name, platform, host,
 * credential type, an optional credential id or username and password, a load factor, and added
 * and updated timestamps. Hibernate reads and writes the fields directly and keeps instances in a
 * read-write second-level cache. Lombok setters return the instance, so calls can be chained. The
 * password is excluded from the generated toString.
 */
package com.company.product.services.scanserver.core.model;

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

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "ScanServers")
@Access(value = AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@ToString
@Setter
@Accessors(chain = true)
public class ScanServer implements Identifiable {

    /**
     * Matches the Java field name credentialId, not the database column name CredentialId.
     */
    public static final String COLUMN_CREDENTIAL_ID = "credentialId";

    /**
     * The database assigns the value through an identity column, so a new instance has a null id
     * until it is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Platform", nullable = false)
    @Getter
    private CommonConstants.PLATFORM platform;

    @Basic
    @Column(name = "Host", nullable = false)
    @Getter
    private String host;

    @Basic
    @Column(name = "Type", nullable = false)
    @Getter
    private CommonConstants.CREDENTIAL_TYPE type;

    @Basic
    @Column(name = "CredentialId")
    @Getter
    private Long credentialId;

    @Basic
    @Column(name = "Username")
    @Getter
    private String username;

    /**
     * The value is mapped through a custom Hibernate type instead of a plain string column.
     */
    @Basic
    @Column(name = "Password")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    @Getter
    @ToString.Exclude
    private String password;

    @Basic
    @Column(name = "LoadFactor", nullable = false)
    @Getter
    private Integer loadFactor;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    private DateTime updated;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

}
