/*
 * Holds one summary row of a monitoring report in five generic nullable Double columns. What the
 * columns mean depends on which kind of summary the caller treats the row as: infrastructure
 * counts, datastore capacity figures, or protection and licensing figures. Each kind has an enum
 * and a get/add method pair that maps its constants onto value1 to value5 in declaration order.
 * Each add stores the result of NumberUtils.add on the current value instead of assigning the
 * number. The kinds share columns, so DS_COUNT and VC_COUNT both land in value1, and reading a row
 * with a different enum than the one that filled it returns the other kind's numbers. create
 * returns a new row with only the report id set.
 */
package com.company.product.hypervisors.vmware.monitoring.report.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.utils.NumberUtils;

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

/**
 * Represents a summary of a vm infrastructure monitoring report.
 */
@Entity
@Table(name = "vmware_MonitoringReportSummaries")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class MonitoringReportSummary implements Identifiable {

    /**
     * This is the Java field name used by property queries that select the summaries of one
     * report.
     */
    public static final String FIELD_REPORT_ID = "reportId";


    ///////////////////////////////////
    // Constants
    ///////////////////////////////////
    public enum INFRAS_VALUE_TYPE {
        /**
         * These constants map in order to value1 through value5 in both getInfrastructureValue and
         * addInfrastructureValue.
         */
        VC_COUNT,
        DC_COUNT,
        CLUSTER_COUNT,
        HOST_COUNT,
        VM_COUNT
    }

    /**
     * There are only three constants, so datastore summaries use value1 to value3 and leave value4
     * and value5 untouched.
     */
    public enum DS_VALUE_TYPE {
        DS_COUNT,
        DS_CAPACITY,
        DS_VM_COUNT
    }

    /**
     * IS_WORKLOAD_LICENSE is stored as a Double in value5 like the counters and goes through the
     * same NumberUtils.add path.
     */
    public enum PROTECTION_VALUE_TYPE {
        USED_LICENSES,
        AVAILABLE_LICENSES,
        PROTECTED_VMS,
        UNPROTECTED_VMS,
        IS_WORKLOAD_LICENSE
    }

    ///////////////////////////////////
    // Instance Data
    ///////////////////////////////////
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "ReportId", nullable = false)
    private Long reportId;

    /**
     * None of the five slots is declared non-null, and a fresh summary from create leaves all of
     * them null until something is added.
     */
    @Basic
    @Column(name = "Value1", nullable = true)
    private Double value1;

    @Basic
    @Column(name = "Value2", nullable = true)
    private Double value2;

    @Basic
    @Column(name = "Value3", nullable = true)
    private Double value3;

    @Basic
    @Column(name = "Value4", nullable = true)
    private Double value4;

    @Basic
    @Column(name = "Value5", nullable = true)
    private Double value5;


    ///////////////////////////////////
    // API
    ///////////////////////////////////
    @Override
    public Long getId() {

        return this.id;
    }


    @Override
    public String getName() {

        return null;
    }


    public Long getReportId() {

        return this.reportId;
    }


    /**
     * The field is assigned directly because the class has no setter for reportId. The generated
     * id stays null until the row is persisted.
     */
    public static MonitoringReportSummary create(final Long reportId) {

        final MonitoringReportSummary summary = new MonitoringReportSummary();
        summary.reportId = reportId;
        return summary;
    }


    /**
     * Switching on a null type throws NullPointerException. The default branch is reached only by
     * an enum constant that has no case here.
     */
    public Double getInfrastructureValue(final INFRAS_VALUE_TYPE type) {

        switch (type) {

            case VC_COUNT:
                return this.value1;
            case DC_COUNT:
                return this.value2;
            case CLUSTER_COUNT:
                return this.value3;
            case HOST_COUNT:
                return this.value4;
            case VM_COUNT:
                return this.value5;
            default:
                throw new FeatureNotSupportedException("Unsupported value type: " + type);
        }
    }


    /**
     * For example, HOST_COUNT passes the current value4 and the new number to NumberUtils.add and
     * stores the result back in value4. Repeated calls therefore combine with the existing value
     * instead of replacing it.
     */
    public MonitoringReportSummary addInfrastructureValue(final INFRAS_VALUE_TYPE type, final Number value) {

        switch (type) {

            case VC_COUNT:
                this.value1 = NumberUtils.add(this.value1, value);
                break;
            case DC_COUNT:
                this.value2 = NumberUtils.add(this.value2, value);
                break;
            case CLUSTER_COUNT:
                this.value3 = NumberUtils.add(this.value3, value);
                break;
            case HOST_COUNT:
                this.value4 = NumberUtils.add(this.value4, value);
                break;
            case VM_COUNT:
                this.value5 = NumberUtils.add(this.value5, value);
                break;
            default:
                throw new FeatureNotSupportedException("Unsupported value type: " + type);
        }
        // Returning this allows several adds on one row, such as a VM_COUNT add followed by a
        // HOST_COUNT add in one chained expression.
        return this;
    }


    /**
     * DS_CAPACITY reads value2, which is the same column that holds DC_COUNT in infrastructure
     * rows and AVAILABLE_LICENSES in protection rows.
     */
    public Double getDsCapacityValue(final DS_VALUE_TYPE type) {

        switch (type) {
            case DS_COUNT:
                return this.value1;
            case DS_CAPACITY:
                return this.value2;
            case DS_VM_COUNT:
                return this.value3;
            default:
                throw new FeatureNotSupportedException("Unsupported value type: " + type);
        }
    }


    /**
     * Follows the same combining rule as addInfrastructureValue but over value1 to value3 only. A
     * null type throws NullPointerException before any column changes.
     */
    public MonitoringReportSummary addDsCapacityValue(final DS_VALUE_TYPE type, final Number value) {

        switch (type) {

            case DS_COUNT:
                this.value1 = NumberUtils.add(this.value1, value);
                break;
            case DS_CAPACITY:
                this.value2 = NumberUtils.add(this.value2, value);
                break;
            case DS_VM_COUNT:
                this.value3 = NumberUtils.add(this.value3, value);
                break;
            default:
                throw new FeatureNotSupportedException("Unsupported value type: " + type);
        }
        return this;
    }


    /**
     * The result is null for a column that was never added to, so callers that unbox it must check
     * for null first.
     */
    public Double getProtectionValue(final PROTECTION_VALUE_TYPE type) {

        switch (type) {

            case USED_LICENSES:
                return this.value1;
            case AVAILABLE_LICENSES:
                return this.value2;
            case PROTECTED_VMS:
                return this.value3;
            case UNPROTECTED_VMS:
                return this.value4;
            case IS_WORKLOAD_LICENSE:
                return this.value5;
            default:
                throw new FeatureNotSupportedException("Unsupported value type: " + type);
        }
    }


    /**
     * Protection rows use all five columns, the same slots as infrastructure rows, so
     * USED_LICENSES and VC_COUNT both read and write value1.
     */
    public MonitoringReportSummary addProtectionValue(final PROTECTION_VALUE_TYPE type, final Number value) {

        switch (type) {

            case USED_LICENSES:
                this.value1 = NumberUtils.add(this.value1, value);
                break;
            case AVAILABLE_LICENSES:
                this.value2 = NumberUtils.add(this.value2, value);
                break;
            case PROTECTED_VMS:
                this.value3 = NumberUtils.add(this.value3, value);
                break;
            case UNPROTECTED_VMS:
                this.value4 = NumberUtils.add(this.value4, value);
                break;
            case IS_WORKLOAD_LICENSE:
                this.value5 = NumberUtils.add(this.value5, value);
                break;
            default:
                throw new FeatureNotSupportedException("Unsupported value type: " + type);
        }
        return this;
    }
}
