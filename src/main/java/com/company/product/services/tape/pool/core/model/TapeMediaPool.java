/*
 * Persists a tape media pool as a cached JPA entity and exposes it as a tape backup storage
 * target. It holds a name, an optional description, an auto-add flag and an optional default
 * offline TapeLocation that is loaded together with the pool. The hierarchy and state methods
 * return fixed values: no parent, NORMAL condition and OK state, and the condition cannot be
 * changed. Equality and hashing rest on the database id alone.
 */
package com.company.product.services.tape.pool.core.model;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.services.tape.location.core.model.TapeLocation;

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

import java.util.Objects;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "TapeMediaPools")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class TapeMediaPool implements TargetTapeBackupStorage
{
    /**
     * Must keep the same text as the defaultOfflineLocation field name, because it names that
     * field as a string.
     */
    public static final String LOCATION_FIELD = "defaultOfflineLocation";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Description", nullable = true)
    private String description;

    /**
     * The column rejects null, yet the setter accepts it, so callers must set a value before
     * saving even though the getter tolerates null.
     */
    @Basic
    @Column(name = "AutoAddFreeTapes", nullable = false)
    private Boolean autoAddFreeTapes;

    /**
     * Eager fetching loads the location in the same operation as the pool, and the nullable join
     * column means a pool may have no default offline location.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "TapeLocationId", nullable = true)
    private TapeLocation defaultOfflineLocation;

    @Column(name = "Added", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * A pool is a top-level node with no parent in the hierarchy.
     */
    @Override
    public Hierarchical getParent()
    {
        return null;
    }

    /**
     * The condition is constant, so any code that reads it always sees NORMAL.
     */
    @Override
    public Hierarchical.CONDITION getCondition()
    {
        return Hierarchical.CONDITION.NORMAL;
    }

    /**
     * The condition cannot be changed, so callers that set conditions across hierarchical objects
     * get an exception for a pool.
     */
    @Override
    public void setCondition(Hierarchical.CONDITION condition)
    {
        throw new FeatureNotSupportedException();
    }

    /**
     * The state is constant and does not reflect the tapes in the pool.
     */
    @Override
    public Stateful.STATE getState()
    {
        return Stateful.STATE.OK;
    }

    @Override
    public Long getId()
    {
        return id;
    }

    public TapeMediaPool setId(Long id)
    {
        this.id = id;
        return this;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public TapeMediaPool setName(String name)
    {
        this.name = name;
        return this;
    }

    public String getDescription()
    {
        return description;
    }

    public TapeMediaPool setDescription(String description)
    {
        this.description = description;
        return this;
    }

    public Boolean getAutoAddFreeTapes()
    {
        // Reads a missing value as false: null gives false and TRUE gives TRUE, while the field
        // itself is left unchanged.
        return autoAddFreeTapes == null ? false : autoAddFreeTapes;
    }

    public TapeMediaPool setAutoAddFreeTapes(Boolean autoAddFreeTapes)
    {
        this.autoAddFreeTapes = autoAddFreeTapes;
        return this;
    }

    public TapeLocation getDefaultOfflineLocation()
    {
        return defaultOfflineLocation;
    }

    public TapeMediaPool setDefaultOfflineLocation(TapeLocation defaultOfflineLocation)
    {
        this.defaultOfflineLocation = defaultOfflineLocation;
        return this;
    }

    public DateTime getAdded()
    {
        return added;
    }

    public TapeMediaPool setAdded(DateTime added)
    {
        this.added = added;
        return this;
    }

    @Override
    public DateTime getUpdated()
    {
        return updated;
    }

    public TapeMediaPool setUpdated(DateTime updated)
    {
        this.updated = updated;
        return this;
    }

    @Override
    public String getTypeName()
    {
        // The type name comes from the shared resource type constants instead of from this class.
        return ResourceConstants.TYPE.TAPE_MEDIA_POOL.getTypeName();
    }

    @Override
    public String getLocationName()
    {
        // A pool reports no location name, so callers must handle null.
        return null;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TapeMediaPool that = (TapeMediaPool) o;
        // Only the ids are compared, so two pools that are both unsaved, with null ids, compare
        // equal.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode()
    {
        // The hash is built from the id alone, so it changes once the database assigns an id on
        // insert.
        return Objects.hash(id);
    }

    @Override
    public String toString()
    {
        // Embeds the default location's own toString, or null when the pool has none.
        return "TapeMediaPool{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", autoAddFreeTapes=" + autoAddFreeTapes +
                ", defaultOfflineLocation=" + defaultOfflineLocation +
                ", added=" + added +
                ", updated=" + updated +
                '}';
    }
}
