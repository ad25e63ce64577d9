package com.company.product.utils;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Hands out beans (typically prototype operations) by name from any thread. Creating prototype
 * beans from many threads at once is serialized, as bean creation with circular references is not
 * safe to run concurrently.
 */
@Component
public class SpringThreadSafeBeanFactory implements ApplicationContextAware {

    private volatile ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public synchronized Object getBean(String name) throws BeansException {
        return applicationContext.getBean(name);
    }

}
