package com.company.product.api.services.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A point in a real-time replication journal that a replica can be recovered to.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class RealtimeRecoveryPointDto {

	private String uuid;
	/**
	 * Milliseconds since the epoch.
	 */
	private Long timestamp;
	private String journalExtentId;
	private String description;
}
