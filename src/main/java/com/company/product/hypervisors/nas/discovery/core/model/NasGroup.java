/*
 * Persistent NAS group holding only an id and a name, used as a node with no parent in the
 * hierarchy. It is always accessible, reports no condition and ignores attempts to set one.
 */
package com.company.product.hypervisors.nas.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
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

@Entity(name = "NasGroup")
@Table(name = "nas_Groups")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class NasGroup implements Identifiable, Hierarchical {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Override
    public Long getId() {
        return id;
    }

    public NasGroup setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public NasGroup setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public Hierarchical getParent() {
        return null;
    }

    @Override
    public boolean isAccessible() {
        return true;
    }

    /**
     * Returns null, so calling isNormal on a group's condition throws NullPointerException.
     */
    @Override
    public CONDITION getCondition() {
        return null;
    }

    /**
     * Discards the value, because the group keeps no condition.
     */
    @Override
    public void setCondition(CONDITION condition) {

    }
}
