/*
 * Hibernate entity that stores one excluded vid per row, with READ_WRITE second-level caching. The
 * vid is required and the database generates the id on insert.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.model;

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
@Table(name = "vmware_MonitoringExcludedVid")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class MonitoringExcludedVid implements Identifiable {
    /**
     * Attribute name of the excludedVid field for queries; it must track the field name.
     */
    public static final String EXCLUDED_VID_FIELD="excludedVid";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "ExcludedVid", nullable = false)
    private String excludedVid;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * This entity has no display name, so callers of Identifiable.getName get null here.
     */
    @Override
    public String getName() {
        return null;
    }

    public MonitoringExcludedVid setId(Long id) {
        this.id = id;
        return this;
    }

    public String getExcludedVid() {
        return excludedVid;
    }

    public MonitoringExcludedVid setExcludedVid(String excludedVid) {
        this.excludedVid = excludedVid;
        return this;
    }
}
