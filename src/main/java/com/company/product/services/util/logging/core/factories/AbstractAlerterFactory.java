package com.company.product.services.util.logging.core.factories;

import com.company.product.services.event.core.EventService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.core.AlerterImpl;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

/**
 * Base of the "Alerter..." beans: each subclass is a Spring component named "AlerterX" whose
 * getObject returns createAlerter("X"), an alerter writing to the Log4j logger "X". One alerter
 * per bean (singleton).
 */
public abstract class AbstractAlerterFactory implements FactoryBean<Object> {

	@Autowired
	@Lazy
	private EventService eventService;

	protected Alerter createAlerter(String loggerName) {
		return new AlerterImpl(loggerName, eventService);
	}

	@Override
	public Class<?> getObjectType() {
		// the implementation class, so that Spring matches both raw "Alerter" and
		// "Alerter<EventConstants.SOURCE>" / "Alerter<?>" injection points
		return AlerterImpl.class;
	}

	@Override
	public boolean isSingleton() {
		return true;
	}
}
