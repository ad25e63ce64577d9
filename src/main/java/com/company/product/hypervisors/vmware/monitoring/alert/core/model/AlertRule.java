/*
 * Maps each row of vmware_AlertRules to a rule that applies a condition to one metric counter. The
 * rule compares against an optional numeric value in a given unit, over a time span in a given
 * time unit, and can be switched on or off. Its AlertTemplate is reached through a lazily loaded
 * association on AlertId that Hibernate never writes. The nested enums list the allowed choices
 * and are stored by ordinal. Setters return the instance for chaining, except setAlert.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.model;

import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.services.core.model.Identifiable;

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
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "vmware_AlertRules")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class AlertRule implements Identifiable {
    public static final String FIELD_ALERT = "alert";
    public static final String FIELD_ACTIVE = "active";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * LAZY means getAlert may return an uninitialised proxy that loads only when touched inside an
     * open session. The join column is neither insertable nor updatable, so setAlert changes only
     * the in-memory reference and Hibernate never writes AlertId from it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "AlertId", insertable = false, updatable = false)
    private AlertTemplate alert;

    @Basic
    @Column(name = "CounterType", nullable = false)
    private VmwareMntConstants.METRIC counterType;

    @Basic
    @Column(name = "Condition", nullable = false)
    private AlertRule.CONDITION_TYPE condition;

    /**
     * The only nullable rule value: a rule can be saved with no threshold, so callers must check
     * getConditionVal for null before unboxing it.
     */
    @Basic
    @Column(name = "ConditionVal", nullable = true)
    private Double conditionVal;

    /**
     * Stored by ordinal like the other nested enums, so PERCENT is 0 and TB, listed last, is 15.
     * New units belong at the end.
     */
    @Basic
    @Column(name = "MetricUnit", nullable = false)
    private AlertRule.METRIC_UNIT metricUnit;

    @Basic
    @Column(name = "ConditionTime", nullable = false)
    private Integer conditionTime;

    @Basic
    @Column(name = "ConditionTimeUnit", nullable = false)
    private AlertRule.CONDITION_TIME_UNIT conditionTimeUnit;

    @Basic
    @Column(name = "Active", nullable = false)
    private Boolean active;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Persisted by position: IS is 0, IS_NOT 1, ABOVE 2 and LESS_THAN 3.
     */
    public enum CONDITION_TYPE {
        IS,
        IS_NOT,
        ABOVE,
        LESS_THAN;
    }

    public enum METRIC_UNIT {
        PERCENT,
        CONNECTED,
        DISCONNECTED,
        NOT_RESPONDING,
        KB,
        MB,
        GB,
        KBS,
        MBS,
        HOUR,
        NUMBER,
        ACCESSIBLE,
        INACCESSIBLE,
        SECOND,
        MILLISECOND,
        TB;
    }

    /**
     * Also persisted by position, from HOUR at 0 to MILLISECOND at 3. For example, a conditionTime
     * of 5 with MINUTE is stored as 5 and 1.
     */
    public enum CONDITION_TIME_UNIT {
        HOUR,
        MINUTE,
        SECOND,
        MILLISECOND;
    }

    @Override
    public Long getId() {
        return id;
    }

    public AlertRule setId(Long id) {
        this.id = id;
        return this;
    }

    /**
     * Always null, because a rule carries no name of its own.
     */
    @Override
    public String getName() {
        return null;
    }

    public AlertTemplate getAlert() {
        return alert;
    }

    /**
     * Returns void, unlike the other setters, so it cannot be used inside a setter chain.
     */
    public void setAlert(AlertTemplate alert) {
        this.alert = alert;
    }

    public VmwareMntConstants.METRIC getCounterType() {
        return counterType;
    }

    public AlertRule setCounterType(VmwareMntConstants.METRIC counterType) {
        this.counterType = counterType;
        return this;
    }

    public AlertRule.CONDITION_TYPE getCondition() {
        return condition;
    }

    public AlertRule setCondition(AlertRule.CONDITION_TYPE condition) {
        this.condition = condition;
        return this;
    }

    public Double getConditionVal() {
        return conditionVal;
    }

    public AlertRule setConditionVal(Double conditionVal) {
        this.conditionVal = conditionVal;
        return this;
    }

    public AlertRule.METRIC_UNIT getMetricUnit() {
        return metricUnit;
    }

    public AlertRule setMetricUnit(AlertRule.METRIC_UNIT metricUnit) {
        this.metricUnit = metricUnit;
        return this;
    }

    public Integer getConditionTime() {
        return conditionTime;
    }

    public AlertRule setConditionTime(Integer conditionTime) {
        this.conditionTime = conditionTime;
        return this;
    }

    public AlertRule.CONDITION_TIME_UNIT getConditionTimeUnit() {
        return conditionTimeUnit;
    }

    public AlertRule setConditionTimeUnit(AlertRule.CONDITION_TIME_UNIT conditionTimeUnit) {
        this.conditionTimeUnit = conditionTimeUnit;
        return this;
    }

    public Boolean getActive() {
        return active;
    }

    public AlertRule setActive(Boolean active) {
        this.active = active;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public AlertRule setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public AlertRule setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    /**
     * Leaves out alert, so printing a rule does not touch the lazy association. The values of
     * counterType, condition, conditionTime and conditionTimeUnit are wrapped in single quotes, so
     * a rule with id 7, condition ABOVE and no threshold prints as AlertRule{id=7,
     * counterType='...', condition='ABOVE', conditionVal=null, and so on.
     */
    @Override
    public String toString() {
        return "AlertRule{" +
                "id=" + id +
                ", counterType='" + counterType + '\'' +
                ", condition='" + condition + '\'' +
                ", conditionVal=" + conditionVal +
                ", metricUnit=" + metricUnit +
                ", conditionTime='" + conditionTime + '\'' +
                ", conditionTimeUnit='" + conditionTimeUnit + '\'' +
                ", active=" + active +
                ", added=" + added +
                ", updated=" + updated +
                '}';
    }
}
