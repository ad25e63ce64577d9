/*
 * Carries one job's licensing usage: used hosts, NAS info, licensed items, hypervisor type and job
 * type. Lombok generates getters, toString, equals and hashCode, plus setters for the non-final
 * fields that return this for chaining. Every constructor funnels through the three-argument one,
 * which sets the final jobId.
 */
package com.company.product.services.licensing.allocation.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.model.UsedHostInfo;
import com.company.product.services.licensing.allocation.model.UsedNasInfo;

import java.util.Collection;
import java.util.Collections;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AddJobStateRequest {
	private final Long jobId;
	private Collection<UsedNasInfo> usedNasInfo;
	private Collection<UsedHostInfo> usedHosts;
	private Collection<LicensedUnitIdentifier> usedItems;
	private CommonConstants.HvType hvType;
	private Job.TYPE jobType;

	/**
	 * Only this constructor sets jobType, and it replaces usedNasInfo with an empty list so that
	 * field is never null here.
	 */
	public AddJobStateRequest(Long jobId, Collection<UsedHostInfo> usedHosts, Collection<LicensedUnitIdentifier> usedItems, CommonConstants.HvType hvType, Job.TYPE jobType) {
		this(jobId, hvType, usedItems);
		this.usedHosts = usedHosts;
		this.usedNasInfo = Collections.emptyList();
		this.jobType = jobType;
	}

	/**
	 * usedNasInfo is taken as given, and jobType stays null.
	 */
	public AddJobStateRequest(Long jobId, Collection<UsedHostInfo> usedHosts, Collection<UsedNasInfo> usedNasInfo, Collection<LicensedUnitIdentifier> usedItems, CommonConstants.HvType hvType) {
		this(jobId, hvType, usedItems);
		this.usedHosts = usedHosts;
		this.usedNasInfo = usedNasInfo;
	}

	/**
	 * usedHosts and usedNasInfo stay null unless set afterwards through the chained setters.
	 */
	public AddJobStateRequest(Long jobId, CommonConstants.HvType hvType, Collection<LicensedUnitIdentifier> usedItems) {
		this.jobId = jobId;
		this.hvType = hvType;
		this.usedItems = usedItems;
	}
}
