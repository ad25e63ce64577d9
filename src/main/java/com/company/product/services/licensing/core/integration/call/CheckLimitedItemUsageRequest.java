/*
 * Holds the inputs for a limited-item usage check: the job, a reference time, the current limit
 * state and violation date for the socket, VM and protected-VM counters, per-kind numeric limits,
 * RTR variants of four of them, and the limit mode. Lombok generates getters, chaining setters
 * that return this, equals, hashCode and toString.
 */
package com.company.product.services.licensing.core.integration.call;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.jobStatus.model.LicensingJobStatus;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@ToString
@EqualsAndHashCode
@Setter
@Accessors(chain = true)
@Getter
public class CheckLimitedItemUsageRequest {

    private Job job;
    private DateTime now;

    private LicensingJobStatus.LIMIT_STATE socketState;
    private DateTime socketViolationDate;

    private LicensingJobStatus.LIMIT_STATE vmState;
    private DateTime vmViolationDate;

    private LicensingJobStatus.LIMIT_STATE protectedVmState;
    private DateTime protectedVmViolationDate;

    /**
     * Limits are boxed, so any limit left unset reads as null rather than zero.
     */
    private Integer socketLimit;
    private Integer vmLimit;
    private Integer protectedVmLimit;
    private Integer ec2InstanceLimit;
    private Integer physicalServerLimit;
    private Integer physicalWorkstationLimit;
    private Integer office365UserLimit;
    private Integer oracleDatabaseLimit;
    private Integer globalSocketLimit;
    private Long nasSizeLimit;
    private Long nasSizeSubscriptionLimit;

    private Integer socketLimitForRtr;
    private Integer vmLimitForRtr;
    private Integer globalSocketLimitForRtr;
    private Integer protectedVmLimitForRtr;

    private boolean workloadLicense;
    private LicensingConstants.LIMIT_MODE limitMode;

    /**
     * @return <code>true</code> if <code>VM</code> limit mode is set
     */
    public boolean isVmLimitMode() {
        // Calling equals on the constant makes a null limitMode yield false instead of throwing.
        return LicensingConstants.LIMIT_MODE.VM.equals(limitMode);
    }

    /**
     * @return workload limit, taken from the "vm" limit
     */
    public Integer getWorkloadsLimit() {
        // No separate field backs this, so setting vmLimit also changes the workloads limit.
        return getVmLimit();
    }

    /**
     * @return workload limit, taken from the "vm" RTR limit
     */
    public Integer getWorkloadsLimitForRtr() {
        return getVmLimitForRtr();
    }
}
