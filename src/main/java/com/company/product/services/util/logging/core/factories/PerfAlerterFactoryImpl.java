package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

/**
 * Spring bean "AlerterPerf", which yields an alerter created under the name "Perf".
 */
@Component("AlerterPerf")
public class PerfAlerterFactoryImpl extends AbstractAlerterFactory {

	@Override
	public Object getObject() throws Exception {
		return createAlerter("Perf");
	}

}
