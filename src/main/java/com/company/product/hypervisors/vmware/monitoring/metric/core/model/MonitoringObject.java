/*
 * Hibernate entity for an object that sits at a position inside an optional parent
 * MonitoringContainer and may link to a PolicyRuleGroup. It records the source vid, source type,
 * optional source id and discovery item id, plus required monitored and template flags. The parent
 * is fetched eagerly with every object, the policy rule group is fetched lazily, and no
 * second-level cache is used.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.HasSourceVid;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;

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

@Entity
@Table(name = "vmware_MonitoringObjects")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class MonitoringObject implements Identifiable, HasSourceVid {
    /**
     * Attribute names for queries. FIELD_SOURCE_PARENT names the field sourceParent, which the
     * accessors expose as getParentContainer. FIELD_IS_MONITORED and FIELD_IS_TEMPLATE keep the is
     * prefix of the fields.
     */
    public static final String FIELD_DISCOVERY_ITEM_ID="discoveryItemId";
    public static final String FIELD_SOURCE_VID="sourceVid";
    public static final String FIELD_POLICY_RULE_GROUP="policyRuleGroup";
    public static final String FIELD_SOURCE_TYPE="sourceType";
    public static final String FIELD_IS_MONITORED="isMonitored";
    public static final String FIELD_SOURCE_PARENT="sourceParent";
    public static final String FIELD_IS_TEMPLATE="isTemplate";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Source group the object belongs to
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name= "SourceParentId", nullable = true)
    private MonitoringContainer sourceParent;

    /**
     * Position of the item inside parent
     */
    @Basic
    @Column(name = "Position", nullable = false)
    private Integer position;

    @Basic
    @Column(name = "SourceId", nullable = true)
    private Long sourceId;

    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    @Basic
    @Column(name = "SourceType", nullable = false)
    private String sourceType;

    @Basic
    @Column(name = "DiscoveryItemId", nullable = true)
    private Long discoveryItemId;

    /**
     * This is fetched lazily, so getPolicyRuleGroup may return an uninitialized Hibernate proxy.
     * Touching that proxy after the session closes throws LazyInitializationException.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name="PolicyRuleGroupId")
    private PolicyRuleGroup policyRuleGroup;

    /**
     * Both flags are mapped nullable=false on Boolean wrappers, so each must be set before saving.
     */
    @Basic
    @Column(name = "IsMonitored", nullable = false)
    private Boolean isMonitored;

    @Basic
    @Column(name = "isTemplate", nullable = false)
    private Boolean isTemplate;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return sourceVid;
    }

    public MonitoringObject setId(Long id) {
        this.id = id;
        return this;
    }

    /**
     * Returns the eagerly fetched sourceParent. It is null when the object has no parent
     * container, since SourceParentId is nullable.
     */
    public MonitoringContainer getParentContainer() {
        return sourceParent;
    }

    /**
     * Sets only the many-to-one side. MonitoringContainer holds no collection of objects, so
     * nothing on the container needs updating.
     */
    public MonitoringObject setParentContainer(MonitoringContainer sourceContainer) {
        this.sourceParent = sourceContainer;
        return this;
    }

    public Integer getPosition() {
        return position;
    }

    public MonitoringObject setPosition(Integer position) {
        this.position = position;
        return this;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public MonitoringObject setSourceId(Long sourceId) {
        this.sourceId = sourceId;
        return this;
    }

    @Override
    public String getSourceVid() {
        return sourceVid;
    }

    public MonitoringObject setSourceVid(String sourceVid) {
        this.sourceVid = sourceVid;
        return this;
    }

    public String getSourceType() {
        return sourceType;
    }

    public MonitoringObject setSourceType(String sourceType) {
        this.sourceType = sourceType;
        return this;
    }

    public Long getDiscoveryItemId() {
        return discoveryItemId;
    }

    public MonitoringObject setDiscoveryItemId(Long discoveryItemId) {
        this.discoveryItemId = discoveryItemId;
        return this;
    }

    public PolicyRuleGroup getPolicyRuleGroup() {
        return policyRuleGroup;
    }

    public MonitoringObject setPolicyRuleGroup(PolicyRuleGroup policyRuleGroup) {
        this.policyRuleGroup = policyRuleGroup;
        return this;
    }

    /**
     * Returns the wrapper field directly. Unboxing it into a boolean throws NullPointerException
     * on a new instance whose flag was never set.
     */
    public Boolean getMonitored() {
        return isMonitored;
    }

    public MonitoringObject setMonitored(Boolean monitored) {
        isMonitored = monitored;
        return this;
    }

    public Boolean getTemplate() {
        return isTemplate;
    }

    public MonitoringObject setTemplate(Boolean template) {
        isTemplate = template;
        return this;
    }
}
