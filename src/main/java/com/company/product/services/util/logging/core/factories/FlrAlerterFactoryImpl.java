package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

/**
 * Spring bean "AlerterFlr", which yields an alerter created under the name "Flr".
 */
@Component("AlerterFlr")
public class FlrAlerterFactoryImpl extends AbstractAlerterFactory {

	@Override
	public Object getObject() throws Exception {
		return createAlerter("Flr");
	}

}
