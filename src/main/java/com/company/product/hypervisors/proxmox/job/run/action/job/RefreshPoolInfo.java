/*
 * Works in two phases inside run. collectDiscoveryItems walks the job's objects in one
 * gr.readAndReturn call and gathers the discovery item behind each object's target pool, keyed by
 * item id. run then passes the gathered items one after another to
 * ProxmoxDiscoveryService.refresh. Stop requests are honoured between refreshes, and every
 * Throwable goes to alerter, so the action ends succeeded unless it was stopped.
 */
package com.company.product.hypervisors.proxmox.job.run.action.job;

import com.company.product.hypervisors.proxmox.discovery.core.ProxmoxDiscoveryService;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxPool;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Before a Proxmox VE job puts VMs into resource pools, refreshes the inventory of the Proxmox
 * hosts or clusters that hold the job objects' target pools, once each, so the pools the job
 * uses are current. A refresh that fails is reported and the job goes on with what the inventory
 * holds.
 */
@Component(RefreshPoolInfo.BEAN_NAME)
@Scope("prototype")
public class RefreshPoolInfo extends AbstractJobAction implements SupportsMainRun {

    /**
     * Name of this prototype-scoped bean, so each lookup by this name yields a new action
     * instance.
     */
    public static final String BEAN_NAME = "RefreshPoolInfo";

    @Autowired
    private ProxmoxDiscoveryService proxmoxDiscoveryService;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        JobRunContext context = request.getContext();
        try {
            // The map is built once before the loop; an error while building it goes to the outer
            // catch, and then no item is refreshed.
            for (ProxmoxDiscoveryItem discoveryItem : collectDiscoveryItems(context.getJob()).values()) {
                // Checked before each refresh, not during one: with three items and a stop during
                // the second, the second finishes and the third is never started.
                if (context.isStopped()) {
                    return RunJobActionResponse.stopped();
                }
                try {
                    proxmoxDiscoveryService.refresh(new RefreshDiscoveryItemRequest().setDiscoveryItem(discoveryItem));
                } catch (Throwable t) {
                    // Caught per item, so one failed refresh does not keep the later items from
                    // being refreshed.
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
        return RunJobActionResponse.succeeded();
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

    private Map<Long, ProxmoxDiscoveryItem> collectDiscoveryItems(Job initialJob) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                Job job = gr.reattach(initialJob);
                Map<Long, ProxmoxDiscoveryItem> items = new LinkedHashMap<>();
                for (JobObject jo : job.getObjects()) {
                    // Objects with no target pool add nothing.
                    if (jo.getTargetPoolVid() == null) {
                        continue;
                    }
                    Object pool = InventoryUtils.get(gr, jo.getTargetPoolVid());
                    // A vid that resolves to anything other than a ProxmoxPool, or to a pool with
                    // no discovery item, is skipped.
                    if (pool instanceof ProxmoxPool proxmoxPool && proxmoxPool.getDiscoveryItem() != null) {
                        // loaded here: the refresh reads it after this session closed
                        gr.initialize(proxmoxPool.getDiscoveryItem());
                        // putIfAbsent keeps the first item seen for each id, and LinkedHashMap
                        // keeps job order. Five objects whose pools share one discovery item
                        // therefore cause a single refresh.
                        items.putIfAbsent(proxmoxPool.getDiscoveryItem().getId(), proxmoxPool.getDiscoveryItem());
                    }
                }
                return (T) items;
            }
        });
    }
}
