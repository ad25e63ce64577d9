package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

import com.company.product.services.job.run.jobRunner.JobRunnerService;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the site recovery strategies: registration with the runner and creation of the workflow
 * steps as prototype beans.
 */
public abstract class AbstractSiteRecoveryActionItemRunStrategy implements SiteRecoveryActionItemRunStrategy, BeanNameAware, BeanFactoryAware {

    @Autowired
    protected JobRunnerService jobRunnerService;

    protected BeanFactory beanFactory;

    protected String beanName;

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }

    @Override
    public void setBeanName(String name) {
        this.beanName = name;
    }

    /**
     * A new instance of the step bean with the given name.
     */
    protected ActionItemRun create(String stepBeanName) {
        return (ActionItemRun) beanFactory.getBean(stepBeanName);
    }
}
