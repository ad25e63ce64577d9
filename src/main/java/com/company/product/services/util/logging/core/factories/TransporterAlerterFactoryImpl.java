package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

/**
 * Spring bean "AlerterTransporter", which yields an alerter created under the name "Transporter".
 */
@Component("AlerterTransporter")
public class TransporterAlerterFactoryImpl extends AbstractAlerterFactory {

	@Override
	public Object getObject() throws Exception {
		return createAlerter("Transporter");
	}

}
