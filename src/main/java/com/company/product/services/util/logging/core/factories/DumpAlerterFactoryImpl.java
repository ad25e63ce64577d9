package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

/**
 * Spring bean "AlerterDump", which yields an alerter created under the name "Dump".
 */
@Component("AlerterDump")
public class DumpAlerterFactoryImpl extends AbstractAlerterFactory {

	@Override
	public Object getObject() throws Exception {
		return createAlerter("Dump");
	}

}
