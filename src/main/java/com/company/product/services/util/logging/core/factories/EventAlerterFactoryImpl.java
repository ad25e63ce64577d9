package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

/**
 * Spring bean "AlerterEvent", which yields an alerter created under the name "Event".
 */
@Component("AlerterEvent")
public class EventAlerterFactoryImpl extends AbstractAlerterFactory {

	@Override
	public Object getObject() throws Exception {
		return createAlerter("Event");
	}

}
