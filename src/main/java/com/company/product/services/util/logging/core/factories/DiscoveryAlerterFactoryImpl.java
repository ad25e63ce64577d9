package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

/**
 * Spring bean "AlerterDiscovery", which yields an alerter created under the name "Discovery".
 */
@Component("AlerterDiscovery")
public class DiscoveryAlerterFactoryImpl extends AbstractAlerterFactory {

	@Override
	public Object getObject() throws Exception {
		return createAlerter("Discovery");
	}

}
