package com.company.product.api.plugin.features.realtime.replication.model;

import org.joda.time.DateTime;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A part of a replica's journal: a span of captured writes, and the reference point saved in it.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class JournalExtent {

	private String id;

	private String refId;

	private String thumbprint;

	private Long size;

	private DateTime startTime;

	private DateTime endTime;

	/**
	 * Copy of another extent.
	 */
	public JournalExtent(final JournalExtent other) {
		this.id = other.id;
		this.refId = other.refId;
		this.thumbprint = other.thumbprint;
		this.size = other.size;
		this.startTime = other.startTime;
		this.endTime = other.endTime;
	}
}
