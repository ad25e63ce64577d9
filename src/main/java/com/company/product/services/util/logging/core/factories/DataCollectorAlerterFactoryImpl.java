package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

/**
 * Spring bean "AlerterDataCollector", which yields an alerter created under the name "DataCollector".
 */
@Component("AlerterDataCollector")
public class DataCollectorAlerterFactoryImpl extends AbstractAlerterFactory {

	@Override
	public Object getObject() throws Exception {
		return createAlerter("DataCollector");
	}

}
