package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

/**
 * Spring bean "AlerterLocking", which yields an alerter created under the name "Locking".
 */
@Component("AlerterLocking")
public class LockingAlerterFactoryImpl extends AbstractAlerterFactory {

	@Override
	public Object getObject() throws Exception {
		return createAlerter("Locking");
	}

}
