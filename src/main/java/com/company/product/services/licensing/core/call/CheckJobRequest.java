/*
 * Bundles a job, its licensing state and two socket limits into one mutable request; Lombok
 * generates getters, setters that return the object for chaining, toString, equals and hashCode.
 */
package com.company.product.services.licensing.core.call;

import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.core.model.LicensingState;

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
public class CheckJobRequest {

	private Job job;
	private LicensingState state;
	/**
	 * Boxed Integer, so a limit can be left null.
	 */
	private Integer globalSocketLimit;
	private Integer globalSocketLimitForRtr;

}
