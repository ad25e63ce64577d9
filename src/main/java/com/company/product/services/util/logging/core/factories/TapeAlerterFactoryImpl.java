package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

/**
 * Spring bean "AlerterTape", which yields an alerter created under the name "Tape".
 */
@Component("AlerterTape")
public class TapeAlerterFactoryImpl extends AbstractAlerterFactory {

	@Override
	public Object getObject() throws Exception {
		return createAlerter("Tape");
	}

}
