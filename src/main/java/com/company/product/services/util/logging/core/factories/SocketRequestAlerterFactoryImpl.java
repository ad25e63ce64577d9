package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

/**
 * Spring bean "AlerterSocketRequest", which yields an alerter created under the name "SocketRequest".
 */
@Component("AlerterSocketRequest")
public class SocketRequestAlerterFactoryImpl extends AbstractAlerterFactory {

	@Override
	public Object getObject() throws Exception {
		return createAlerter("SocketRequest");
	}

}
