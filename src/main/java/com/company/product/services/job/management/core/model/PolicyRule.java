/*
 * Persists one search rule that a PolicyRuleGroup owns: a SEARCH_TYPE naming what to test, a
 * SEARCH_CONDITION with its criteria text, an optional second condition and criteria pair, and
 * optional size, power state and location fields. Each setter returns the same instance, so a rule
 * is built in one chained expression. The helper methods read these fields back to derive an
 * HvType from the type name, a size in megabytes or bytes, and whether the rule is negative
 * overall. The rule row's foreign key to its group is written through the group's rule list, not
 * through this class.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.constants.CommonConstants;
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

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * This class represents PolicyRule - condition applied to find matching VM.
 */
@Entity
@Table(name = "PolicyRules")
@Access(value = AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class PolicyRule implements Identifiable {

    /**
     * Search Type enum.
     */
    public enum SEARCH_TYPE {
        BACKUP_OBJECT_NAME,
        BACKUP_OBJECT_LOCATION,
        VMWARE_VM_NAME,
        VMWARE_VM_TAG,
        VMWARE_VM_LOCATION,
        VMWARE_NAME_OF_VM_DATASTORE,
        VMWARE_NAME_OF_VM_NETWORK,
        VMWARE_SIZE_OF_VM,
        VMWARE_AMOUNT_OF_VM_RAM,
        VMWARE_NUMBER_OF_CPU,
        VMWARE_VM_POWER_STATE,
        VMWARE_IP_ADDRESS,
        VMWARE_REPLICA_NAME,
        VMWARE_REPLICA_LOCATION,
        VMWARE_NAME_OF_REPLICA_DATASTORE,
        VMWARE_NAME_OF_REPLICA_NETWORK,
        VMWARE_SIZE_OF_REPLICA,
        VMWARE_AMOUNT_OF_REPLICA_RAM,
        VMWARE_NUMBER_OF_REPLICA_CPU,

        HYPERV_VM_NAME,
        HYPERV_VM_LOCATION,
        HYPERV_VM_PATH,
        HYPERV_NAME_OF_NETWORK,
        HYPERV_SIZE_OF_VM,
        HYPERV_AMOUNT_OF_VM_RAM,
        HYPERV_NUMBER_OF_CPU,
        HYPERV_VM_POWER_STATE,
        HYPERV_IP_ADDRESS,
        HYPERV_REPLICA_NAME,
        HYPERV_REPLICA_LOCATION,
        HYPERV_REPLICA_PATH,
        HYPERV_NAME_OF_REPLICA_NETWORK,
        HYPERV_SIZE_OF_REPLICA,
        HYPERV_AMOUNT_OF_REPLICA_RAM,
        HYPERV_NUMBER_OF_REPLICA_CPU,

        AWS_EC2INSTANCE_NAME,
        AWS_EC2INSTANCE_TAG,
        AWS_EC2INSTANCE_LOCATION,
        AWS_EC2INSTANCE_NAME_OF_NETWORK,
        AWS_SIZE_OF_EC2INSTANCE,
        AWS_EC2INSTANCE_AMOUNT_OF_RAM,
        AWS_EC2INSTANCE_NUMBER_OF_CPU,
        AWS_EC2INSTANCE_POWER_STATE,
        AWS_EC2INSTANCE_IP_ADDRESS,
        AWS_REPLICA_NAME,
        AWS_REPLICA_LOCATION,
        AWS_SIZE_OF_REPLICA,
        PHYSICAL_SERVER_NAME,
        PHYSICAL_IP_ADDRESS,
        PHYSICAL_AMOUNT_OF_RAM,
        PHYSICAL_NUMBER_OF_CPU,
        PHYSICAL_SIZE,

        VMWARE_VM_TEMPLATE_NAME,
        VMWARE_VM_TEMPLATE_LOCATION,
        VMWARE_NAME_OF_VM_TEMPLATE_DATASTORE,
        VMWARE_NAME_OF_VM_TEMPLATE_NETWORK,
        VMWARE_SIZE_OF_VM_TEMPLATE
    }


    /**
     * Also stored by ordinal, in both Condition and SecondCondition. Only DOES_NOT_CONTAIN,
     * DOES_NOT_EQUAL and IS_NOT count as negative in isNegativeSearchCondition; any other
     * constant, including a newly added negated one, counts as positive until it is listed there.
     */
    public enum SEARCH_CONDITION {
        CONTAIN,
        DOES_NOT_CONTAIN,
        EQUAL,
        DOES_NOT_EQUAL,
        START_WITH,
        END_WITH,
        IS_MORE_THAN,
        IS_LESS_THAN,
        IS,
        IS_NOT
    }

    /**
     * getSizeInMb treats GB and GIB alike as 1024 MB and TB as 1024 × 1024 MB.
     */
    public enum SEARCH_SIZE_TYPE {
        MB,
        GB,
        GIB,
        TB
    }

    public enum LOCATION_TYPE {
        VMWARE_HOST_AND_CLUSTER,
        VMWARE_VM_AND_TEMPLATES,
        HYPERV_HOSTS_AND_CLUSTERS,
        AWS_ACCOUNT,
        JOB_AND_GROUP,
        BACKUP_REPOSITORY
    }

    public enum POWER_STATE {
        ON,
        OFF,
        SUSPENDED,
        UNKNOWN
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Read-only view of the owning group. insertable and updatable are false because
     * PolicyRuleGroup.policyRules owns the PolicyRuleGroupId join column, so changing this field
     * alone does not move the row to another group.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PolicyRuleGroupId", insertable = false, updatable = false)
    private PolicyRuleGroup policyRuleGroup;

    @Basic
    @Column(name = "Type", nullable = false)
    private SEARCH_TYPE type;

    @Basic
    @Column(name = "Condition", nullable = false)
    private SEARCH_CONDITION condition;

    /**
     * Unit for size. getSizeInMb switches on it, so it must be non-null whenever that method is
     * called.
     */
    @Basic
    @Column(name = "SizeType")
    private SEARCH_SIZE_TYPE sizeType;

    /**
     * A non-null value marks the rule as a numeric search, as read by isSearchByNumberValue.
     */
    @Basic
    @Column(name = "Size")
    private Long size;

    @Basic
    @Column(name = "PowerState")
    private POWER_STATE powerState;

    @Basic
    @Column(name = "LocationType")
    private LOCATION_TYPE locationType;

    @Basic
    @Column(name = "LocationTargetVid")
    private String locationTargetVid;

    @Basic
    @Column(name = "Criteria")
    private String criteria;

    /**
     * Required column, but the group's list is ordered by id, not by this value.
     */
    @Basic
    @Column(name = "Position", nullable = false)
    private Integer position;

    /**
     * Optional second test. isNegativeSearchConditions only looks at it when secondCriteria is
     * non-empty.
     */
    @Basic
    @Column(name = "SecondCondition")
    private SEARCH_CONDITION secondCondition;

    @Basic
    @Column(name = "SecondCriteria")
    private String secondCriteria;

    public SEARCH_TYPE getType() {
        return type;
    }

    public PolicyRule setType(SEARCH_TYPE type) {
        this.type = type;
        return this;
    }

    public SEARCH_CONDITION getCondition() {
        return condition;
    }

    public PolicyRule setCondition(SEARCH_CONDITION condition) {
        this.condition = condition;
        return this;
    }

    public SEARCH_SIZE_TYPE getSizeType() {
        return sizeType;
    }

    public PolicyRule setSizeType(SEARCH_SIZE_TYPE sizeType) {
        this.sizeType = sizeType;
        return this;
    }

    public Long getSize() {
        return size;
    }

    /**
     * Scales size by the unit's factor; for example, size 3 with GB gives 3 × 1024 = 3072. A null
     * sizeType throws NullPointerException from the switch, and a null size throws it from
     * unboxing.
     */
    public Long getSizeInMb() {
        Long rate = 1L; //MB
        switch (getSizeType()) {
            case MB:
                rate = 1L;
                break;
            case GB:
            case GIB:
                rate = 1024L;
                break;
            case TB:
                rate = 1024L * 1024;
                break;
            default:
                break;
        }
        return size * rate;
    }

    /**
     * Multiplies the megabyte value by 1024 × 1024 in long arithmetic. For example, size 2 with TB
     * gives 2 × 1048576 = 2097152 MB, then 2199023255552 bytes.
     */
    public Long getSizeInByte() {
        return getSizeInMb() * 1024 * 1024;
    }

    public PolicyRule setSize(Long size) {
        this.size = size;
        return this;
    }

    public POWER_STATE getPowerState() {
        return powerState;
    }

    public PolicyRule setPowerState(POWER_STATE powerState) {
        this.powerState = powerState;
        return this;
    }

    public LOCATION_TYPE getLocationType() {
        return locationType;
    }

    public PolicyRule setLocationType(LOCATION_TYPE locationType) {
        this.locationType = locationType;
        return this;
    }

    public String getLocationTargetVid() {
        return locationTargetVid;
    }

    public PolicyRule setLocationTargetVid(String locationTargetVid) {
        this.locationTargetVid = locationTargetVid;
        return this;
    }

    public String getCriteria() {
        return criteria;
    }

    public PolicyRule setCriteria(String criteria) {
        this.criteria = criteria;
        return this;
    }

    public Integer getPosition() {
        return position;
    }

    public PolicyRule setPosition(Integer position) {
        this.position = position;
        return this;
    }

    @Override
    public Long getId() {
        return id;
    }

    public PolicyRule setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return null;
    }

    public PolicyRuleGroup getPolicyRuleGroup() {
        return policyRuleGroup;
    }

    public PolicyRule setPolicyRuleGroup(PolicyRuleGroup policyRuleGroup) {
        this.policyRuleGroup = policyRuleGroup;
        return this;
    }

    public SEARCH_CONDITION getSecondCondition() {
        return secondCondition;
    }

    public PolicyRule setSecondCondition(SEARCH_CONDITION secondCondition) {
        this.secondCondition = secondCondition;
        return this;
    }

    public String getSecondCriteria() {
        return secondCriteria;
    }

    public PolicyRule setSecondCriteria(String secondCriteria) {
        this.secondCriteria = secondCriteria;
        return this;
    }

    /**
     * Get HV type.
     *
     * @return HV Type
     */
    public CommonConstants.HvType getHvType() {
        // Tests the type constant's text against each HvType's text as a prefix, in the order
        // VMWARE, HYPERV, AWS, PHYSICAL. The first prefix that fits wins, and with no match the
        // result is NONE. A null type throws NullPointerException here.
        String searchType = getType().toString();
        if (searchType.startsWith(CommonConstants.HvType.VMWARE.toString())) {
            return CommonConstants.HvType.VMWARE;
        } else if (searchType.startsWith(CommonConstants.HvType.HYPERV.toString())) {
            return CommonConstants.HvType.HYPERV;
        } else if (searchType.startsWith(CommonConstants.HvType.AWS.toString())) {
            return CommonConstants.HvType.AWS;
        } else if (searchType.startsWith(CommonConstants.HvType.PHYSICAL.toString())) {
            return CommonConstants.HvType.PHYSICAL;
        }
        return CommonConstants.HvType.NONE;
    }

    /**
     * With a non-empty secondCriteria, the rule is negative only if both conditions are:
     * DOES_NOT_CONTAIN plus IS_NOT gives true, while DOES_NOT_CONTAIN plus EQUAL gives false.
     * Otherwise only the first condition counts, and a second condition set without criteria is
     * ignored.
     */
    public boolean isNegativeSearchConditions() {
        if (StringUtils.isNotEmpty(getSecondCriteria())) {
            // secondCondition must be set whenever secondCriteria is non-empty, since switching on
            // null throws NullPointerException.
            return isNegativeSearchCondition(getCondition()) && isNegativeSearchCondition(getSecondCondition());
        }
        return isNegativeSearchCondition(getCondition());
    }

    private static boolean isNegativeSearchCondition(SEARCH_CONDITION searchCondition) {
        switch (searchCondition) {
            case DOES_NOT_CONTAIN:
            case DOES_NOT_EQUAL:
            case IS_NOT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Check whether search by numeric value or not.
     *
     * @return True - if search by numeric value, False - otherwise
     */
    public boolean isSearchByNumberValue() {
        // Decides by size alone and does not check sizeType, so getSizeInMb can still throw for a
        // numeric rule that has no unit.
        return getSize() != null;
    }

    @Override
    public String toString() {
        // Lists every column value but leaves out policyRuleGroup, so printing a rule does not
        // touch the lazy association.
        return "PolicyRule{" +
                "\nid=" + id +
                ",\n position=" + position +
                ",\n type=" + type +
                ",\n condition=" + condition +
                ",\n sizeType=" + sizeType +
                ",\n size=" + size +
                ",\n powerState=" + powerState +
                ",\n locationType=" + locationType +
                ",\n locationTargetVid='" + locationTargetVid + '\'' +
                ",\n criteria='" + criteria + '\'' +
                ",\n secondCondition='" + secondCondition + '\'' +
                ",\n secondCriteria='" + secondCriteria + '\'' +
                '}';
    }
}
