package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

/**
 * Spring bean "AlerterIct", which yields an alerter created under the name "Ict".
 */
@Component("AlerterIct")
public class IctAlerterFactoryImpl extends AbstractAlerterFactory {

	@Override
	public Object getObject() throws Exception {
		return createAlerter("Ict");
	}

}
