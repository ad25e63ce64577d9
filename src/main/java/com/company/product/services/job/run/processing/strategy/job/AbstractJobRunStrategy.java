package com.company.product.services.job.run.processing.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.JobRunnerService;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the job run strategies: gives access to the runner (for registration), the bean factory
 * and the strategy's own bean name, and creates the workflow actions as prototype beans.
 */
public abstract class AbstractJobRunStrategy implements JobRunStrategy, BeanNameAware, BeanFactoryAware {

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
     * Creates a new instance of the action bean with the given name and sets the activity it
     * reports under.
     */
    @SuppressWarnings("unchecked")
    protected <T extends JobAction> T create(EventConstants.ACTIVITY activity, String actionBeanName) {
        JobAction action = (JobAction) beanFactory.getBean(actionBeanName);
        action.setActivity(activity);
        return (T) action;
    }

    /**
     * Messages are ignored unless the strategy overrides this.
     */
    @Override
    public void postMessage(JobRunContext context, CommonConstants.JOB_MESSAGE message) {
    }
}
