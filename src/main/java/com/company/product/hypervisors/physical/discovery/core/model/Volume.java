/*
 * Persists one volume found on a physical machine, with a required link to the machine and an
 * eagerly loaded many-to-many list of disks through a join table. Layout and file system are
 * stored as free strings. getSnapshotReadSupport and getSkipSupport answer per machine OS type,
 * matching those strings without regard to case against the private enum tables and allow-lists.
 * Every support check reads getPhysicalMachine().getType(), so the machine must be set first.
 * cloneInstance and updateItem copy descriptive fields through the private update method, as the
 * video adapter does.
 */
package com.company.product.hypervisors.physical.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.CollectionUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity(name = "PhysicalVolume")
@Table(name = "physical_Volumes")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Volume
        implements com.company.product.services.hypervisor.interfaces.Volume, CanAssignToTenant
{
    /**
     * Used only for matching the fileSystem string; each constant's name is compared with
     * equalsIgnoreCase, so "ntfs" matches NTFS. These values are never persisted.
     */
    private enum FILE_SYSTEM {
        FAT32( "FAT32" ), NTFS( "NTFS" ), REFS( "REFS" ), EXT2( "EXT2" ), EXT3( "EXT3" ), EXT4( "EXT4" ), XFS( "XFS" ), REISER_FS( "REISERFS" ), SWAP( "SWAP" );

        private final String name;

        FILE_SYSTEM( String name ) {
            this.name = name;
        }

        String getName() {
            return name;
        }
    };

    /**
     * A layout string matches a constant if it equals any of that constant's aliases, ignoring
     * case. For example, "span" and "Spanned" both match SPANNED.
     */
    private enum VOLUME_LAYOUT {
        PARTITION( "PARTITION", "PARTIZIONE" ), SIMPLE( "SIMPLE" ), SPANNED( "SPAN", "SPANNED" ), STRIPE( "STRIPE" ), MIRROR( "MIRROR" ), RAID5( "PARITY", "RAID-5" );

        private final String[] names;

        VOLUME_LAYOUT( String... name ) {
            names = name;
        }

        String[] getName() {
            return names;
        }
    };

    public static enum TYPE
    {
        PHYSICAL, LOGICAL
    }

    /**
     * RAID5 is left out of the Windows layout list, so a Windows volume whose layout matches
     * RAID5, such as "Parity", never reports snapshot read support.
     */
    private static List<VOLUME_LAYOUT> CAN_READ_SNAPSHOT_VOLUME_LAYOUTS = CollectionUtils.arl( VOLUME_LAYOUT.PARTITION, VOLUME_LAYOUT.SIMPLE, VOLUME_LAYOUT.SPANNED, VOLUME_LAYOUT.MIRROR, VOLUME_LAYOUT.STRIPE );
    private static List<FILE_SYSTEM> CAN_READ_SNAPSHOT_VOLUME_FILE_SYSTEMS = CollectionUtils.arl( FILE_SYSTEM.NTFS, FILE_SYSTEM.REFS );
    /**
     * The Linux list is wider than the Windows list and also includes NTFS.
     */
    private static List<FILE_SYSTEM> LINUX_CAN_READ_SNAPSHOT_VOLUME_FILE_SYSTEMS = CollectionUtils.arl( FILE_SYSTEM.EXT2, FILE_SYSTEM.EXT3, FILE_SYSTEM.EXT4, FILE_SYSTEM.XFS, FILE_SYSTEM.REISER_FS, FILE_SYSTEM.NTFS, FILE_SYSTEM.FAT32, FILE_SYSTEM.SWAP );

    public static final String PM_COLUMN = "physicalMachine";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Path", nullable = true)
    private String path;

    /**
     * A non-null column. The support methods dereference it with no null check, so a volume
     * without a machine throws a NullPointerException there.
     */
    @ManyToOne
    @JoinColumn(name = "PhysicalMachineId", nullable = false)
    private PhysicalMachine physicalMachine;

    /**
     * Eager loading brings all linked disks with each volume. update never copies this list, so
     * clones start without disks.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "physical_DisksVolumes", joinColumns = @JoinColumn(name = "VolumeId", referencedColumnName = "Id"), inverseJoinColumns = @JoinColumn(name = "DiskId", referencedColumnName = "Id"))
    private List<Disk> disks;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Size is a boxed Long. getAllocatedInKb unboxes it, so a null size throws a
     * NullPointerException there.
     */
    @Basic
    @Column(name = "Size", nullable = false)
    private Long size;

    @Basic
    @Column(name = "Type", nullable = true)
    private TYPE type;

    @Basic
    @Column(name = "FileSystem", nullable = true)
    private String fileSystem;

    @Basic
    @Column(name = "Layout", nullable = true)
    private String layout;

    @Basic
    @Column(name = "Location", nullable = true)
    private Integer location;

    @Basic
    @Column(name = "HasLvmVolume", nullable = true)
    private Boolean hasLvmVolume;

    @Basic
    @Column(name = "IsBoot", nullable = true)
    private Boolean isBoot;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Override
    public Long getId()
    {
        return id;
    }

    public Volume setId( Long id )
    {
        this.id = id;
        return this;
    }

    @Override
    public String getUuid()
    {
        return uuid;
    }

    public Volume setUuid( String uuid )
    {
        this.uuid = uuid;
        return this;
    }

    public List<Disk> getDisks()
    {
        return disks;
    }

    public Volume setDisks( List<Disk> disks )
    {
        this.disks = disks;
        return this;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public Volume setName( String name )
    {
        this.name = name;
        return this;
    }

    public Long getSize()
    {
        return size;
    }

    public Volume setSize( Long size )
    {
        this.size = size;
        return this;
    }

    public TYPE getType()
    {
        return type;
    }

    public Volume setType( TYPE type )
    {
        this.type = type;
        return this;
    }

    public Integer getLocation()
    {
        return location;
    }

    public Volume setLocation( Integer location )
    {
        this.location = location;
        return this;
    }

    public DateTime getUpdated()
    {
        return updated;
    }

    public Volume setUpdated( DateTime updated )
    {
        this.updated = updated;
        return this;
    }

    public PhysicalMachine getPhysicalMachine()
    {
        return physicalMachine;
    }

    public Volume setPhysicalMachine( PhysicalMachine physicalMachine )
    {
        this.physicalMachine = physicalMachine;
        return this;
    }

    public String getPath()
    {
        return path;
    }

    public Volume setPath( String path )
    {
        this.path = path;
        return this;
    }

    public String getFileSystem()
    {
        return fileSystem;
    }

    public Volume setFileSystem( String fileSystem )
    {
        this.fileSystem = fileSystem;
        return this;
    }

    public String getLayout()
    {
        return layout;
    }

    public Volume setLayout( String layout )
    {
        this.layout = layout;
        return this;
    }

    public Boolean getHasLvmVolume()
    {
        return hasLvmVolume;
    }

    /**
     * On Windows, both the layout and the file system must be allowed: "Mirror" with "ntfs" gives
     * true, and "Parity" with "NTFS" gives false. On Linux the layout is ignored, and the volume
     * must be LOGICAL with an allowed file system, so a PHYSICAL ext4 volume gives false. Any
     * other machine type throws FeatureNotSupportedException.
     */
    @Override
    public Boolean getSnapshotReadSupport()
    {
        switch( getPhysicalMachine().getType() )
        {
            case WINDOWS:
                return canReadSnapshotLayout( getLayout() ) && canReadSnapshotFileSystem( getFileSystem() );
            case LINUX:
                return TYPE.LOGICAL.equals( getType() ) && canReadSnapshotFileSystem( getFileSystem() );
            default:
                throw new FeatureNotSupportedException( "Not supported" );
        }
    }

    /**
     * Windows volumes are always skippable. On Linux, only an explicit TRUE for hasLvmVolume
     * blocks skipping, and null counts as no LVM. The null test comes first, so the comparison
     * with false never unboxes a null.
     */
    @Override
    public Boolean getSkipSupport()
    {
        switch( getPhysicalMachine().getType() )
        {
        case WINDOWS:
            return true;
        case LINUX:
            return getHasLvmVolume() == null || getHasLvmVolume() == false;
        default:
            throw new FeatureNotSupportedException( "Not supported" );
        }

    }

    /**
     * A null layout never matches, because equalsIgnoreCase(null) returns false. Linux accepts any
     * layout, and other machine types return false rather than throwing.
     */
    private boolean canReadSnapshotLayout( String layout )
    {
        switch( getPhysicalMachine().getType() )
        {
            case WINDOWS:
            {
                for( VOLUME_LAYOUT volumeLayout : CAN_READ_SNAPSHOT_VOLUME_LAYOUTS )
                {
                    String[] names = volumeLayout.getName();
                    for( String name : names )
                    {
                        if( name.equalsIgnoreCase( layout ) )
                            return true;
                    }
                }
                break;
            }
            case LINUX:
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Picks the allow-list by machine type and compares names ignoring case. A null file system
     * returns false, and so does any machine type that is neither Windows nor Linux.
     */
    private boolean canReadSnapshotFileSystem( String fileSystem )
    {
        switch( getPhysicalMachine().getType() )
        {
            case WINDOWS:
            {
                for( FILE_SYSTEM volumeFileSystem : CAN_READ_SNAPSHOT_VOLUME_FILE_SYSTEMS )
                {
                    if( volumeFileSystem.getName().equalsIgnoreCase( fileSystem ) )
                        return true;
                }
                break;
            }
            case LINUX:
            {
                for( FILE_SYSTEM volumeFileSystem : LINUX_CAN_READ_SNAPSHOT_VOLUME_FILE_SYSTEMS )
                {
                    if( volumeFileSystem.getName().equalsIgnoreCase( fileSystem ) )
                        return true;
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

    public Volume setHasLvmVolume( Boolean hasLvmVolume )
    {
        this.hasLvmVolume = hasLvmVolume;
        return this;
    }

    public Boolean isBoot()
    {
        return isBoot;
    }

    public Volume setIsBoot( Boolean isBoot )
    {
        this.isBoot = isBoot;
        return this;
    }

    @Override
    public String getVolumeIdentifier()
    {
        return uuid;
    }

    @Override
    public String getVolumePath()
    {
        return path;
    }

    /**
     * Integer division truncates: a size of 1048576 gives 1024, and 1500 gives 1.
     */
    @Override
    public Long getAllocatedInKb()
    {
        return size / 1024;
    }

    @Override
    public String getMasterTenantVid()
    {
        return masterTenantVid;
    }

    public Volume setMasterTenantVid( String tenantVid )
    {
        this.masterTenantVid = tenantVid;
        return this;
    }

    /**
     * The clone has a null id and the given tenant vid. It has no machine, disks or updated time,
     * and the machine must be set before it is saved.
     */
    @Override
    public Identifiable cloneInstance( String masterTenantVid )
    {
        Volume volume = new Volume().setMasterTenantVid( masterTenantVid );
        volume.update( this );
        return volume;
    }

    /**
     * Casting means any non-Volume argument throws ClassCastException. This instance keeps its id,
     * machine, disks, updated time and tenant vid.
     */
    @Override
    public Identifiable updateItem( Identifiable newItem )
    {
        update( (Volume) newItem );
        return this;
    }

    /**
     * Copies ten descriptive fields, including uuid, so an update can also change the identifier
     * returned by getVolumeIdentifier.
     */
    private void update( Volume volume )
    {
        setFileSystem( volume.getFileSystem() )
                .setHasLvmVolume( volume.getHasLvmVolume() )
                .setIsBoot( volume.isBoot() ).setLayout( volume.getLayout() )
                .setLocation( volume.getLocation() )
                .setName( volume.getName() ).setPath( volume.getPath() )
                .setSize( volume.getSize() ).setType( volume.getType() )
                .setUuid( volume.getUuid() );
    }
}
