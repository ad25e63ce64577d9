/*
 * Persists a failback job's settings as a JPA entity. It owns two lazily loaded child lists,
 * source objects and source containers, each kept in its own table in id order, plus a table of
 * excluded VIDs and an optional policy rule group. Callers make new objects with
 * createNewSourceObject and attach them with addSourceObject. Every child and the rule group
 * cascade from this entity, so saving or deleting it saves or deletes them too, and removing an
 * object or container from its list deletes that row.
 */
package com.company.product.services.job.management.core.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.annotations.OrderBy;

/**
 * This is the representation of Site Recovery Failback job.
 *
 */

@Entity
@Table(name = "SiteRecoveryFailbackActionDetails")
@Access(AccessType.FIELD)
public class SiteRecoveryFailbackActionDetails implements HasSourceObjects, HasSourceContainers, HasPolicyRuleGroup {

    public enum TARGET_LOCATION_TYPE {
        ORIGINAL_LOCATION, NEW_LOCATION
    }


    /**
     * The id of this object
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The foreign key sits in the child table but is written from this side, so a child needs no
     * back-reference set to be saved. Because the join column is nullable=false, every child row
     * must belong to a parent.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "SiteRecoveryFailbackActionDetailsId", nullable = false)
    @OrderBy(clause = "id ASC")
    private List<SiteRecoveryFailbackActionDetailsObject> objects;


    /**
     * Same mapping as objects. The container's own parent field reads this column but cannot
     * insert or update it, so this list alone decides which parent a container belongs to.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "SiteRecoveryFailbackActionDetailsId", nullable = false)
    @OrderBy(clause = "id ASC")
    private List<SiteRecoveryFailbackActionDetailsContainer> containers;

    /**
     * A primitive, so it defaults to false and can never be null, which fits its non-null column.
     */
    @Basic
    @Column(name = "PowerSourceVmsOff", nullable = false)
    private boolean powerSourceVmsOff;

    // Excluded SourceObjects
    @ElementCollection
    @CollectionTable(name = "SiteRecoveryFailbackActionDetailsExcludedVid", joinColumns = @JoinColumn(name = "SiteRecoveryFailbackActionDetailsId"))
    @Column(name = "ExcludedVid")
    private List<String> excludedVid;

    @Basic
    @Column(name = "TargetLocationType", nullable = false)
    private TARGET_LOCATION_TYPE targetLocationType;

    /**
     * Cascades every operation, so deleting this entity also deletes its rule group. It is fetched
     * lazily and may be null when no group is attached.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "PolicyRuleGroupId", nullable = true)
    private PolicyRuleGroup policyRuleGroup;

    public Long getId() {
        return id;
    }

    public SiteRecoveryFailbackActionDetails setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public List<SiteRecoveryFailbackActionDetailsObject> getObjects() {
        return objects;
    }

    /**
     * This accepts only SiteRecoveryFailbackActionDetailsObject instances, such as those returned
     * by createNewSourceObject. Any other SourceObject throws ClassCastException.
     */
    @Override
    public void addSourceObject(SourceObject sourceObject) {
        // objects stays null until setObjects or the first add, so getObjects can return null for
        // an entity built in code.
        if (objects == null) {
            objects = new ArrayList<>();
        }
        objects.add((SiteRecoveryFailbackActionDetailsObject) sourceObject);
    }

    @Override
    public SourceObject createNewSourceObject() {
        return new SiteRecoveryFailbackActionDetailsObject();
    }

    /**
     * With orphanRemoval, Hibernate tracks the list instance it manages. On a loaded entity,
     * swapping in a new list instead of changing the existing one is rejected when the session
     * flushes.
     */
    public SiteRecoveryFailbackActionDetails setObjects(List<SiteRecoveryFailbackActionDetailsObject> objects) {
        this.objects = objects;
        return this;
    }

    @Override
    public List<SiteRecoveryFailbackActionDetailsContainer> getContainers() {
        return containers;
    }

    public SiteRecoveryFailbackActionDetails setContainers(List<SiteRecoveryFailbackActionDetailsContainer> containers) {
        this.containers = containers;
        return this;
    }

    public boolean isPowerSourceVmsOff() {
        return powerSourceVmsOff;
    }

    public SiteRecoveryFailbackActionDetails setPowerSourceVmsOff(boolean powerSourceVmsOff) {
        this.powerSourceVmsOff = powerSourceVmsOff;
        return this;
    }

    public List<String> getExcludedVid() {
        return excludedVid;
    }

    public SiteRecoveryFailbackActionDetails setExcludedVid(List<String> excludedVid) {
        this.excludedVid = excludedVid;
        return this;
    }

    public TARGET_LOCATION_TYPE getTargetLocationType() {
        return targetLocationType;
    }

    public SiteRecoveryFailbackActionDetails setTargetLocationType(TARGET_LOCATION_TYPE targetLocationType) {
        this.targetLocationType = targetLocationType;
        return this;
    }

    @Override
    public PolicyRuleGroup getPolicyRuleGroup() {
        return policyRuleGroup;
    }

    public SiteRecoveryFailbackActionDetails setPolicyRuleGroup(PolicyRuleGroup policyRuleGroup) {
        this.policyRuleGroup = policyRuleGroup;
        return this;
    }


    @Override
    public String toString() {
        // Prints only the id, the power-off flag and the location type. It leaves out the lazy
        // collections and the rule group, so calling it does not touch them.
        return "SiteRecoveryFailbackActionDetails{\n" +
                " id=" + id +
                ",\n isPowerSourceVmsOff=" + powerSourceVmsOff +
                ",\n targetLocationType=" + targetLocationType.toString() +
                '}';
    }

}
