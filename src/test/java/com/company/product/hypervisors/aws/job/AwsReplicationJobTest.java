package com.company.product.hypervisors.aws.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.ProgramInside;
import com.company.product.bootstrap.RunningProgram;
import com.company.product.hypervisors.aws.discovery.core.AwsDiscoveryService;
import com.company.product.hypervisors.aws.discovery.core.call.CreateAwsDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.physical.job.PhysicalJobRunTest;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.Image;
import software.amazon.awssdk.services.ec2.model.Instance;
import standins.aws.AwsStandInServer;

/**
 * Behind the licence check, the jobs run as AwsRecoveryJobSettingsTest runs them: an EC2 replication of two
 * instances of a stand-in AWS account into their region, saved through the console's job editor with EXACT retention 2.
 * Each run makes a new image of each instance, which the program records as a recovery point of the instance's replica
 * AMI; after three runs each replica keeps its two newest points, the oldest one's image deregistered. A failover job
 * of the replicas launches an instance from each.
 */
class AwsReplicationJobTest {

    private static final String TAG = "arp" + System.nanoTime();
    private static final String REGION = "eu-west-1";
    private static final String OTHER = "us-east-2";

    @Test
    void threeRunsOfAReplicationKeepTheTwoNewestImagesOfEachReplica() throws Exception {
        replicate(TAG, 3, (aws, key, gr, job) -> {
            // each replica AMI holds a point per image its runs made but the oldest, and so does the account
            List<String> kept = new ArrayList<>();
            ProgramInside.system(() -> {
                gr.read(() -> {
                    for (JobObject jo : gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD, gr.get(Job.class, job[0]))) {
                        Ami ami = (Ami) InventoryUtils.get(gr, jo.getTargetVid());
                        kept.add(ami.getReplicaUuid() + " " + new TreeSet<>(ami.getSavepoints().stream().map(sp -> sp.getUuid()).toList()));
                    }
                });
                return null;
            });
            try (Ec2Client ec2 = AwsUtils.createAmazonEC2(key, "secret", REGION)) {
                List<Image> images = ec2.describeImages(b -> { }).images();
                List<String> held = new ArrayList<>();
                for (String replica : kept.stream().map(k -> k.split(" ")[0]).toList()) {
                    held.add(replica + " " + new TreeSet<>(images.stream().filter(i -> i.tags().stream()
                            .anyMatch(t -> t.value().equals(replica))).map(Image::imageId).toList()));
                }
                assertEquals(held, kept);
            }
            assertEquals(List.of(2, 2), kept.stream().map(k -> k.split("ami-").length - 1).toList(), kept.toString());
            // a site recovery TEST run of an AWS failover of both replicas replicates each instance once more into its replica
            List<String> replicas = ProgramInside.system(() -> gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD,
                    gr.get(Job.class, job[0]))).stream().map(JobObject::getTargetVid).toList();
            job[1] = AwsRecoveryJobSettingsTest.save("{\"name\":\"" + TAG + "-sr\",\"type\":\"SITE_RECOVERY\",\"hvType\":\"AWS\","
                    + "\"actions\":[{\"type\":\"AWS_FAILOVER\",\"sources\":[\"" + String.join("\",\"", replicas) + "\"]}]}");
            Job sr = ProgramInside.system(() -> gr.get(Job.class, job[1]));
            assertEquals(JobExecution.STATE.SUCCEEDED, failover(gr, sr, JobRunTask.SITE_RECOVERY_RUN_TYPE.TEST, 1));
            ProgramInside.system(() -> {
                gr.read(() -> {
                    for (String before : kept) {
                        Ami ami = (Ami) InventoryUtils.get(gr, replicas.get(kept.indexOf(before)));
                        assertTrue(ami.getSavepoints().stream().anyMatch(sp -> !before.contains(sp.getUuid())), before);
                    }
                });
                return null;
            });
            // a normal (RUN) failover stops each source instance and runs a failover instance of each replica
            assertEquals(JobExecution.STATE.SUCCEEDED, failover(gr, sr, JobRunTask.SITE_RECOVERY_RUN_TYPE.RUN, 2));
            assertEquals("stopped stopped", aws.stateOf(REGION, "i-0a" + TAG.substring(3)) + " " + aws.stateOf(REGION, "i-0b" + TAG.substring(3)));
            try (Ec2Client ec2 = AwsUtils.createAmazonEC2(key, "secret", REGION)) {
                assertEquals(List.of("running", "running"), ec2.describeInstances().reservations().stream().flatMap(r -> r.instances().stream())
                        .filter(i -> !i.instanceId().endsWith(TAG.substring(3)) && !i.state().nameAsString().equals("terminated"))
                        .map(i -> i.state().nameAsString()).toList());
            }
        });
    }

    /** A failover job of both replica AMIs saved through the console's job editor, run with its preconditions, fails each over. */
    @Test
    void aFailoverJobOfTheReplicaAmisLaunchesAnInstanceFromEachAndRecordsItOnTheReplica() throws Exception {
        String tag = "arf" + System.nanoTime();
        replicate(tag, 1, (aws, key, gr, job) -> {
            List<String> replicas = ProgramInside.system(() -> gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD,
                    gr.get(Job.class, job[0]))).stream().map(JobObject::getTargetVid).toList();
            job[1] = AwsRecoveryJobSettingsTest.save("{\"name\":\"" + tag + "-fo\",\"type\":\"REPLICA_FAILOVER\",\"hvType\":\"AWS\","
                    + "\"sources\":[\"" + String.join("\",\"", replicas) + "\"]}");
            assertEquals(JobExecution.STATE.SUCCEEDED, failover(gr, ProgramInside.system(() -> gr.get(Job.class, job[1])), null, 1));
            // each replica records the instance launched from one of its images, running on the account
            List<String[]> launched = new ArrayList<>();
            ProgramInside.system(() -> {
                gr.read(() -> {
                    for (String replica : replicas) {
                        Ami ami = (Ami) InventoryUtils.get(gr, replica);
                        launched.add(new String[] {ami.getReplicaUuid(), ((Ec2Instance) InventoryUtils.get(gr, ami.getFailoverTargetVid())).getInstanceId()});
                    }
                });
                return null;
            });
            try (Ec2Client ec2 = AwsUtils.createAmazonEC2(key, "secret", REGION)) {
                List<Image> images = ec2.describeImages(b -> { }).images();
                for (String[] replica : launched) {
                    Instance instance = ec2.describeInstances().reservations().stream().flatMap(r -> r.instances().stream())
                            .filter(i -> i.instanceId().equals(replica[1])).findFirst().orElseThrow();
                    assertTrue(instance.state().nameAsString().equals("running") && images.stream().anyMatch(i -> i.imageId().equals(instance.imageId())
                            && i.tags().stream().anyMatch(t -> t.value().equals(replica[0]))), replica[0] + " " + instance);
                }
            }
        });
    }

    /**
     * A failback job of both failed-over replica AMIs saved through the console's job editor holds them as objects
     * and brings each back: its failover instance stopped, a new instance launched in the region, the replica out of
     * failover, and the replication runs on.
     */
    @Test
    void aFailbackJobOfTheFailedOverReplicaAmisLaunchesEachBackAndTheReplicationRunsOn() throws Exception {
        String tag = "arb" + System.nanoTime();
        replicate(tag, 1, (aws, key, gr, job) -> {
            List<JobObject> replicated = ProgramInside.system(() -> gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD,
                    gr.get(Job.class, job[0])));
            String replicas = "[\"" + String.join("\",\"", replicated.stream().map(JobObject::getTargetVid).toList()) + "\"]";
            job[1] = AwsRecoveryJobSettingsTest.save("{\"name\":\"" + tag + "-fo\",\"type\":\"REPLICA_FAILOVER\",\"hvType\":\"AWS\",\"sources\":" + replicas + "}");
            assertEquals(JobExecution.STATE.SUCCEEDED, failover(gr, ProgramInside.system(() -> gr.get(Job.class, job[1])), null, 1));
            List<String> failedOver = new ArrayList<>();
            ProgramInside.system(() -> {
                gr.read(() -> replicated.forEach(jo -> failedOver.add(((Ec2Instance) InventoryUtils.get(gr,
                        ((Ami) InventoryUtils.get(gr, jo.getTargetVid())).getFailoverTargetVid())).getInstanceId())));
                return null;
            });
            job[2] = AwsRecoveryJobSettingsTest.save("{\"name\":\"" + tag + "-fb\",\"type\":\"REPLICA_FAILBACK\",\"hvType\":\"AWS\",\"sources\":" + replicas + "}");
            assertEquals(JobExecution.STATE.SUCCEEDED, failover(gr, ProgramInside.system(() -> gr.get(Job.class, job[2])), null, 1));
            assertEquals("stopped stopped", aws.stateOf(REGION, failedOver.get(0)) + " " + aws.stateOf(REGION, failedOver.get(1)));
            // each replica is out of failover and its replication object replicates an instance launched anew
            List<String> back = new ArrayList<>();
            ProgramInside.system(() -> {
                gr.read(() -> replicated.forEach(jo -> back.add(((Ami) InventoryUtils.get(gr, jo.getTargetVid())).getReplicationState() + " "
                        + ((Ec2Instance) InventoryUtils.get(gr, gr.get(JobObject.class, jo.getId()).getSourceVid())).getInstanceId())));
                return null;
            });
            try (Ec2Client ec2 = AwsUtils.createAmazonEC2(key, "secret", REGION)) {
                List<Instance> instances = ec2.describeInstances().reservations().stream().flatMap(r -> r.instances().stream()).toList();
                for (String replica : back) {
                    assertTrue(!replica.startsWith("FAILOVER") && instances.stream().anyMatch(i -> replica.endsWith(" " + i.instanceId())
                            && i.state().nameAsString().equals("running") && !failedOver.contains(i.instanceId())), replica + " " + instances);
                }
            }
            assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(job[0]).getState());
        });
    }

    /** A refresh of the account between runs leaves each replica one AMI, on which the next run puts its point. */
    @Test
    void aRefreshOfTheAccountBetweenRunsKeepsOneAmiPerReplica() throws Exception {
        replicate("arr" + System.nanoTime(), 2, (aws, key, gr, job) -> {
            AwsDiscoveryItem di = ProgramInside.system(() -> gr.getSingleByAttribute(AwsDiscoveryItem.class, null, "accessKey", key));
            ProgramInside.system(() -> {
                ProgramInside.bean(AwsDiscoveryService.class).refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest()
                        .setDiscoveryItem(di).setAsync(false).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT));
                return null;
            });
            assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(job[0]).getState());
            // the points each AMI of the account holds: the two newest of its replica, on one AMI each
            List<String> amis = new ArrayList<>();
            ProgramInside.system(() -> {
                gr.read(() -> gr.getMultipleByAttribute(Ami.class, null, "region", gr.getSingleByAttribute(Region.class, null, "discoveryItem",
                        gr.get(AwsDiscoveryItem.class, di.getId()))).forEach(ami -> amis.add(ami.getReplicaUuid() + " " + ami.getSavepoints().size())));
                return null;
            });
            assertEquals(List.of(2, 2), amis.stream().map(a -> Integer.valueOf(a.split(" ")[1])).toList(), amis.toString());
        });
    }

    /** A site recovery failback of both failed-over replicas stops each failover instance and copies it back; a test run leaves them failed over. */
    @Test
    void aSiteRecoveryFailbackOfTheFailedOverReplicasStopsAndCopiesBackEachFailoverInstance() throws Exception {
        String tag = "ars" + System.nanoTime();
        replicate(tag, 2, (aws, key, gr, job) -> {
            List<String> replicas = ProgramInside.system(() -> gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD,
                    gr.get(Job.class, job[0]))).stream().map(JobObject::getTargetVid).toList();
            job[1] = AwsRecoveryJobSettingsTest.save("{\"name\":\"" + tag + "-fo\",\"type\":\"REPLICA_FAILOVER\",\"hvType\":\"AWS\","
                    + "\"sources\":[\"" + String.join("\",\"", replicas) + "\"]}");
            assertEquals(JobExecution.STATE.SUCCEEDED, failover(gr, ProgramInside.system(() -> gr.get(Job.class, job[1])), null, 1));
            Callable<List<String>> replicaStates = () -> ProgramInside.system(() -> replicas.stream().map(r -> (Ami) InventoryUtils.get(gr, r))
                    .map(ami -> ami.getReplicationState() + " " + ami.getFailoverTargetVid()).toList());
            List<String> failedOver = replicaStates.call();
            assertTrue(failedOver.stream().allMatch(state -> state.startsWith("FAILOVER AWS_EC2INSTANCE-")), failedOver.toString());
            job[2] = AwsRecoveryJobSettingsTest.save("{\"name\":\"" + tag + "-sr\",\"type\":\"SITE_RECOVERY\",\"hvType\":\"AWS\","
                    + "\"actions\":[{\"type\":\"AWS_FAILBACK\",\"sources\":[\"" + String.join("\",\"", replicas) + "\"]}]}");
            Job sr = ProgramInside.system(() -> gr.get(Job.class, job[2]));
            Callable<List<String>> launched = () -> {
                try (Ec2Client ec2 = AwsUtils.createAmazonEC2(key, "secret", REGION)) {
                    return ec2.describeInstances().reservations().stream().flatMap(r -> r.instances().stream()).filter(i -> !i.instanceId()
                            .endsWith(tag.substring(3)) && !i.state().nameAsString().equals("terminated")).map(i -> i.state().nameAsString()).toList();
                }
            };
            // a TEST run leaves the failover instances running and the replicas failed over, and no test instance
            assertEquals(JobExecution.STATE.SUCCEEDED, failover(gr, sr, JobRunTask.SITE_RECOVERY_RUN_TYPE.TEST, 1));
            assertEquals(List.of("running", "running"), launched.call());
            assertEquals(failedOver, replicaStates.call());
            // a normal run stops each failover instance and launches one from the image copied back; the replication runs on
            assertEquals(JobExecution.STATE.SUCCEEDED, failover(gr, sr, JobRunTask.SITE_RECOVERY_RUN_TYPE.RUN, 2));
            assertEquals(List.of("stopped", "stopped", "running", "running"), launched.call());
            assertEquals(List.of("NORMAL null", "NORMAL null"), replicaStates.call());
            assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(job[0]).getState());
            // the replicas are no longer failed over: another failback fails
            assertEquals(JobExecution.STATE.FAILED, failover(gr, sr, JobRunTask.SITE_RECOVERY_RUN_TYPE.RUN, 3));
        });
    }

    /**
     * A replication into another region, run twice, and a failover job of its replicas launch each failover
     * instance in the replicas' region (which holds no subnet of the instances the images were made of) from the replica's
     * newest point.
     */
    @Test
    void aFailoverJobOfReplicasInAnotherRegionLaunchesEachThereFromItsNewestPoint() throws Exception {
        String tag = "aro" + System.nanoTime();
        replicate(tag, 2, OTHER, (aws, key, gr, job) -> {
            List<String> replicas = ProgramInside.system(() -> gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD,
                    gr.get(Job.class, job[0]))).stream().map(JobObject::getTargetVid).toList();
            job[1] = AwsRecoveryJobSettingsTest.save("{\"name\":\"" + tag + "-fo\",\"type\":\"REPLICA_FAILOVER\",\"hvType\":\"AWS\","
                    + "\"sources\":[\"" + String.join("\",\"", replicas) + "\"]}");
            assertEquals(JobExecution.STATE.SUCCEEDED, failover(gr, ProgramInside.system(() -> gr.get(Job.class, job[1])), null, 1));
            List<String> launched = new ArrayList<>();
            ProgramInside.system(() -> {
                gr.read(() -> replicas.stream().map(r -> (Ami) InventoryUtils.get(gr, r)).forEach(ami -> launched.add(aws.describe(OTHER,
                        ((Ec2Instance) InventoryUtils.get(gr, ami.getFailoverTargetVid())).getInstanceId(), "state", "imageId") + " "
                        + ami.getSavepoints().stream().max(java.util.Comparator.comparing(sp -> sp.getCreated())).orElseThrow().getUuid())));
                return null;
            });
            for (String instance : launched) {
                String[] stateImageNewest = instance.split(" ");
                assertTrue(stateImageNewest[0].equals("running") && stateImageNewest[1].equals(stateImageNewest[2]), instance);
            }
        });
    }

    /** What a test checks of the stand-in account's replication: its key, the program's resolver and the job ids (replication, others). */
    private interface Replicated {
        void check(AwsStandInServer aws, String key, GenericResolver gr, long[] job) throws Exception;
    }

    /**
     * A replication of two instances (tagged) of a stand-in AWS account into their region, saved through the console's job
     * editor with EXACT retention 2 and run; then the check, and the jobs and account removed.
     */
    private static void replicate(String tag, int runs, Replicated then) throws Exception {
        replicate(tag, runs, REGION, then);
    }

    /** The same into the target region: theirs, or another with its own VPC and subnet and no instance. */
    private static void replicate(String tag, int runs, String target, Replicated then) throws Exception {
        String key = "AKIA" + System.nanoTime();
        AwsStandInServer aws = new AwsStandInServer("456789012345");
        aws.addKey(key, "secret");
        aws.addZone(REGION, "eu-west-1a");
        aws.addVpc(REGION, "vpc-1", "vpc", "10.0.0.0/16");
        aws.addSubnet(REGION, "subnet-1", "vpc-1", "eu-west-1a", "10.0.1.0/24");
        aws.addSecurityGroup(REGION, "sg-1", "web", "vpc-1");
        aws.addZone(OTHER, "us-east-2a");
        aws.addVpc(OTHER, "vpc-2", "vpc", "10.1.0.0/16");
        aws.addSubnet(OTHER, "subnet-2", "vpc-2", "us-east-2a", "10.1.1.0/24");
        for (String name : new String[] {"a", "b"}) {
            aws.addInstance(REGION, "i-0" + name + tag.substring(3), "web-" + name, "t3.micro", "subnet-1", "sg-1", null, 8);
        }
        System.setProperty("aws.endpoint", aws.endpoint());
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        AwsDiscoveryService service = ProgramInside.bean(AwsDiscoveryService.class);
        AwsDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateAwsDiscoveryItemRequest().setName(tag)
                .setType(AwsDiscoveryItem.TYPE.NORMAL).setRegions(target.equals(REGION) ? List.of(REGION) : List.of(REGION, target)).setAccessKey(key).setSecretAccessKey("secret")));
        long[] job = new long[3];
        try {
            ProgramInside.system(() -> {
                service.refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di).setAsync(false)
                        .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT));
                return null;
            });
            List<String> vids = new ArrayList<>();
            ProgramInside.system(() -> {
                gr.read(() -> {
                    vids.add(InventoryTypeService.toVid(gr.getMultipleByAttribute(Region.class, null, "discoveryItem",
                            gr.get(AwsDiscoveryItem.class, di.getId())).stream().filter(r -> r.getUuid().equals(target)).findFirst().orElseThrow()));
                    for (String name : new String[] {"a", "b"}) {
                        vids.add(InventoryTypeService.toVid(gr.getSingleByAttribute(Ec2Instance.class, null, "instanceId", "i-0" + name + tag.substring(3))));
                    }
                });
                return null;
            });
            job[0] = AwsRecoveryJobSettingsTest.save("{\"name\":\"" + tag + "\",\"type\":\"REPLICATION\",\"hvType\":\"AWS\",\"sources\":[\""
                    + vids.get(1) + "\",\"" + vids.get(2) + "\"],\"targetLuVid\":\"" + vids.get(0)
                    + "\",\"options\":{\"savepointRetentionMode\":\"EXACT\",\"maxSavepointCount\":2}}");
            AwsRecoveryJobSettingsTest.ict();
            for (int run = 0; run < runs; run++) {
                assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(job[0]).getState());
            }
            then.check(aws, key, gr, job);
        } finally {
            RunningProgram.inside().rpc("JobManagement", "remove", "false", "[" + (job[2] == 0 ? "" : job[2] + ",") + (job[1] == 0 ? "" : job[1] + ",") + job[0] + "]");
            ProgramInside.system(() -> {
                service.remove(gr.get(AwsDiscoveryItem.class, di.getId()));
                return null;
            });
            System.clearProperty("aws.endpoint");
            aws.stop();
        }
    }

    /** Queues a run of the job (a site recovery one of this type) and gives the state its execution (the count-th of the job) ended in. */
    private static JobExecution.STATE failover(GenericResolver gr, Job sr, JobRunTask.SITE_RECOVERY_RUN_TYPE type, int count) throws Exception {
        ProgramInside.system(() -> {
            ProgramInside.bean(JobExecutionService.class).queue(new JobRunTask().setType(JobRunTask.TYPE.RUN).setJob(sr)
                    .setAccountInfo(BasicAccountInfo.createSystem()).setInitiatedByInfo(BasicAccountInfo.createCurrent()).setScheduled(false)
                    .setRunType(JobRunTask.RUN_TYPE.ALL).setResume(false).setSiteRecoveryRunType(type));
            return null;
        });
        List<JobExecution> all = List.of();
        for (long end = System.currentTimeMillis() + 90_000; (all.size() < count || !JobExecution.STATE.isTerminal(all.getLast().getState())
                || ProgramInside.bean(JobExecutionService.class).isRunningNow(sr)) && System.currentTimeMillis() < end; Thread.sleep(300)) {
            all = ProgramInside.system(() -> gr.getMultipleByAttribute(JobExecution.class, null, "job", sr)).stream()
                    .sorted(java.util.Comparator.comparing(JobExecution::getId)).toList();
        }
        return all.getLast().getState();
    }
}
