package com.company.product.services.event.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The job, job execution and initiating user an event is stored with.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class EventJobInfo {

	private Long jobId;
	private Long jobExecutionId;
	private Long initiatedByUserId;

	public static EventJobInfo create(Long jobId) {
		return new EventJobInfo().setJobId(jobId);
	}

	public static EventJobInfo create(Long jobId, Long jobExecutionId) {
		return new EventJobInfo().setJobId(jobId).setJobExecutionId(jobExecutionId);
	}
}
