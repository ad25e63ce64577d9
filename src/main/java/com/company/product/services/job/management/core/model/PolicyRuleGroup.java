/*
 * Persists a group of PolicyRules combined by an ALL or ANY condition, with an optional HvType and
 * monitoring flag. The group owns the rules' PolicyRuleGroupId foreign key and cascades every
 * operation to them, so rules are saved, updated and deleted through it. Callers test the
 * combinator with isAllCondition and read the rules in ascending id order.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;

/**
 * This class represent Policy Rule Group.
 */
@Entity
@Table(name = "PolicyRuleGroups")
@Access(value = AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class PolicyRuleGroup implements Identifiable {

    /**
     * These hold the field names isMonitoring and hvType as strings, so renaming either field also
     * means changing these constants.
     */
    public static final String FIELD_IS_MONITORING = "isMonitoring";
    public static final String FIELD_IS_HVTYPE = "hvType";

    public enum CONDITION {
        ALL,
        ANY
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    /**
     * Owning side of the link: Hibernate writes each rule's PolicyRuleGroupId from this list, and
     * orphanRemoval deletes any rule removed from it. The list is ordered by id ascending, not by
     * PolicyRule.position.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "PolicyRuleGroupId", nullable = false)
    @OrderBy(clause = "id ASC")
    private List<PolicyRule> policyRules;

    @Basic
    @Column(name = "HvType", nullable = true)
    private CommonConstants.HvType hvType;

    @Basic
    @Column(name = "IsMonitoring", nullable = true)
    private Boolean isMonitoring;

    public List<PolicyRule> getPolicyRules() {
        return policyRules;
    }

    public PolicyRuleGroup.CONDITION getCondition() {
        return condition;
    }

    @Override
    public Long getId() {
        return id;
    }

    public PolicyRuleGroup setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return null;
    }

    public PolicyRuleGroup setCondition(PolicyRuleGroup.CONDITION condition) {
        this.condition = condition;
        return this;
    }

    /**
     * On a managed group, Hibernate's orphan-removal handling expects this collection to be edited
     * in place rather than swapped for a new list.
     */
    public PolicyRuleGroup setPolicyRules(List<PolicyRule> policyRules) {
        this.policyRules = policyRules;
        return this;
    }

    /**
     * True only for ALL; both ANY and a null condition give false.
     */
    public boolean isAllCondition() {
        return getCondition() == CONDITION.ALL;
    }

    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public PolicyRuleGroup setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    public Boolean getMonitoring() {
        return isMonitoring;
    }

    public PolicyRuleGroup setMonitoring(Boolean monitoring) {
        isMonitoring = monitoring;
        return this;
    }

    @Override
    public String toString() {
        // Leaves the rules out, so printing does not read the lazy collection; toStringExtended
        // includes them.
        return "PolicyRuleGroup{" + "\nid="
            + id + ",\n condition="
            + condition + "}";
    }

    /**
     * Prints each rule through PolicyRule.toString. A null policyRules list throws
     * NullPointerException here.
     */
    public String toStringExtended() {
        return "PolicyRuleGroup{" + "\nid="
            + id + ",\n condition="
            + condition + ",\n policyRules="
            + policyRules.toString() + "}";
    }
}
