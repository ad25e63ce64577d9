package com.company.product.hypervisors.hyperv.job.run.action.jobObject;

import com.company.product.hypervisors.hyperv.discovery.core.HypervDiscoveryService;
import com.company.product.hypervisors.hyperv.discovery.core.call.CreatePathRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.CreatePathResponse;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.Path;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Makes the folders a Hyper-V job object's VM files go to known locations of the target host
 * before the data copy writes there: the object's target storage folder and the folder of each
 * disk mapped to one. Each is recorded as a {@link Path} of the host and the object (or the disk
 * mapping) then refers to it.
 */
@Component(CreateTargetPaths.BEAN_NAME)
@Scope("prototype")
public class CreateTargetPaths extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "HypervCreateTargetPaths";

    @Autowired
    private HypervDiscoveryService hypervDiscoveryService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            final SourceObject sourceObject = request.getContext().getSourceObject();
            // the folders to record, read from the object in one transaction
            final Map<String, String> folders = new HashMap<>();
            HypervHost host = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    SourceObject local = gr.reattach(sourceObject);
                    if (local.getTargetStoragePath() != null && !local.getTargetStoragePath().isBlank()) {
                        folders.put("", local.getTargetStoragePath());
                    }
                    for (ComponentMapping cm : local.getComponentMappings()) {
                        if (!cm.isSkipped() && InventoryTypeService.isVirtualDisk(cm.getSourceVid())
                                && cm.getTarget() != null && !cm.getTarget().isBlank()) {
                            folders.put(cm.getSourceVid(), cm.getTarget());
                        }
                    }
                    HypervHost targetHost = getTargetHost(local.getTargetLuVid(), local.getTargetVid());
                    gr.initialize(targetHost);
                    return (T) targetHost;
                }
            });
            if (folders.isEmpty()) {
                // the plugin uses the host's default folders
                return RunJobObjectActionResponse.succeeded();
            }
            if (host == null) {
                throw new JobRunnerException("No Hyper-V host to create the folders of " + request.getContext().getSrcInfo() + " on");
            }
            final Map<String, String> pathVids = new HashMap<>();
            for (Map.Entry<String, String> folder : folders.entrySet()) {
                CreatePathResponse created = hypervDiscoveryService.createPath(new CreatePathRequest(host, folder.getValue()));
                pathVids.put(folder.getKey(), InventoryTypeService.toVid(created.getPath()));
                alerter.info("Hyper-V target folder " + created.getPath().getName() + " on " + host.getName()
                        + (created.isCreated() ? " recorded" : " already known"));
            }
            gr.write(() -> {
                SourceObject local = gr.reattach(sourceObject);
                if (pathVids.containsKey("")) {
                    // a change of the folder is told by its path, so the folder's vid is current as recorded
                    local.setTargetStorageVid(pathVids.get("")).setTargetStorageCurrentVid(pathVids.get(""));
                }
                for (ComponentMapping cm : local.getComponentMappings()) {
                    if (pathVids.containsKey(cm.getSourceVid())) {
                        cm.setTargetVid(pathVids.get(cm.getSourceVid()));
                    }
                }
                gr.save(local);
            });
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * The host of the target location (a host, a folder of a host or a VM on a host), else the host
     * of the VM the object already targets.
     */
    private HypervHost getTargetHost(String targetLuVid, String targetVid) {
        Object targetLu = targetLuVid == null ? null : InventoryUtils.get(gr, targetLuVid);
        if (targetLu instanceof HypervHost host) {
            return host;
        }
        if (targetLu instanceof Path path) {
            return path.getHost();
        }
        if (targetLu instanceof VirtualMachine vm) {
            return vm.getHost();
        }
        Object target = targetVid == null ? null : InventoryUtils.get(gr, targetVid);
        return target instanceof VirtualMachine vm ? vm.getHost() : null;
    }
}
