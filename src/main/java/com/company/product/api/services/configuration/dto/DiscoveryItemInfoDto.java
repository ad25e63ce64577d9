package com.company.product.api.services.configuration.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * For one hypervisor type: how many inventory items, backups, replicas, clusters and jobs of
 * each type there are.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class DiscoveryItemInfoDto {

	private ApiConstants.HvType hvType;
	private long inventoryCount;
	private long backupCount;
	private long replicaCount;
	private long realtimeReplicaCount;
	private Integer clusterCount;
	private Map<ApiConstants.JOB_TYPE, Integer> jobCount;
}
