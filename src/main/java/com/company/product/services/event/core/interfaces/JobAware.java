package com.company.product.services.event.core.interfaces;

import com.company.product.services.event.core.dto.EventJobInfo;

/**
 * An event about a job run: the job, execution and initiating user it is stored with.
 */
public interface JobAware {

	EventJobInfo getJobInfo();

	void setJobInfo(EventJobInfo jobInfo);
}
