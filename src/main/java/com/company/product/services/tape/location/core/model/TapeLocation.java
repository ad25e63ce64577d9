/*
 * Maps a named tape location to the TapeLocations table as a JPA entity that Hibernate caches in
 * its second-level cache under a read-write strategy. Fields are read and written directly because
 * access is field-based. Each setter returns the same instance so a location can be built in one
 * chained expression. The database assigns the id on insert, while callers supply the name and the
 * added time.
 */
package com.company.product.services.tape.location.core.model;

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
@Table(name = "TapeLocations")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class TapeLocation implements Identifiable
{
    /**
     * Stays null until the entity is persisted, at which point the database identity column
     * assigns the value.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The column is declared not-null, so a name must be set before the location is saved.
     */
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Optional free text; null is allowed and is stored as-is.
     */
    @Basic
    @Column(name = "Description", nullable = true)
    private String description;

    /**
     * Required creation time, converted to and from the column by the named custom Hibernate type
     * rather than by a standard JPA mapping.
     */
    @Column(name = "Added", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    /**
     * Unlike added, this column is nullable, so a location that was never updated can carry null
     * here.
     */
    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Long getId()
    {
        return id;
    }

    /**
     * Returning this allows chaining, for example new
     * TapeLocation().setName("Vault").setAdded(now), before the entity is saved.
     */
    public TapeLocation setId(Long id)
    {
        this.id = id;
        return this;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public TapeLocation setName(String name)
    {
        this.name = name;
        return this;
    }

    public String getDescription()
    {
        return description;
    }

    public TapeLocation setDescription(String description)
    {
        this.description = description;
        return this;
    }

    public DateTime getAdded()
    {
        return added;
    }

    public TapeLocation setAdded(DateTime added)
    {
        this.added = added;
        return this;
    }

    public DateTime getUpdated()
    {
        return updated;
    }

    public TapeLocation setUpdated(DateTime updated)
    {
        this.updated = updated;
        return this;
    }

    @Override
    public String toString()
    {
        // Null description or name prints as the text null inside the quotes.
        return "TapeLocation{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", added=" + added +
                ", updated=" + updated +
                '}';
    }
}
