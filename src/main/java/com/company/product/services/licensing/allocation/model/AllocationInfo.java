/*
 * Carries license allocation counts per unit category, which never change after construction, and
 * derives workload totals from them. Lombok generates a getter for each field, and the derived
 * getters below read values only through those getters. Counts are nullable Integers. The RTR and
 * monitoring getters and the workload sum turn null into zero. The workstation and NAS conversions
 * pass their raw value, possibly null, to LicensingUtils.
 */
package com.company.product.services.licensing.allocation.model;

import com.company.product.api.licensing.LicensingUtils;

import lombok.Getter;

@Getter
public class AllocationInfo {

    private final Integer allocated;
    private final Integer allocatedProtectedVms;
    private final Integer allocatedForRtr;
    private final Integer allocatedProtectedVmsForRtr;
    private final Integer allocatedForMonitoring;
    private final Integer allocatedEc2Instances;
    private final Integer allocatedPhysicalServers;
    private final Integer allocatedPhysicalWorkstations;
    private final Integer allocatedOffice365Users;
    private final Integer allocatedOracleDatabases;
    private final Long allocatedTotalNasSize;
    private final Long allocatedTotalNasSizeSubscription;

    /*
     * The parameter order differs from the field order.
     */
    public AllocationInfo( final Integer allocated, final Integer allocatedProtectedVms, final Integer allocatedEc2Instances,
	    final Integer allocatedPhysicalServers, final Integer allocatedPhysicalWorkstations, final Integer allocatedOffice365Users,
	    final Integer allocatedOracleDatabases, final Long allocatedTotalNasSize, final Integer allocatedForRtr,
	    final Integer allocatedProtectedVmsForRtr, final Integer allocatedForMonitoring, final Long allocatedTotalNasSizeSubscription ) {
	// Assignments follow the parameter list, where RTR, monitoring and subscription NAS values
	// come after allocatedTotalNasSize. Because neighbouring parameters share a type, arguments
	// passed in the wrong order still compile.
	this.allocated = allocated;
	this.allocatedProtectedVms = allocatedProtectedVms;
	this.allocatedEc2Instances = allocatedEc2Instances;
	this.allocatedPhysicalServers = allocatedPhysicalServers;
	this.allocatedPhysicalWorkstations = allocatedPhysicalWorkstations;
	this.allocatedOffice365Users = allocatedOffice365Users;
	this.allocatedOracleDatabases = allocatedOracleDatabases;
	this.allocatedTotalNasSize = allocatedTotalNasSize;
	this.allocatedForRtr = allocatedForRtr;
	this.allocatedProtectedVmsForRtr = allocatedProtectedVmsForRtr;
	this.allocatedForMonitoring = allocatedForMonitoring;
	this.allocatedTotalNasSizeSubscription = allocatedTotalNasSizeSubscription;
    }

    public Integer getAllocatedWorkloadsForPhysicalWorkstations() {
	return LicensingUtils.convertPhysicalWorkstationsToWorkloads( getAllocatedPhysicalWorkstations() );
    }

    public Integer getAllocatedWorkloadsForNas() {
	return LicensingUtils.convertNasToWorkloads( getAllocatedTotalNasSize(), false );
    }

    /**
     * Adds VMs, EC2 instances, physical servers and Oracle databases, with null counted as zero,
     * plus the converted workstation and NAS workloads. Office 365 users, RTR and monitoring
     * counts are not part of the sum. Example: 10 VMs, null EC2, 2 servers, 1 database, 3
     * workstation workloads and 0 NAS workloads give 16.
     */
    public Integer getAllocatedWorkloads() {

	int vmAllocated = getAllocated() == null
		? 0
		: getAllocated().intValue();

	int ec2InstancesAllocated = getAllocatedEc2Instances() == null
		? 0
		: getAllocatedEc2Instances().intValue();

	int physicalServerAllocated = getAllocatedPhysicalServers() == null
		? 0
		: getAllocatedPhysicalServers().intValue();

	int officeDatabaseAllocated = getAllocatedOracleDatabases() == null
		? 0
		: getAllocatedOracleDatabases().intValue();

	// Assigning to int unboxes each converter result, so these two lines need LicensingUtils to
	// return non-null values.
	int workloadsForPhysicalWorkstationsAllocated = getAllocatedWorkloadsForPhysicalWorkstations();

	int workloadsForNasAllocated = getAllocatedWorkloadsForNas();

	return vmAllocated + ec2InstancesAllocated + physicalServerAllocated + officeDatabaseAllocated
		+ workloadsForPhysicalWorkstationsAllocated + workloadsForNasAllocated;
    }

    public Integer getAllocatedWorkloadsForRtr() {
	return getAllocatedForRtr() == null
		? 0
		: getAllocatedForRtr().intValue();
    }

    public Integer getAllocatedWorkloadsForMonitoring() {
	return getAllocatedForMonitoring() == null
		? 0
		: getAllocatedForMonitoring().intValue();
    }

    /**
     * Unit kinds for allocation; the SOCKET entries have no matching field in this class.
     */
    public enum UNIT_TYPE {

	VM,
	SOCKET,
	EC2_INSTANCES,
	PHYSICAL_SERVERS,
	PHYSICAL_WORKSTATIONS,
	WORKLOAD,
	OFFICE365_USERS,
	ORACLE_DATABASES,
	TOTAL_NAS_SIZE,
	VM_FOR_RTR,
	SOCKET_FOR_RTR,
	WORKLOAD_FOR_RTR,
	WORKLOAD_FOR_MONITORING,
	SOCKET_FOR_MONITORING,
	VM_FOR_MONITORING;
    }

}
