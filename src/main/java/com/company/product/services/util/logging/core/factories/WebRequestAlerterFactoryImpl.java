package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

/**
 * Spring bean "AlerterWebRequest", which yields an alerter created under the name "WebRequest".
 */
@Component("AlerterWebRequest")
public class WebRequestAlerterFactoryImpl extends AbstractAlerterFactory {

	@Override
	public Object getObject() throws Exception {
		return createAlerter("WebRequest");
	}

}
