/*
 * JPA entity for one tenant statistics row. It is linked one-to-one to a Tenant through the
 * TenantId column and holds counts for tenant, job, transporter, inventory, repository and other
 * sources, along with storage sizes, status-order integers and three timestamps. Hibernate reads
 * and writes the fields directly, so a count may be null in the database while the hand-written
 * getters report it as 0. Lombok generates the other getters and chained setters that return this.
 * STATUS_ORDER pairs names with the integers 1 to 6 and can map an integer back to its name.
 */
package com.company.product.services.msptenantdata.tenantstatistic.core.model;

import com.company.product.services.msptenantdata.core.model.TenantDataCollectModel;
import com.company.product.services.multitenancy.tenant.model.Tenant;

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
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.math.BigInteger;
import java.util.Objects;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * With field access Hibernate bypasses the getters below, so their null-to-zero defaulting only
 * affects callers and never what is loaded or saved; Lombok does not generate a getter where one
 * is written by hand, so those explicit getters are the ones used.
 */
@Entity
@Table(name = "TenantStatistics")
@Access(AccessType.FIELD)
@Setter
@Getter
@Accessors(chain = true)
@NoArgsConstructor
public class TenantStatistics implements TenantDataCollectModel {

    /**
     * Property name of the tenant association, usable as a path when building queries on this
     * entity.
     */
    public final static String TENANT_FIELD = "tenant";

    /**
     * Dotted path from this entity through the tenant association to the tenant's uuid property.
     */
    public final static String TENANT_UUID_FIELD = "tenant.uuid";

    public enum STATE {
        STARTING, STOPPED, FAILED, SUCCEED
    }

    /**
     * Codes 1 to 6 follow the alphabetical order of the names, so sorting by the code gives the
     * same order as sorting by the name.
     */
    public enum STATUS_ORDER {
        DISABLE(1),
        DISCONNECT(2),
        ERROR(3),
        GOOD(4),
        INACCESSIBLE(5),
        WARNING(6);

        private int value;

        private STATUS_ORDER(int value) {
            this.value = value;
        }
        public int getValue() {
            return this.value;
        }
        /**
         * Linear scan over the six constants: 3 returns ERROR, while any code outside 1 to 6, such
         * as 0 or 7, falls through and returns null, so callers must handle null.
         */
        public static STATUS_ORDER getByValue(int value) {
            for(STATUS_ORDER val: STATUS_ORDER.values())
                if (val.getValue() == value)
                    return val;
            return null;
        }

    }

    /**
     * The database assigns the key on insert, so id stays null on a new instance until it has been
     * persisted and flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Must be set before saving, because the column is declared non-null.
     */
    @Basic
    @Column(name = "state", nullable = false)
    private STATE state;

    /**
     * The count columns are nullable; null means no value was stored, and the matching getter
     * further down reads it as 0.
     */
    @Basic
    @Column(name="TenantErrorCount", nullable = true)
    private Integer tenantErrorCount;

    @Basic
    @Column(name="TenantWarningCount", nullable = true)
    private Integer tenantWarningCount ;

    /**
     * The status-order fields have no defaulting getter, so getTenantStatusOrder and its siblings
     * can return null.
     */
    @Getter
    @Basic
    @Column(name="TenantStatusOrder", nullable = true)
    private Integer tenantStatusOrder;

    @Basic
    @Column(name="JobCount", nullable = true)
    private Integer jobCount;

    @Basic
    @Column(name="JobErrorCount", nullable = true)
    private Integer jobErrorCount;

    @Basic
    @Column(name="JobWarningCount", nullable = true)
    private Integer jobWarningCount ;

    @Getter
    @Basic
    @Column(name="JobStatusOrder", nullable = true)
    private Integer jobStatusOrder;

    @Basic
    @Column(name="TransporterCount", nullable = true)
    private Integer transporterCount;

    @Basic
    @Column(name="TransporterErrorCount", nullable = true)
    private Integer transporterErrorCount;

    @Basic
    @Column(name="TransporterWarningCount", nullable = true)
    private Integer transporterWarningCount ;

    @Getter
    @Basic
    @Column(name="TransporterStatusOrder", nullable = true)
    private Integer transporterStatusOrder;

    @Basic
    @Column(name="InventoryCount", nullable = true)
    private Integer inventoryCount;

    @Basic
    @Column(name="InventoryErrorCount", nullable = true)
    private Integer inventoryErrorCount;

    @Basic
    @Column(name="InventoryWarningCount", nullable = true)
    private Integer inventoryWarningCount ;

    @Getter
    @Basic
    @Column(name="InventoryStatusOrder", nullable = true)
    private Integer inventoryStatusOrder;

    @Basic
    @Column(name="RepositoryCount", nullable = true)
    private Integer repositoryCount;

    @Basic
    @Column(name="RepositoryErrorCount", nullable = true)
    private Integer repositoryErrorCount;

    @Basic
    @Column(name="RepositoryWarningCount", nullable = true)
    private Integer repositoryWarningCount;

    @Getter
    @Basic
    @Column(name="RepositoryStatusOrder", nullable = true)
    private Integer repositoryStatusOrder;

    /**
     * NUMERIC(30, 0) holds up to 30 whole decimal digits, more than the 19 a long can hold, hence
     * BigInteger; the storage getters return null when nothing is stored.
     */
    @Getter
    @Basic
    @Column(name = "RepositoryAvailableStorage", nullable = true, columnDefinition = "NUMERIC(30, 0)")
    private BigInteger repositoryAvailableStorage;

    @Getter
    @Basic
    @Column(name = "RepositoryUsedStorage", nullable = true, columnDefinition = "NUMERIC(30, 0)")
    private BigInteger repositoryUsedStorage;

    @Getter
    @Basic
    @Column(name = "RepositoryAllocatedAvailableStorage", nullable = true, columnDefinition = "NUMERIC(30, 0)")
    private BigInteger repositoryAllocatedAvailableStorage;

    @Getter
    @Basic
    @Column(name = "RepositoryAllocatedUsedStorage", nullable = true, columnDefinition = "NUMERIC(30, 0)")
    private BigInteger repositoryAllocatedUsedStorage;

    @Getter
    @Basic
    @Column(name="TotalActivitiesRunning", nullable = true)
    private Integer totalActivitiesRunning;

    /**
     * Joda DateTime values are persisted through a custom Hibernate type rather than a standard
     * temporal column.
     */
    @Getter
    @Column(name = "StartTime")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime startTime;

    @Getter
    @Column(name = "FinishedTime")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime finishedTime;

    /**
     * Lazy fetch loads the Tenant on first access, which needs an open persistence session; the
     * nullable join column allows a row with no tenant.
     */
    @Getter
    @OneToOne(fetch= FetchType.LAZY)
    @JoinColumn(name = "TenantId", nullable = true)
    private Tenant tenant;

    @Getter
    @Basic
    @Column(name="OtherSourceErrorCount", nullable = true)
    private Integer otherSourceErrorCount;

    @Getter
    @Basic
    @Column(name="OtherSourceWarningCount", nullable = true)
    private Integer otherSourceWarningCount;

    @Getter
    @Column(name = "LastDataUpdated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime lastDataUpdated;

    @Getter
    @Basic
    @Column(name="LocalCloudRepositoryCount", nullable = true)
    private Integer localCloudRepositoryCount;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Returns null for every instance, since this entity supplies no name of its own to
     * TenantDataCollectModel.
     */
    @Override
    public String getName() {
        return null;
    }
    /**
     * A missing count reads as 0, so callers can add or compare counts without null checks; each
     * count getter below follows the same pattern.
     */
    public Integer getTenantErrorCount() {
        return Objects.isNull(tenantErrorCount)? 0 : tenantErrorCount;
    }

    public Integer getTenantWarningCount() {
        return Objects.isNull(tenantWarningCount)? 0 : tenantWarningCount;
    }

    public Integer getTotalActivitiesRunning() {
        return Objects.isNull(totalActivitiesRunning)? 0 : totalActivitiesRunning;
    }

    public Integer getJobCount() {
        return Objects.isNull(jobCount)? 0 : jobCount;
    }

    public Integer getJobErrorCount() {
        return Objects.isNull(jobErrorCount)? 0 : jobErrorCount;
    }

    public Integer getJobWarningCount() {
        return Objects.isNull(jobWarningCount)? 0 : jobWarningCount;
    }

    public Integer getTransporterCount() {
        return Objects.isNull(transporterCount)? 0 : transporterCount;
    }

    public Integer getTransporterErrorCount() {
        return Objects.isNull(transporterErrorCount)? 0 : transporterErrorCount;
    }

    public Integer getTransporterWarningCount() {
        return Objects.isNull(transporterWarningCount)? 0 : transporterWarningCount;
    }

    public Integer getInventoryCount() {
        return Objects.isNull(inventoryCount)? 0 : inventoryCount;
    }

    public Integer getInventoryErrorCount() {
        return Objects.isNull(inventoryErrorCount)? 0 : inventoryErrorCount;
    }

    public Integer getInventoryWarningCount() {
        return Objects.isNull(inventoryWarningCount)? 0 : inventoryWarningCount;
    }

    public Integer getRepositoryCount() {
        return Objects.isNull(repositoryCount)? 0 : repositoryCount;
    }

    public Integer getRepositoryErrorCount() {
        return Objects.isNull(repositoryErrorCount)? 0 : repositoryErrorCount;
    }

    public Integer getRepositoryWarningCount() {
        return Objects.isNull(repositoryWarningCount)? 0 : repositoryWarningCount;
    }

    public Integer getOtherSourceErrorCount() {
        return Objects.isNull(otherSourceErrorCount)? 0 : otherSourceErrorCount;
    }

    public Integer getOtherSourceWarningCount() {
        return Objects.isNull(otherSourceWarningCount)? 0 : otherSourceWarningCount;
    }

    public Integer getLocalCloudRepositoryCount() {
        return Objects.isNull(localCloudRepositoryCount)? 0 : localCloudRepositoryCount;
    }

    /**
     * Prints the raw fields, so a missing count shows as null rather than the 0 its getter
     * returns; the tenant association is not printed, so logging never touches the lazy proxy, and
     * the status-order and other-source fields are left out too.
     */
    @Override
    public String toString() {
        return "TenantStatistics{id=" + id + ", state=" + state + ", tenantErrorCount=" + tenantErrorCount
                + ", tenantWarningCount=" + tenantWarningCount + ", jobCount=" + jobCount + ", jobErrorCount="
                + jobErrorCount + ", jobWarningCount=" + jobWarningCount + ", transporterCount=" + transporterCount
                + ", transporterErrorCount=" + transporterErrorCount + ", transporterWarningCount="
                + transporterWarningCount + ", inventoryCount=" + inventoryCount + ", inventoryErrorCount="
                + inventoryErrorCount + ", inventoryWarningCount=" + inventoryWarningCount + ", repositoryCount="
                + repositoryCount + ", repositoryErrorCount=" + repositoryErrorCount + ", repositoryWarningCount="
                + repositoryWarningCount + ", repositoryAvailableStorage=" + repositoryAvailableStorage
                + ", repositoryUsedStorage=" + repositoryUsedStorage + ", repositoryAllocatedAvailableStorage="
                + repositoryAllocatedAvailableStorage + ", repositoryAllocatedUsedStorage="
                + repositoryAllocatedUsedStorage + ", totalActivitiesRunning=" + totalActivitiesRunning + ", startTime="
                + startTime + ", finishedTime=" + finishedTime + ", lastDataUpdated=" + lastDataUpdated
                + ", LocalCloudRepositoryCount=" + localCloudRepositoryCount + "}";
    }
}
