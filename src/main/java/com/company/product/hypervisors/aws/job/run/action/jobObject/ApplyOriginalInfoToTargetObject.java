/*
 * Copies the source EC2 instance's details into the replica AMI's OriginalInfo within one write.
 * run first pairs an instance with an AMI by one of two paths, depending on whether the job
 * object's source resolves to an Ami. If either half is missing, the write stores nothing and run
 * returns skipped with a message naming the missing vid. Any Throwable gives a failed, retryable
 * response. findKeyPair, toVid and joinVids turn the instance's key pair, subnet, zone and
 * security groups into the vid strings OriginalInfo holds.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.KeyPair;
import com.company.product.hypervisors.aws.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * After an EC2 replication, keeps on the replica image what the source instance was: its vid,
 * name, region, key pair, subnet, availability zone, instance type and security groups. A
 * failback reads them to put the instance back as it was. The replica is the job object's target
 * (replication); for a site recovery item whose object is the replica itself, the instance is
 * the source of the replication job object that keeps the replica.
 */
@Component(ApplyOriginalInfoToTargetObject.BEAN_NAME)
@Scope("prototype")
public class ApplyOriginalInfoToTargetObject extends AbstractJobObjectAction implements SupportsMainJoRun {

    /**
     * This is the bean name, and it differs from the simple class name, so a lookup by the class's
     * name does not find this component.
     */
    public static final String BEAN_NAME = "AwsApplyOriginalInfoToTargetObject";

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            SourceObject sourceObject = context.getSourceObject();
            JobObject replicationJobObject = context.getReplicationJobObject();
            // A lambda cannot assign to a local, so this slot carries the skip message out of the
            // write. A non-null value means nothing was saved.
            String[] result = new String[1];
            gr.write(() -> {
                SourceObject local = gr.reattach(sourceObject);
                Object source = InventoryUtils.get(gr, local.getSourceVid());
                Ec2Instance instance;
                Ami ami;
                // Site recovery path: the AMI is the job object's own source, and the instance is
                // the source of the replication job object. If there is no replication job object,
                // or its source is not an Ec2Instance, instance stays null and the step is
                // skipped.
                if (source instanceof Ami replica) {
                    ami = replica;
                    JobObject jo = replicationJobObject == null ? null : gr.reattach(replicationJobObject);
                    Object replicated = jo == null ? null : InventoryUtils.get(gr, jo.getSourceVid());
                    instance = replicated instanceof Ec2Instance ec2 ? ec2 : null;
                } else {
                    // Replication path: the instance is the job object's source and the AMI its
                    // target. A null targetVid leaves ami null without a lookup.
                    instance = source instanceof Ec2Instance ec2 ? ec2 : null;
                    Object target = local.getTargetVid() == null ? null : InventoryUtils.get(gr, local.getTargetVid());
                    ami = target instanceof Ami replica ? replica : null;
                }
                if (instance == null || ami == null) {
                    // The message names the source vid when the instance is missing and the target
                    // vid otherwise. On the site recovery path with no instance, the vid named is
                    // therefore the AMI's own.
                    result[0] = Lang.get("services.inventory.cannot.find", instance == null ? local.getSourceVid() : local.getTargetVid());
                    return;
                }
                // An existing OriginalInfo is reused, so only the fields set below are replaced
                // with this run's values.
                OriginalInfo info = ami.getOriginalInfo() != null ? ami.getOriginalInfo() : new OriginalInfo();
                // The location vid is the vid of the instance's region.
                info.setVid(InventoryTypeService.toVid(instance))
                        .setName(instance.getName())
                        .setLuVid(InventoryTypeService.toVid(instance.getRegion()))
                        .setKeyPairVid(toVid(findKeyPair(instance)))
                        .setSubnetVid(toVid(instance.getSubnet()))
                        .setAvailabilityZoneVid(toVid(instance.getAvailabilityZone()))
                        .setInstanceType(instance.getInstanceType())
                        .setSecurityGroupVids(joinVids(instance.getSecurityGroups()));
                ami.setOriginalInfo(info);
                gr.save(ami);
            });
            // The message is checked after the write has returned, so an unmatched pair ends the
            // step as skipped, not failed.
            if (result[0] != null) {
                // The step runs only after a replica was made; without one there is nothing to keep.
                return RunJobObjectActionResponse.skipped(result[0]);
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Errors are reported and marked retryable.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * The instance holds only its key pair's name, so the key pair is looked up by name within the
     * instance's region. A null name returns null without a query.
     */
    private KeyPair findKeyPair(Ec2Instance instance) {
        if (instance.getKeyPairName() == null) {
            return null;
        }
        return gr.getSingleByAttribute(KeyPair.class, null, "region", instance.getRegion(), "name", instance.getKeyPairName());
    }

    /**
     * Passes null through, so a missing key pair, subnet or zone leaves that vid null.
     */
    private static String toVid(Object item) {
        return item == null ? null : InventoryTypeService.toVid(item);
    }

    /**
     * The vids of the security groups, comma separated; null when there are none.
     */
    private static String joinVids(List<SecurityGroup> groups) {
        // Both a null list and an empty list give null, not an empty string.
        if (groups == null || groups.isEmpty()) {
            return null;
        }
        List<String> vids = new ArrayList<>();
        for (SecurityGroup group : groups) {
            vids.add(InventoryTypeService.toVid(group));
        }
        // The vids keep the list's order. For example, groups with vids A and B give "A,B".
        return String.join(",", vids);
    }
}
