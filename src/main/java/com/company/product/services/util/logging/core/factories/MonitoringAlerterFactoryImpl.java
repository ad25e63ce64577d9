package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

/**
 * Spring bean "AlerterMonitoring", which yields an alerter created under the name "Monitoring".
 */
@Component("AlerterMonitoring")
public class MonitoringAlerterFactoryImpl extends AbstractAlerterFactory {

	@Override
	public Object getObject() throws Exception {
		return createAlerter("Monitoring");
	}

}
