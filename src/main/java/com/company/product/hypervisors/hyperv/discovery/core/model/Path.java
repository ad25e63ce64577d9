/*
 * A JPA entity for one storage path on a Hyper-V host, exposed through the generic Storage and
 * Hierarchical contracts so that shared code can treat it like any other storage. Name, capacity,
 * free space and condition are persisted. The storage-specific answers are fixed: always online,
 * no compression or deduplication, a zero ratio for each, and no location or type name. Derived
 * views such as allocated space, the coarse state and accessibility are computed on each call.
 * Parent, accessibility and the discovery item come from the owning HypervHost, which must be set
 * for those calls to work.
 */
package com.company.product.hypervisors.hyperv.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.Storage;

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
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "hyperv_Paths")
@Access(value = AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Path implements 
	Identifiable,
	Hierarchical,
	Storage,
	DiscoveryItemAware<HypervDiscoveryItem> {

    /**
     * These hold the entity attribute names ("name", "host"), not the database column names "Name"
     * and "HostId", so they suit queries written against the mapped fields.
     */
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_HOST = "host";
	
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY) 
	@Column(name = "Id")
	private Long id;
	
	@Basic
	@Column(name = "Name", nullable = false)
	private String name;
	
	@Basic
	@Column(name = "Condition", nullable = false)
	private CONDITION condition;
	
	@Basic
	@Column(name = "Capacity", nullable = false)
	private Long capacity;
	
	@Basic
	@Column(name = "FreeSpace", nullable = false)
	private Long freeSpace;

	/**
	 * The host is lazily fetched, so the first call that touches it through getParent,
	 * isAccessible or getDiscoveryItem loads it. That load needs an open persistence context
	 * unless the host is already loaded.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "HostId", nullable = false)
	private HypervHost host;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;
	
	@Override
	public Long getId() {
		return id;
	}

	public Path setId(Long id) {
		this.id = id;
		return this;
	}
	
	@Override
	public String getName() {
		return name;
	}

    /**
     * Both checks must pass. Because of short-circuiting, the host is only consulted when this
     * path's own condition is normal. A null condition fails on the isNormal call.
     */
    @Override
    public boolean isAccessible() {
        return getCondition().isNormal() && getParent().isAccessible();
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    @Override
    public int getCompressionRatio() {
        return 0;
    }

    @Override
    public int getDeduplicationRatio() {
        return 0;
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }
    @Override
    public void setCondition(final CONDITION condition) {
        this.condition = condition;
    }

    public Path setName(String name) {
		this.name = name;
		return this;
	}
	
	/**
	 * The Long field is unboxed to long here and in getFreeSpace and getAllocated, so these calls
	 * need the value set. The non-null column ensures that for rows loaded from the database.
	 */
	@Override
	public long getCapacity() {
		return capacity;
	}

    @Override
    public String getLocationName() {
        return null;
    }

    /**
     * Allocated space is the part that is not free. For example, capacity 500 and free space 120
     * give 380.
     */
    @Override
    public long getAllocated() {
        return capacity - freeSpace;
    }

    @Override
    public COMPRESSION getCompression() {
        return COMPRESSION.DISABLED;
    }

    @Override
    public Boolean getDeduplication() {
        return false;
    }

    @Override
    public String getTypeName() {
        return null;
    }

    public Path setCapacity(Long capacity) {
		this.capacity = capacity;
		return this;
	}
	
	@Override
	public long getFreeSpace() {
		return freeSpace;
	}

    /**
     * Consumed space is reported as exactly the allocated figure, because no separate usage is
     * tracked.
     */
    @Override
    public long getConsumed() {
        return getAllocated();
    }

    public Path setFreeSpace(Long freeSpace) {
		this.freeSpace = freeSpace;
		return this;
	}

    public DateTime getAdded() {
        return added;
    }

    public Path setAdded(DateTime added) {
        this.added = added;
        return this;
	}

    @Override
    public DateTime getUpdated() {
        return updated;
    }

    public Path setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public Path setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    /**
     * NOT_FOUND and INACCESSIBLE both collapse to INACCESSIBLE. Any other CONDITION constant
     * throws FeatureNotSupportedException, and a null condition fails when the switch runs.
     */
    @Override
    public Stateful.STATE getState() {
        switch (getCondition()) {
            case NORMAL:
                return Stateful.STATE.OK;
            case NOT_FOUND:
                return Stateful.STATE.INACCESSIBLE;
            case INACCESSIBLE:
                return Stateful.STATE.INACCESSIBLE;
            default:
                throw new FeatureNotSupportedException();
        }
    }

    public HypervHost getHost() {
		return host;
	}

	public Path setHost(HypervHost host) {
		this.host = host;
		return this;
	}

    @Override
    public Hierarchical getParent() {
        return host;
    }

	/**
	 * The path holds no discovery item of its own and always reports its host's, so a path without
	 * a host cannot answer this call.
	 */
	@Override
	public HypervDiscoveryItem getDiscoveryItem() {
		return host.getDiscoveryItem();
	}
    
}
