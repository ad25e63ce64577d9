package com.company.product.services.util.logging.core.factories;

import org.springframework.stereotype.Component;

/**
 * Spring bean "AlerterLogTruncation", which yields an alerter created under the name "LogTruncation".
 */
@Component("AlerterLogTruncation")
public class LogTruncationAlerterFactoryImpl extends AbstractAlerterFactory {

	@Override
	public Object getObject() throws Exception {
		return createAlerter("LogTruncation");
	}

}
