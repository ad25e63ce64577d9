package com.company.product.hypervisors.vcloud.job.run.action.job;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Registers the job objects of a vCloud Director backup or recovery run with the transporter load
 * manager and unregisters the run in its post run, as for the other hypervisors. A vApp is one
 * request: its transporters are selected and locked for the whole vApp.
 */
@Component(ManageJobTransporterLoad.BEAN_NAME)
@Scope("prototype")
public class ManageJobTransporterLoad
        extends com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad.ManageJobTransporterLoad {

    public static final String BEAN_NAME = "VcloudManageJobTransporterLoad";
}
