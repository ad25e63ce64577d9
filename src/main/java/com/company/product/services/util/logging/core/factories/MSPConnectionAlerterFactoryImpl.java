package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

/**
 * Spring bean "AlerterMSPConnection", which yields an alerter created under the name "MSPConnection".
 */
@Component("AlerterMSPConnection")
public class MSPConnectionAlerterFactoryImpl extends AbstractAlerterFactory {

	@Override
	public Object getObject() throws Exception {
		return createAlerter("MSPConnection");
	}

}
