/*
 * JPA entity for one row of the FileIndexingDiskVolumeInfo table, holding a volume's uuid, drive
 * label, drive letter and drive uuid, and linked many-to-one to the FileIndexingSavepoint it
 * belongs to. Hibernate reads the fields directly and keeps rows in its second-level cache with
 * read-write concurrency. The setters return this, so calls can be chained.
 */
package com.company.product.services.indexing.core.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "FileIndexingDiskVolumeInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@ToString
@Setter
@Accessors(chain = true)
public class FileIndexingDiskVolumeInfo implements Identifiable {

    /**
     * Equals the Java field name of the savepoint link, not its join column name.
     */
    public static final String COLUMN_FILE_INDEXING_SAVEPOINT = "fileIndexingSavepoint";

    /**
     * The database assigns this through an identity column, so it stays null until the entity is
     * persisted.
     */
    @Getter
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Getter
    @Column(name = "Uuid")
    private String uuid;

    /**
     * Lazy fetching means the savepoint row is loaded only when this field is first accessed.
     */
    @Getter
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FileIndexingSavepointId")
    private FileIndexingSavepoint fileIndexingSavepoint;

    @Getter
    @Column(name = "DriveLabel")
    private String driveLabel;

    @Getter
    @Column(name = "DriveLetter")
    private String driveLetter;

    @Getter
    @Column(name = "DriveUuid")
    private String driveUuid;

    /**
     * Returns null for every volume, since the entity has no name field.
     */
    @Override
    public String getName() {
        return null;
    }
}
