/*
 * JPA entity for one row of FileIndexingSavepoints. It records the job that created the savepoint,
 * the id of the savepoint it refers to, the backup object and repository uuids, the creation time
 * and the size in bytes. Hibernate reads the fields directly and keeps rows in its second-level
 * cache with read-write concurrency. The setters return this, so calls can be chained.
 */
package com.company.product.services.indexing.core.model;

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
@Table(name = "FileIndexingSavepoints")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@ToString
@Setter
@Accessors(chain = true)
public class FileIndexingSavepoint implements Identifiable {

    /**
     * Each of these column-name constants equals the name of its Java field.
     */
    public static final String FIELD_UUID = "uuid";
    public static final String FIELD_CREATED = "created";
    public static final String FIELD_SAVE_POINT_ID = "savepointId";

    /**
     * The database assigns this through an identity column, so it is null until the entity is
     * persisted.
     */
    @Getter
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Getter
    @Basic
    @Column(name = FIELD_UUID, nullable = false)
    private String uuid;

    /**
     * The point in time, this savepoint has been created.
     */
    @Getter
    @Column(name = FIELD_CREATED, nullable = false)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime created;

    /**
     * Being a primitive, an unset job id reads as 0, and unlike savepointId the column is not
     * declared non-nullable.
     */
    @Getter
    @Basic
    @Column(name = "JobId")
    private long jobId;

    @Getter
    @Basic
    @Column(name = "JobName")
    private String jobName;

    /**
     * The id of the savepoint this file indexing savepoint refers to.
     */
    @Getter
    @Column(name = FIELD_SAVE_POINT_ID, nullable = false)
    private long savepointId;

    /**
     * Both backup uuid columns are declared non-nullable, so they must be set before the entity is
     * saved.
     */
    @Getter
    @Column(name = "BackupObjectUuid", nullable = false)
    private String backupObjectUuid;

    @Getter
    @Column(name = "BackupRepositoryUuid", nullable = false)
    private String backupRepositoryUuid;

    /**
     * The size, in bytes.
     */
    @Getter
    @Column(name = "Size", nullable = false)
    private long size;

    /**
     * Always returns null, since the entity has no name field.
     */
    @Override
    public String getName() {
        return null;
    }
}
