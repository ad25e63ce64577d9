package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

/**
 * Spring bean "AlerterMt", which yields an alerter created under the name "Mt".
 */
@Component("AlerterMt")
public class MtAlerterFactoryImpl extends AbstractAlerterFactory {

	@Override
	public Object getObject() throws Exception {
		return createAlerter("Mt");
	}

}
