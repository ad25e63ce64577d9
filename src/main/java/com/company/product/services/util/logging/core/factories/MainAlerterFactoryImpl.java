package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

/**
 * Spring bean "AlerterMain", which yields an alerter created under the name "Main".
 */
@Component("AlerterMain")
public class MainAlerterFactoryImpl extends AbstractAlerterFactory {

	@Override
	public Object getObject() throws Exception {
		return createAlerter("Main");
	}

}
