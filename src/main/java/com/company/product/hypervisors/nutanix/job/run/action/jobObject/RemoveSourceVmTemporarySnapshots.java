package com.company.product.hypervisors.nutanix.job.run.action.jobObject;

import com.company.product.services.job.run.processing.action.jobObject.AbstractRemoveSourceVmTemporarySnapshots;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Removes the temporary snapshot an earlier attempt left on the source VM before the data copy of
 * the Nutanix AHV job object takes a new one.
 */
@Component(RemoveSourceVmTemporarySnapshots.BEAN_NAME)
@Scope("prototype")
public class RemoveSourceVmTemporarySnapshots extends AbstractRemoveSourceVmTemporarySnapshots {

    public static final String BEAN_NAME = "NutanixRemoveSourceVmTemporarySnapshots";
}
