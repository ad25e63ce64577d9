/*
 * On each ContextRefreshedEvent, walks every bean definition of the refreshed context in the order
 * getBeanDefinitionNames gives it. It keeps singletons whose type resolves and, by reflection,
 * invokes each public no-argument method annotated with PostInitialize on the bean instance. The
 * first such method that throws stops the walk with an IllegalStateException, so methods of later
 * beans do not run.
 */
package com.company.product.services.core.initializer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

/**
 * Calls the PostInitialize methods of every singleton bean when the context has been refreshed.
 */
@Component
public class PostInitializer implements ApplicationListener<ContextRefreshedEvent> {

	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		ApplicationContext context = event.getApplicationContext();
		for (String name : context.getBeanDefinitionNames()) {
			// Skipping non-singletons keeps the getBean calls below from creating new instances
			// just to run set-up on them.
			if (!context.isSingleton(name)) {
				continue;
			}
			Class<?> type = context.getType(name);
			if (type == null) {
				continue;
			}
			// A JDK proxy class carries only interface methods, so the annotation is looked up on
			// the target's class. Otherwise getUserClass reduces a CGLIB subclass to the declared
			// class whose methods hold the annotation.
			Class<?> userClass = java.lang.reflect.Proxy.isProxyClass(type) ? AopUtils.getTargetClass(context.getBean(name)) : org.springframework.util.ClassUtils.getUserClass(type);
			for (Method method : userClass.getMethods()) {
				if (method.isAnnotationPresent(PostInitialize.class) && method.getParameterCount() == 0) {
					Object bean = context.getBean(name);
					try {
						// Maps the method found on the user class to one callable on the bean's
						// actual, possibly proxied, class.
						AopUtils.selectInvocableMethod(method, bean.getClass()).invoke(bean);
					} catch (InvocationTargetException e) {
						// The cause is the exception thrown by the annotated method itself.
						throw new IllegalStateException("PostInitialize of bean " + name + " failed", e.getCause());
					} catch (IllegalAccessException e) {
						throw new IllegalStateException("PostInitialize of bean " + name + " is not accessible", e);
					}
				}
			}
		}
	}
}
