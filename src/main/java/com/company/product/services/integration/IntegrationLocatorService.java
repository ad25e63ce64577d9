package com.company.product.services.integration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Service;

/**
 * Finds the beans implementing an integration interface (the per-hypervisor, per-database,
 * per-activity implementations of a service) and hands them out as an IntegrationHolder.
 */
@Service
public class IntegrationLocatorService implements ApplicationContextAware, ApplicationListener<ContextRefreshedEvent> {

	private ApplicationContext applicationContext;
	private final Map<Class<?>, IntegrationHolder<?>> holders = new ConcurrentHashMap<>();

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	/**
	 * Holders built while the context was starting may miss beans created later, so they are
	 * dropped once it is ready.
	 */
	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		holders.clear();
	}

	@SuppressWarnings("unchecked")
	public <T> IntegrationHolder<T> getIntegrations(Class<T> integrationClass) {
		return (IntegrationHolder<T>) holders.computeIfAbsent(integrationClass, c -> new IntegrationHolder<>(applicationContext.getBeansOfType(integrationClass).values()));
	}
}
