package com.company.product.services.util.configuration.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.job.management.core.model.Job;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * For one hypervisor type: counts of inventory items, backups, jobs by type, replicas and
 * clusters.
 */
@Getter
@ToString
@AllArgsConstructor
public class DiscoveryItemInfoResponse {

	private final CommonConstants.HvType hvType;
	private final long inventoryCount;
	private final long backupCount;
	private final Map<Job.TYPE, Integer> jobCount;
	private final long replicaCount;
	private final long realtimeReplicaCount;
	private final Integer clusterCount;
}
