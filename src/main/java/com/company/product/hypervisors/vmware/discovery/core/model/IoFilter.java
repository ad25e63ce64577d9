/*
 * Persists one I/O filter entry found on a cluster: its required filter id, an optional name and
 * version, and its condition. The owning cluster is mandatory in the schema and is the node's only
 * parent. Accessibility therefore combines the filter's own condition with the cluster's.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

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
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * The product's replication I/O filter as installed on a cluster: the filter id vCenter reports
 * and the version extracted from it.
 */
@Entity(name = "VmwareIoFilter")
@Table(name = "vmware_IoFilters")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class IoFilter implements Identifiable, Hierarchical {

    /**
     * Entity property name matching the cluster field, not the ClusterId column; usable in
     * criteria and queries.
     */
    public static final String COLUMN_CLUSTER = "cluster";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = true)
    private String name;

    /**
     * Required by the schema, unlike name and version, which may both be null.
     */
    @Basic
    @Column(name = "IoFilterId", nullable = false)
    private String ioFilterId;

    @Basic
    @Column(name = "Version", nullable = true)
    private String version;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    /**
     * A ManyToOne is eagerly loaded by default and the column forbids null, so a saved filter
     * always has a cluster available. getParent returns it directly.
     */
    @ManyToOne
    @JoinColumn(name = "ClusterId", nullable = false)
    private Cluster cluster;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Long getId() {
        return id;
    }

    public IoFilter setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public IoFilter setName(String name) {
        this.name = name;
        return this;
    }

    public String getIoFilterId() {
        return ioFilterId;
    }

    public IoFilter setIoFilterId(String ioFilterId) {
        this.ioFilterId = ioFilterId;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public IoFilter setVersion(String version) {
        this.version = version;
        return this;
    }

    public Cluster getCluster() {
        return cluster;
    }

    public IoFilter setCluster(Cluster cluster) {
        this.cluster = cluster;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public IoFilter setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public IoFilter setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    /**
     * Returns null only for an instance whose cluster has not been set yet.
     */
    @Override
    public Hierarchical getParent() {
        return cluster;
    }

    /**
     * A missing cluster makes the filter inaccessible rather than accessible. The operands run
     * left to right, so a null cluster is caught before isAccessible is called on it. For example,
     * a normal filter on an accessible cluster gives true, but the same filter with no cluster
     * gives false.
     */
    @Override
    public boolean isAccessible() {
        return getCondition().isNormal() && cluster != null && cluster.isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public String toString() {
        return "IoFilter{ioFilterId='" + ioFilterId + "', version='" + version + "', condition=" + condition + '}';
    }
}
