package com.company.product.services.job.run.processing.strategy.jobObject;

import com.company.product.services.event.EventConstants;
import com.company.product.services.job.run.jobRunner.JobRunnerService;
import com.company.product.services.licensing.core.LicensingService;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the job object run strategies: registration with the runner and creation of the
 * workflow actions as prototype beans.
 */
public abstract class AbstractJobObjectRunStrategy implements JobObjectRunStrategy, BeanNameAware, BeanFactoryAware {

    @Autowired
    protected JobRunnerService jobRunnerService;

    @Autowired
    protected LicensingService licensingService;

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
    protected <T extends JobObjectAction> T create(EventConstants.ACTIVITY activity, String actionBeanName) {
        JobObjectAction action = (JobObjectAction) beanFactory.getBean(actionBeanName);
        action.setActivity(activity);
        return (T) action;
    }
}
