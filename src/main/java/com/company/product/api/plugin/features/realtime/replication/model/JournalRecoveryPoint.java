package com.company.product.api.plugin.features.realtime.replication.model;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A point in a replica's journal the replica can be recovered to.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class JournalRecoveryPoint {

	private String uuid;

	private Long timestamp;

	private String journalExtentId;

	private String description;
}
