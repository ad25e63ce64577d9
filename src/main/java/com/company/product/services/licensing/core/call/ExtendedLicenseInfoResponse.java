/*
 * Holds allocated-unit totals, socket limits and a license property map as one mutable value;
 * Lombok generates getters, chainable setters, toString and equals and hashCode over every field.
 */
package com.company.product.services.licensing.core.call;

import com.company.product.api.licensing.LicensingConstants;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@Accessors(chain = true)
public class ExtendedLicenseInfoResponse {

	/**
	 * The int totals default to zero when never set, while the Long and Integer fields default to
	 * null.
	 */
	private int totalAllocatedUnits;
	private int totalAllocatedEc2InstanceUnits;
	private int totalAllocatedPhysicalServerUnits;
	private int totalAllocatedPhysicalWorkstationUnits;
	private int totalAllocatedOffice365UserUnits;
	private int totalAllocatedOracleDatabaseUnits;
	private Long totalAllocatedNasSizeUnits;
	private Integer globalSocketLimit;
	private Integer globalSocketLimitForRtr;
	private int totalAllocatedUnitsForRtr;
	private Integer globalSocketLimitForMonitoring;
	private int totalAllocatedUnitsForMonitoring;
	private Long totalAllocatedNasSizeSubscriptionUnits;
	/**
	 * The setter stores the given map reference, and equals compares it through Map.equals.
	 */
	private Map<LicensingConstants.PROPERTY, Object> licenseProperties;

}
