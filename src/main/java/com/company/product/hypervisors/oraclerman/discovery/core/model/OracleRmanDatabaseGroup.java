/*
 * Persistent named group that databases point to through a required many-to-one. The group holds
 * only an id and a name. It is a root in the hierarchy, with no parent, no condition, and always
 * accessible.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.model;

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

@Entity(name = "OracleRmanDatabaseGroup")
@Table(name = "oraclerman_DatabaseGroups")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class OracleRmanDatabaseGroup implements Identifiable, Hierarchical {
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

    public OracleRmanDatabaseGroup setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public OracleRmanDatabaseGroup setName(String name) {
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
        // Returns null, so callers walking up the hierarchy must not call isNormal on a group's
        // condition. setCondition below discards its argument.
        return null;
    }

    @Override
    public void setCondition(CONDITION condition) {
    }

}
