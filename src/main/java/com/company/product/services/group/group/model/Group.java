/*
 * JPA entity for a row of the Groups table, read and written through its fields and kept in
 * Hibernate's read-write second-level cache. Groups form a tree through the nullable GroupId
 * self-reference, which getParent exposes for Hierarchical. Setters return this so calls can be
 * chained, the condition is fixed at NORMAL, and ordering is by name.
 */
package com.company.product.services.group.group.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;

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
@Table(name = "Groups")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Group implements Identifiable, Hierarchical, Comparable<Group> {

    /**
     * The database assigns this on insert, so it stays null on a new instance until the instance
     * is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "type", nullable = false)
    private TYPE type;

    /**
     * Loaded lazily on first access. Null means the group sits at the root, which the moved events
     * label as the root group.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "GroupId", nullable = true)
    private Group group;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;


    public enum TYPE { JOB }
    @Override
    public Long getId() { return id; }

    @Override
    public Hierarchical getParent() { return group; }

    @Override
    public boolean isAccessible() { return true; }

    @Override
    public CONDITION getCondition() { return Hierarchical.CONDITION.NORMAL; }

    /**
     * The condition can't be changed: every call throws, so Hierarchical callers must not try to
     * set it.
     */
    @Override
    public void setCondition(final CONDITION condition) { throw new FeatureNotSupportedException(); }

    public Group setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public Group setName(final String name) {
        this.name = name;
        return this;
    }

    public TYPE getType() { return type; }

    public Group setType(final TYPE type) {
        this.type = type;
        return this;
    }

    public DateTime getAdded() { return added; }

    public Group setAdded(final DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() { return updated; }

    public Group setUpdated(final DateTime updated) {
        this.updated = updated;
        return this;
    }

    public Group getGroup() {
        return group;
    }

    public Group setGroup(final Group group) {
        this.group = group;
        return this;
    }

    /**
     * Compares names only, so two distinct groups with equal names give 0. A null name on this
     * group makes the call throw NullPointerException.
     */
    @Override
    public int compareTo(final Group other) {
        return getName().compareTo(other.getName());
    }

    /**
     * Leaves out the lazy parent, so printing a group never triggers loading it.
     */
    @Override
    public String toString() {
        return "Group{" +
                "id=" + id +
                ", name='" + name + '\'' +
                '}';
    }
}
