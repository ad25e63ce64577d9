/*
 * Carries what one setup runner needs for one cluster: the shared counter, activity, request,
 * cluster, action, account and progress listener. Lombok generates the accessors, and the chained
 * setters return the item so that it can be built in one expression.
 */
package com.company.product.hypervisors.vmware.iofilter.operation;

import com.company.product.api.hypervisors.vmware.iofilter.dto.IoFilterDeploymentInfoDto;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.services.activity.core.integration.iofilter.model.ActivitySetupRtrService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.utils.RunnerThreadManager;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class SetupRtrServiceItem {
    private RunnerThreadManager runnerThreadManager;
    private ActivitySetupRtrService activitySetupRtrService;
    private IoFilterDeploymentInfoDto ioFilterDeploymentInfoDto;
    private Cluster cluster;
    private ACTION_TYPE actionType;
    private BasicAccountInfo accountInfo;
    private ProgressListener progressListener;

    /**
     * The action a runner takes on its cluster, chosen for each cluster from the request's
     * install, upgrade and delete lists.
     */
    public enum ACTION_TYPE {
        INSTALL,
        UPDATE,
        REMOVE
    }
}
