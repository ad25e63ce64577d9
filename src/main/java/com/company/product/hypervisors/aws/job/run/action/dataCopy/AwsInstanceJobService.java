package com.company.product.hypervisors.aws.job.run.action.dataCopy;

import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.operations.RefreshInstanceOperation;
import com.company.product.hypervisors.aws.discovery.core.services.Ec2InstanceService;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;

import java.util.List;
import java.util.concurrent.Callable;

import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.DeregisterImageRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesRequest;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.InstanceStateName;
import software.amazon.awssdk.services.ec2.model.Reservation;
import software.amazon.awssdk.services.ec2.model.StopInstancesRequest;

/**
 * What the EC2 job steps do on AWS besides the plugin jobs: the account a region is reached
 * with, taking an instance a job launched into the inventory, stopping an instance and removing a
 * temporary image, and finding the replication job object that keeps a replica image.
 */
@Service
public class AwsInstanceJobService {

    /**
     * How long a stopped instance is waited for, and how often it is asked for.
     */
    private static final long STOP_TIMEOUT_MS = 10 * 60 * 1000L;
    private static final long STOP_POLL_MS = 5 * 1000L;

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private RefreshInstanceOperation refreshInstanceOperation;

    @Autowired
    private Ec2InstanceService ec2InstanceService;

    /**
     * The account and region a plugin job works in.
     */
    public AwsAccountInfo toAccountInfo(Region region) throws Exception {
        return read(() -> {
            Region local = gr.reattach(region);
            AwsDiscoveryItem di = local.getDiscoveryItem();
            return new AwsAccountInfo(di.getAccessKey(), di.getSecretAccessKey(), local.getUuid());
        });
    }

    /**
     * Takes the instance into the inventory of the region and returns the stored instance with that
     * id, or null when the region does not hold it. The instance alone is read: a refresh of the
     * whole account locks it exclusively, which the other objects of a failover job hold locked.
     */
    public Ec2Instance accountInstance(Region region, String instanceId) throws Exception {
        Region local = read(() -> {
            Region r = gr.reattach(region);
            Hibernate.initialize(r.getDiscoveryItem());
            return r;
        });
        refreshInstanceOperation.account(local.getDiscoveryItem(), local.getUuid(), instanceId);
        return findInstance(local, instanceId);
    }

    /**
     * The stored instance of the region with that id, or null.
     */
    public Ec2Instance findInstance(Region region, String instanceId) throws Exception {
        if (instanceId == null) {
            return null;
        }
        List<Ec2Instance> instances = ec2InstanceService.getByRegion(region);
        for (Ec2Instance instance : instances) {
            if (instanceId.equals(instance.getInstanceId())) {
                return instance;
            }
        }
        return null;
    }

    /**
     * Stops the instance and waits until AWS reports it stopped; returns false when the wait was
     * given up (timeout or stop of the job).
     */
    public boolean stopInstance(Ec2Instance instance, StopListener stopListener) throws Exception {
        Ec2Instance local = read(() -> {
            Ec2Instance i = gr.reattach(instance);
            Hibernate.initialize(i.getRegion().getDiscoveryItem());
            return i;
        });
        try (Ec2Client ec2 = createClient(local.getRegion())) {
            ec2.stopInstances(StopInstancesRequest.builder().instanceIds(local.getInstanceId()).build());
            long until = System.currentTimeMillis() + STOP_TIMEOUT_MS;
            while (System.currentTimeMillis() < until) {
                if (stopListener != null && stopListener.isStopped()) {
                    return false;
                }
                if (getState(ec2, local.getInstanceId()) == InstanceStateName.STOPPED) {
                    return true;
                }
                Utils.sleepPeacefully(STOP_POLL_MS);
            }
            alerter.warn("instance " + local.getInstanceId() + " was not stopped within " + STOP_TIMEOUT_MS / 1000 + " s");
            return false;
        }
    }

    /**
     * Removes the image from AWS (an image already gone is fine) and from the inventory.
     */
    public void removeImage(Ami ami) throws Exception {
        Ami local = read(() -> {
            Ami a = gr.reattach(ami);
            if (a != null) {
                Hibernate.initialize(a.getRegion().getDiscoveryItem());
            }
            return a;
        });
        if (local == null) {
            return;
        }
        try (Ec2Client ec2 = createClient(local.getRegion())) {
            ec2.deregisterImage(DeregisterImageRequest.builder().imageId(local.getAmiId()).build());
        } catch (Exception e) {
            if (!AwsUtils.isAmiNotFoundException(e)) {
                throw e;
            }
        }
        gr.write(() -> {
            Ami a = gr.reattach(local);
            if (a != null) {
                gr.remove(a);
            }
        });
    }

    /**
     * The job object of the EC2 replication job that keeps this replica image, or null.
     */
    public JobObject findReplicationJobObject(String amiVid) throws Exception {
        if (amiVid == null) {
            return null;
        }
        return read(() -> {
            List<JobObject> jobObjects = gr.getMultipleByAttribute(JobObject.class, null, "targetVid", amiVid);
            for (JobObject jobObject : jobObjects) {
                Job job = jobObject.getJob();
                if (job != null && job.getType() == Job.TYPE.REPLICATION) {
                    return jobObject;
                }
            }
            return null;
        });
    }

    /**
     * The region of an instance or image vid, or null.
     */
    public Region getRegion(String vid) throws Exception {
        if (vid == null) {
            return null;
        }
        return read(() -> {
            Object item = InventoryUtils.get(gr, vid);
            Region region = item instanceof Ec2Instance instance ? instance.getRegion()
                    : item instanceof Ami ami ? ami.getRegion()
                    : item instanceof Region r ? r : null;
            if (region != null) {
                region.getDiscoveryItem().getId();
            }
            return region;
        });
    }

    /**
     * Runs the code in a read transaction and returns its result (entities it returns are
     * detached afterwards).
     */
    @SuppressWarnings("unchecked")
    public <T> T read(Callable<T> code) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <R> R execute() throws Exception {
                return (R) code.call();
            }
        });
    }

    private Ec2Client createClient(Region region) {
        AwsDiscoveryItem di = region.getDiscoveryItem();
        return AwsUtils.createAmazonEC2(di.getAccessKey(), di.getSecretAccessKey(), region.getUuid());
    }

    private static InstanceStateName getState(Ec2Client ec2, String instanceId) {
        for (Reservation reservation : ec2.describeInstances(DescribeInstancesRequest.builder().instanceIds(instanceId).build()).reservations()) {
            for (Instance instance : reservation.instances()) {
                if (instanceId.equals(instance.instanceId()) && instance.state() != null) {
                    return instance.state().name();
                }
            }
        }
        return null;
    }
}
