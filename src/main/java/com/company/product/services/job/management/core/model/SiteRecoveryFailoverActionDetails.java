/*
 * Persists the settings of one site recovery failover action as a single row. Its source objects
 * and containers live in child tables keyed by SiteRecoveryFailoverActionDetailsId, its excluded
 * identifiers in a separate element table, and an optional policy rule group is linked one-to-one.
 * The parent owns every child: cascade ALL saves and deletes children with it, and orphan removal
 * deletes a child row once it leaves its list. The collections stay null until a setter or
 * addSourceObject fills them, and each setter returns this so calls can be chained.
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

@Entity
@Table(name = "SiteRecoveryFailoverActionDetails")
@Access(AccessType.FIELD)
public class SiteRecoveryFailoverActionDetails implements HasSourceObjects, HasSourceContainers, HasPolicyRuleGroup {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The parent writes the foreign key on each child row, and nullable false puts that key into
     * the child's insert; the list is loaded sorted by child Id, not by any position field.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "SiteRecoveryFailoverActionDetailsId", nullable = false)
    @OrderBy(clause = "Id ASC")
    private List<SiteRecoveryFailoverActionDetailsObject> objects;

    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "SiteRecoveryFailoverActionDetailsId", nullable = false)
    @OrderBy(clause = "Id ASC")
    private List<SiteRecoveryFailoverActionDetailsContainer> containers;

    @Basic
    @Column(name = "PowerSourceVmsOff", nullable = false)
    private boolean powerSourceVmsOff;

    /**
     * Plain strings in their own table with no order column, so JPA does not guarantee they come
     * back in the order they were saved.
     */
    @ElementCollection
    @CollectionTable(
            name = "SiteRecoveryFailoverActionDetailsExcludedVid",
            joinColumns = @JoinColumn(name = "SiteRecoveryFailoverActionDetailsId")
    )
    @Column(name = "ExcludedVid")
    private List<String> excludedVid;

    /**
     * Optional link; cascade ALL means saving or deleting the details also saves or deletes the
     * referenced group.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "PolicyRuleGroupId", nullable = true)
    private PolicyRuleGroup policyRuleGroup;

    public SiteRecoveryFailoverActionDetails() {
    }

    public Long getId() {
        return id;
    }

    public SiteRecoveryFailoverActionDetails setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public List<SiteRecoveryFailoverActionDetailsObject> getObjects() {
        return objects;
    }

    @Override
    public void addSourceObject(SourceObject sourceObject) {
        if (this.objects == null) {
            this.objects = new ArrayList<>();
        }
        this.objects.add((SiteRecoveryFailoverActionDetailsObject) sourceObject);
    }

    @Override
    public SourceObject createNewSourceObject() {
        return new SiteRecoveryFailoverActionDetailsObject();
    }

    public SiteRecoveryFailoverActionDetails setObjects(List<SiteRecoveryFailoverActionDetailsObject> objects) {
        this.objects = objects;
        return this;
    }

    @Override
    public List<SiteRecoveryFailoverActionDetailsContainer> getContainers() {
        return containers;
    }

    public SiteRecoveryFailoverActionDetails setContainers(List<SiteRecoveryFailoverActionDetailsContainer> containers) {
        this.containers = containers;
        return this;
    }

    public boolean isPowerSourceVmsOff() {
        return powerSourceVmsOff;
    }

    public SiteRecoveryFailoverActionDetails setPowerSourceVmsOff(boolean powerSourceVmsOff) {
        this.powerSourceVmsOff = powerSourceVmsOff;
        return this;
    }

    public List<String> getExcludedVid() {
        return excludedVid;
    }

    public SiteRecoveryFailoverActionDetails setExcludedVid(List<String> excludedVid) {
        this.excludedVid = excludedVid;
        return this;
    }

    @Override
    public PolicyRuleGroup getPolicyRuleGroup() {
        return policyRuleGroup;
    }

    public SiteRecoveryFailoverActionDetails setPolicyRuleGroup(PolicyRuleGroup policyRuleGroup) {
        this.policyRuleGroup = policyRuleGroup;
        return this;
    }

    @Override
    public String toString() {
        return "SiteRecoveryFailoverActionDetails{" +
                "\n id=" + id +
                ",\n isPowerSourceVmsOff=" + powerSourceVmsOff +
                '}';
    }
}
