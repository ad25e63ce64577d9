/*
 * JPA entity for table VirtualContainers that holds only a database-generated id and a name,
 * exposed through Identifiable and Hierarchical. It is always the top of a hierarchy, since
 * getParent returns null. It always reports itself as accessible and keeps no condition:
 * getCondition returns null and setCondition discards its argument. Second-level caching is
 * configured with the NONE strategy.
 */
package com.company.product.services.job.management.core.model;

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

@Entity
@Table(name = "VirtualContainers")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class VirtualContainer implements Identifiable, Hierarchical {

    /**
     * Assigned by the database identity column on insert, so it stays null until the entity is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "name")
    private String name;

    @Override
    public Long getId() {
        return id;
    }

    @SuppressWarnings("checkstyle:HiddenField")
    public VirtualContainer setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    @SuppressWarnings("checkstyle:HiddenField")
    public VirtualContainer setName(String name) {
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

    @Override
    public CONDITION getCondition() {
        return null;
    }

    @Override
    public void setCondition(CONDITION condition) {
        // Intentionally empty function
    }

    @Override
    public String toString() {
        return "VirtualContainer{" +
            "id=" + id +
            ", name='" + name + '\'' +
            '}';
    }
}
