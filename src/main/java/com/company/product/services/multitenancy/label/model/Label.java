/*
 * JPA entity for the TenantLabels table, read and written through its fields and kept in the
 * second-level cache with read-write concurrency; Lombok supplies getters and setters, and the
 * setters return the label for chaining.
 */
package com.company.product.services.multitenancy.label.model;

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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A label tenants can be tagged with; {@code position} orders the labels in the console.
 */
@Entity
@Table(name = "TenantLabels")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Label implements Identifiable {

    /**
     * Assigned by the database identity column, so it stays null until the label is first saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * A boxed Integer like id, yet mapped with nullable false, the same as name.
     */
    @Basic
    @Column(name = "Position", nullable = false)
    private Integer position;

    @Override
    public String toString() {
        // The name is quoted in the output; id and position print as null when unset.
        return "Label{id=" + id + ", name='" + name + "', position=" + position + '}';
    }
}
