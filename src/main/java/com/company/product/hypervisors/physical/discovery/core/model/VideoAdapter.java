/*
 * Persists one video adapter found on a physical machine, linked to that machine through a
 * required many-to-one column. cloneInstance and updateItem share the private update method. It
 * copies only the descriptive fields (model, name, size, uuid, vendor) and leaves the id, the
 * machine link and the tenant vid alone. A clone therefore starts with a null id and no machine,
 * and the machine must be set before saving because that column is non-null.
 */
package com.company.product.hypervisors.physical.discovery.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity(name = "PhysicalVideoAdapter")
@Table(name = "physical_Video_Adapter")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VideoAdapter implements Identifiable, CanAssignToTenant
{
    /**
     * Equals the name of the physicalMachine field, so code that refers to the association by
     * property name can use this constant.
     */
    public static final String COLUMN_PM = "physicalMachine";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "PhysicalMachineId", nullable = false)
    private PhysicalMachine physicalMachine;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Vendor", nullable = false)
    private String vendor;

    @Basic
    @Column(name = "Model")
    private String model;

    /**
     * Being a primitive, size is 0 when never set, so the non-null column is always filled.
     */
    @Basic
    @Column(name = "Size", nullable = false)
    private long size;

    @Basic
    @Column(name = "Uuid", nullable = true)
    private String uuid;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Override
    public Long getId()
    {
        return id;
    }

    public VideoAdapter setId( Long id )
    {
        this.id = id;
        return this;
    }

    public PhysicalMachine getPhysicalMachine()
    {
        return physicalMachine;
    }

    public VideoAdapter setPhysicalMachine(
            PhysicalMachine physicalMachine )
    {
        this.physicalMachine = physicalMachine;
        return this;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public VideoAdapter setName( String name )
    {
        this.name = name;
        return this;
    }

    public String getVendor()
    {
        return vendor;
    }

    public VideoAdapter setVendor( String vendor )
    {
        this.vendor = vendor;
        return this;
    }

    public String getModel()
    {
        return model;
    }

    public VideoAdapter setModel( String model )
    {
        this.model = model;
        return this;
    }

    public long getSize()
    {
        return size;
    }

    public VideoAdapter setSize( long size )
    {
        this.size = size;
        return this;
    }

    @Override
    public String getUuid()
    {
        return uuid;
    }

    public VideoAdapter setUuid( String uuid )
    {
        this.uuid = uuid;
        return this;
    }

    @Override
    public String getMasterTenantVid()
    {
        return masterTenantVid;
    }

    public VideoAdapter setMasterTenantVid( String tenantVid )
    {
        masterTenantVid = tenantVid;
        return this;
    }

    /**
     * The new instance gets the given tenant vid and a null id, so it saves as a new row. Its
     * physicalMachine is not copied and stays null until set.
     */
    @Override
    public Identifiable cloneInstance( String masterTenantVid )
    {
        VideoAdapter videoAdapter = new VideoAdapter()
                .setMasterTenantVid( masterTenantVid );
        videoAdapter.update( this );
        return videoAdapter;
    }

    /**
     * The argument is cast to VideoAdapter, so any other Identifiable throws ClassCastException.
     * This instance keeps its own id, machine and tenant vid, and the same object is returned.
     */
    @Override
    public Identifiable updateItem( Identifiable newItem )
    {
        update( (VideoAdapter) newItem );
        return this;
    }

    /**
     * Copies five fields from the argument onto this instance.
     */
    private void update( VideoAdapter videoAdapter )
    {
        setModel( videoAdapter.getModel() ).setName( videoAdapter.getName() )
                .setSize( videoAdapter.getSize() )
                .setUuid( videoAdapter.getUuid() )
                .setVendor( videoAdapter.getVendor() );
    }
}
