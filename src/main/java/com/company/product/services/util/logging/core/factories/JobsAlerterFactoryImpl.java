package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

/**
 * Spring bean "AlerterJobs", which yields an alerter created under the name "Jobs".
 */
@Component("AlerterJobs")
public class JobsAlerterFactoryImpl extends AbstractAlerterFactory {

	@Override
	public Object getObject() throws Exception {
		return createAlerter("Jobs");
	}

}
