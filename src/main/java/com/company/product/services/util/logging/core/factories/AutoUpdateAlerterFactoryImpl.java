package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

/**
 * Spring bean "AlerterAutoUpdate", which yields an alerter created under the name "AutoUpdate".
 */
@Component("AlerterAutoUpdate")
public class AutoUpdateAlerterFactoryImpl extends AbstractAlerterFactory {

	@Override
	public Object getObject() throws Exception {
		return createAlerter("AutoUpdate");
	}

}
