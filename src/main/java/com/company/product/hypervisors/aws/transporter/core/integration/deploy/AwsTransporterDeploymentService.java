/*
 * Deploys, reaches and removes transporters that run on EC2 instances, through an EC2 SDK client
 * built from the keys of the region's discovery item. deploy uses isTerminated and destroy to
 * clear an earlier try. It then creates the key pair and security group, launches the instance and
 * waits for it, refreshes discovery to record it, and installs over SSH with the credentials from
 * getSshConnectionInfo. Each phase is saved on the host's AwsDeploymentInfo with a deployment
 * state, so the stored record shows how far a deployment got. getInboundFilter and createMetadata
 * only read EC2 or the stored record and change no resources.
 */
package com.company.product.hypervisors.aws.transporter.core.integration.deploy;

import com.company.product.hypervisors.aws.discovery.core.AwsDiscoveryService;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.aws.transporter.core.AwsTransporterServiceException;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.core.integration.deploy.AbstractTransporterDeploymentService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.zip.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipOutputStream;

import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.AuthorizeSecurityGroupIngressRequest;
import software.amazon.awssdk.services.ec2.model.CreateKeyPairRequest;
import software.amazon.awssdk.services.ec2.model.CreateKeyPairResponse;
import software.amazon.awssdk.services.ec2.model.CreateSecurityGroupRequest;
import software.amazon.awssdk.services.ec2.model.CreateTagsRequest;
import software.amazon.awssdk.services.ec2.model.DeleteKeyPairRequest;
import software.amazon.awssdk.services.ec2.model.DeleteSecurityGroupRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeSecurityGroupsRequest;
import software.amazon.awssdk.services.ec2.model.InstanceStateName;
import software.amazon.awssdk.services.ec2.model.InstanceType;
import software.amazon.awssdk.services.ec2.model.IpPermission;
import software.amazon.awssdk.services.ec2.model.IpRange;
import software.amazon.awssdk.services.ec2.model.RunInstancesRequest;
import software.amazon.awssdk.services.ec2.model.Tag;
import software.amazon.awssdk.services.ec2.model.TerminateInstancesRequest;

/**
 * What the server needs of a transporter deployed as an EC2 instance: its deployment (a key pair, a
 * security group admitting the transporter's ports and an instance in the chosen subnet, then the
 * transporter installed over SSH with the pair's key) and destruction, how to reach it over SSH,
 * which sources its security groups let in, and the info package (SSH key and connection details)
 * a user downloads for it.
 */
@Service
public class AwsTransporterDeploymentService extends AbstractTransporterDeploymentService {

    /**
     * After the launch, deploy refreshes the account through this service, synchronously, so the
     * new instance exists locally before it is looked up by instance id.
     */
    @Autowired
    private AwsDiscoveryService awsDiscoveryService;

    /**
     * The user of the transporter image (Ubuntu) when the deployment names none.
     */
    static final String DEFAULT_SSH_USER = "ubuntu";
    /**
     * The SSH port used for the connection, the security group's SSH rule and the info package
     * whenever the deployment sets none.
     */
    static final int DEFAULT_SSH_PORT = 22;

    /**
     * SSH access to the transporter's instance with the key pair it was deployed with; null when
     * the host is not an EC2 Linux instance with a key.
     */
    @Override
    public SshConnectionInfo getSshConnectionInfo(TransporterHost th) {
        // A null host and a host without deployment info both return null. So do Windows
        // transporters and hosts without stored key material, since the connection authenticates
        // with the key pair's private key.
        AwsDeploymentInfo info = th == null ? null : th.getAwsDeploymentInfo();
        if (info == null || StringUtils.isEmpty(info.getKeyMaterial()) || Boolean.TRUE.equals(info.getIsWindowsPlatform())) {
            return null;
        }
        // Defaults fill only missing values: a deployment with user "admin" and no port connects
        // as admin on port 22.
        String user = StringUtils.isEmpty(info.getUserName()) ? DEFAULT_SSH_USER : info.getUserName();
        return new SshConnectionInfo(th.getHost(), info.getSshPort() == null ? DEFAULT_SSH_PORT : info.getSshPort(),
                SshConnectionInfo.TARGET_OS.UBUNTU, new LinuxPkiCredentials(info.getKeyMaterial(), user, null));
    }

    @Override
    protected VirtualMachine getTransporterVm(TransporterHost th) {
        // Null for a host without deployment info, and also until deploy records the EC2 instance
        // after the launch.
        AwsDeploymentInfo info = th.getAwsDeploymentInfo();
        return info == null ? null : info.getEc2Instance();
    }

    /**
     * Makes the key pair, the security group (in the subnet's VPC) and the instance, records the
     * instance once it runs, and installs the transporter on it over SSH.
     */
    public DeployTransporterResponse deploy(TransporterHost transporterHost, ProgressListener pl, TransporterHost proxyTransporterHost) throws Exception {
        TransporterHost th = gr.reattach(transporterHost);
        AwsDeploymentInfo info = th.getAwsDeploymentInfo();
        // One-element arrays carry values out of the lambda, because a Java lambda may capture
        // only effectively final locals.
        AwsDiscoveryItem[] di = new AwsDiscoveryItem[1];
        String[] vpcId = new String[1];
        gr.read(() -> {
            // unproxy returns the entity behind a lazy proxy so the cast applies to the entity
            // itself; its access keys sign every EC2 call below.
            di[0] = (AwsDiscoveryItem) Hibernate.unproxy(gr.reattach(info.getRegion()).getDiscoveryItem());
            // The security group is created in the VPC of the chosen subnet, because EC2 attaches
            // only groups of the instance's own VPC.
            vpcId[0] = gr.reattach(info.getSubnet()).getVpc().getVpcId();
        });
        // a retry replaces the earlier try's instance, key pair and security group
        boolean terminated = isTerminated(th);
        // Not terminated also covers a host with no recorded instance; destroy then terminates a
        // live instance and waits, and deletes any recorded group and key pair.
        if (!terminated) {
            destroy(th);
        }
        // One name serves both the key pair and the security group, and the random suffix keeps a
        // retry from clashing with names an earlier try left: host "t1" gives "t1-" followed by a
        // fresh UUID.
        String name = th.getName() + "-" + UUID.randomUUID();
        try (Ec2Client ec2 = AwsUtils.createAmazonEC2(di[0].getAccessKey(), di[0].getSecretAccessKey(), info.getRegion().getUuid())) {
            // When the instance is already gone there is nothing to wait for, so the leftover
            // group and key pair are deleted here directly instead of through destroy.
            if (terminated) {
                if (info.getSecurityGroupId() != null) {
                    ec2.deleteSecurityGroup(DeleteSecurityGroupRequest.builder().groupId(info.getSecurityGroupId()).build());
                }
                if (info.getKeypairName() != null) {
                    ec2.deleteKeyPair(DeleteKeyPairRequest.builder().keyName(info.getKeypairName()).build());
                }
            }
            CreateKeyPairResponse keyPair = ec2.createKeyPair(CreateKeyPairRequest.builder().keyName(name).build());
            // EC2 returns the private key material only in the create call, so it is stored at
            // once; SSH access and the info package read it from the deployment info.
            info.setKeypairName(keyPair.keyName()).setKeyMaterial(keyPair.keyMaterial());
            String groupId = ec2.createSecurityGroup(CreateSecurityGroupRequest.builder().groupName(name)
                    .description("transporter " + th.getName()).vpcId(vpcId[0]).build()).groupId();
            info.setSecurityGroupName(name).setSecurityGroupId(groupId);
            String inbound = StringUtils.isEmpty(info.getInboundFilter()) ? AwsTransporterDeploymentConstants.DEFAULT_INBOUND_FILTER : info.getInboundFilter();
            List<IpRange> ranges = new ArrayList<>();
            for (String range : inbound.split("[,;\\s]+")) {
                ranges.add(IpRange.builder().cidrIp(range).build());
            }
            List<IpPermission> permissions = new ArrayList<>();
            int sshPort = info.getSshPort() == null ? DEFAULT_SSH_PORT : info.getSshPort();
            // Three TCP rules follow: the SSH port alone (22 to 22 by default), the transporter's
            // control port alone, and its data port range from start to end.
            for (int[] ports : new int[][] {{sshPort, sshPort}, {th.getPort(), th.getPort()},
                    {th.getDataPortRangeStart(), th.getDataPortRangeEnd()}}) {
                permissions.add(IpPermission.builder().ipProtocol(AwsTransporterDeploymentConstants.EC2_PROTOCOL_TCP).fromPort(ports[0])
                        .toPort(ports[1]).ipRanges(ranges).build());
            }
            if (AwsTransporterDeploymentConstants.EC2_ENABLE_ICMP) {
                // In an EC2 rule, -1 for the ICMP ports means all ICMP types and codes.
                permissions.add(IpPermission.builder().ipProtocol(AwsTransporterDeploymentConstants.EC2_PROTOCOL_ICMP).fromPort(-1).toPort(-1)
                        .ipRanges(ranges).build());
            }
            ec2.authorizeSecurityGroupIngress(AuthorizeSecurityGroupIngressRequest.builder().groupId(groupId).ipPermissions(permissions).build());
            // PROVISIONED is saved before the launch, so a failed launch still leaves the group
            // and key pair on record for the next try's cleanup.
            info.setDeploymentState(AwsDeploymentInfo.DEPLOYMENT_STATE.PROVISIONED);
            th = gr.save(th);
            pl.report(20);

            String instanceType = StringUtils.isEmpty(info.getInstanceType()) ? AwsTransporterDeploymentConstants.DEFAULT_INSTANCE_TYPE : info.getInstanceType();
            // The image is looked up by region for x86_64. Exactly one instance is requested, so
            // the first entry of the response is that instance.
            String instanceId = ec2.runInstances(RunInstancesRequest.builder()
                    .imageId(AwsUtils.getUbuntuHvmImageId(info.getRegion().getUuid(), AwsConstants.ARCHITECTURE.x86_64))
                    .instanceType(InstanceType.fromValue(instanceType)).keyName(keyPair.keyName()).subnetId(info.getSubnet().getSubnetId())
                    .securityGroupIds(groupId).minCount(1).maxCount(1).build()).instances().getFirst().instanceId();
            // Tagging and the wait for the running state are inside this try, so any failure,
            // timeout or stop terminates the new instance before the exception goes on. The group
            // and key pair stay recorded.
            try {
                ec2.createTags(CreateTagsRequest.builder().resources(instanceId)
                        .tags(Tag.builder().key("Name").value(th.getName()).build(),
                                Tag.builder().key(AwsTransporterDeploymentConstants.NAKIVO_CREATED_TAG).value("true").build()).build());
                // Polls until RUNNING, sleeping CHECK_STATE_WAIT between checks. Any state other
                // than PENDING, such as stopped or terminated, or passing the deadline throws an
                // AwsTransporterServiceException naming the state.
                for (long end = System.currentTimeMillis() + AwsTransporterDeploymentConstants.MAX_INSTANCE_CREATE_WAIT; ; ) {
                    InstanceStateName state = ec2.describeInstances(DescribeInstancesRequest.builder().instanceIds(instanceId).build())
                            .reservations().getFirst().instances().getFirst().state().name();
                    if (state == InstanceStateName.RUNNING) {
                        break;
                    }
                    if (state != InstanceStateName.PENDING || System.currentTimeMillis() > end) {
                        throw new AwsTransporterServiceException("instance " + instanceId + " is " + state);
                    }
                    Utils.sleepPeacefully(AwsTransporterDeploymentConstants.CHECK_STATE_WAIT);
                    // Between polls, the listener is asked whether the deployment was stopped.
                    pl.assertNotStopped();
                }
            } catch (Exception e) {
                ec2.terminateInstances(TerminateInstancesRequest.builder().instanceIds(instanceId).build());
                throw e;
            }

            // the instance is recorded with the account's refresh
            awsDiscoveryService.refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di[0]).setAsync(false));
            // After the synchronous refresh, the instance is found in the inventory by its EC2
            // instance id.
            Ec2Instance instance = gr.getSingleByAttribute(Ec2Instance.class, null, "instanceId", instanceId);
            th = gr.reattach(th);
            // The host is reattached before the change and saved after it. CONFIGURED is stored
            // with the instance and the instance type actually used, which may be the default.
            th.getAwsDeploymentInfo().setEc2Instance(instance).setInstanceType(instanceType)
                    .setDeploymentState(AwsDeploymentInfo.DEPLOYMENT_STATE.CONFIGURED);
            th = gr.save(th);
            pl.report(50);
        }

        // Reached on every path. The stored instance is checked before installing, and the SSH
        // install reports its progress within the 50 to 100 span of the listener.
        checkTransporterVm(th);
        th = gr.reattach(th);
        DeployTransporterResponse response = deployTransporterSsh(pl.withSpan(50, 100), th.getHost(), getSshConnectionInfo(th).getCredentials(),
                th, th.getAwsDeploymentInfo().getSshPort(), proxyTransporterHost);
        th = gr.reattach(th);
        // TRANSPORTER_INSTALLED is set only after the SSH install returns; a failure there leaves
        // the state at CONFIGURED.
        th.getAwsDeploymentInfo().setDeploymentState(AwsDeploymentInfo.DEPLOYMENT_STATE.TRANSPORTER_INSTALLED);
        gr.save(th);
        return response;
    }

    public DetectOrInjectKeyResponse injectKey(TransporterHost transporterHost, TransporterHost proxyTransporterHost) throws Exception {
        TransporterHost th = gr.reattach(transporterHost);
        // Uses the key pair credentials and SSH port of the deployment, as deploy does.
        return injectKey(th, th.getHost(), getSshConnectionInfo(th).getCredentials(), false, th.getAwsDeploymentInfo().getSshPort(), proxyTransporterHost);
    }

    /**
     * True when the recorded instance of the transporter is terminated or gone.
     */
    public boolean isTerminated(TransporterHost transporterHost) throws Exception {
        TransporterHost th = gr.reattach(transporterHost);
        Ec2Instance instance = th.getAwsDeploymentInfo() == null ? null : th.getAwsDeploymentInfo().getEc2Instance();
        // A host with no recorded instance counts as not terminated, so deploy passes it to
        // destroy, which then only deletes a recorded group and key pair.
        if (instance == null) {
            return false;
        }
        // The state is read from the local inventory, not from EC2: a removed record, the
        // TERMINATED state or the NOT_FOUND condition each count as gone.
        Ec2Instance local = gr.get(Ec2Instance.class, instance.getId());
        return local == null || local.getState() == Ec2Instance.STATE.TERMINATED || local.getCondition() == Hierarchical.CONDITION.NOT_FOUND;
    }

    /**
     * Terminates the transporter's instance and deletes its security group and key pair.
     */
    public void destroy(TransporterHost transporterHost) throws Exception {
        TransporterHost th = gr.reattach(transporterHost);
        AwsDeploymentInfo info = th.getAwsDeploymentInfo();
        AwsDiscoveryItem[] di = new AwsDiscoveryItem[1];
        // As in deploy, the region's discovery item supplies the keys, read inside gr.read and
        // unproxied for the cast.
        gr.read(() -> di[0] = (AwsDiscoveryItem) Hibernate.unproxy(gr.reattach(info.getRegion()).getDiscoveryItem()));
        try (Ec2Client ec2 = AwsUtils.createAmazonEC2(di[0].getAccessKey(), di[0].getSecretAccessKey(), info.getRegion().getUuid())) {
            // Termination is awaited before the deletes because EC2 refuses to delete a security
            // group that an instance still uses.
            if (info.getEc2Instance() != null) {
                String instanceId = info.getEc2Instance().getInstanceId();
                ec2.terminateInstances(TerminateInstancesRequest.builder().instanceIds(instanceId).build());
                // The loop condition asks EC2 for the state on each pass. Past
                // MAX_INSTANCE_TERMINATE_WAIT it throws, and the group and key pair are left in
                // place.
                for (long end = System.currentTimeMillis() + AwsTransporterDeploymentConstants.MAX_INSTANCE_TERMINATE_WAIT;
                     ec2.describeInstances(DescribeInstancesRequest.builder().instanceIds(instanceId).build()).reservations().getFirst()
                             .instances().getFirst().state().name() != InstanceStateName.TERMINATED; ) {
                    if (System.currentTimeMillis() > end) {
                        throw new AwsTransporterServiceException("instance " + instanceId + " is not terminated");
                    }
                    Utils.sleepPeacefully(AwsTransporterDeploymentConstants.CHECK_STATE_WAIT);
                }
            }
            // The method only calls EC2 and changes nothing on the stored deployment info; deploy
            // overwrites the group and key pair fields afterwards.
            if (info.getSecurityGroupId() != null) {
                ec2.deleteSecurityGroup(DeleteSecurityGroupRequest.builder().groupId(info.getSecurityGroupId()).build());
            }
            if (info.getKeypairName() != null) {
                ec2.deleteKeyPair(DeleteKeyPairRequest.builder().keyName(info.getKeypairName()).build());
            }
        }
    }

    /**
     * The source ranges (CIDR) the instance's security groups admit, read from EC2 with the keys of
     * the instance's account; the open range 0.0.0.0/0 when none is set.
     */
    public List<String> getInboundFilter(Ec2Instance ec2Instance) {
        Set<String> ranges = new LinkedHashSet<>();
        List<String> groupIds = new ArrayList<>();
        for (SecurityGroup group : ec2Instance.getSecurityGroups()) {
            groupIds.add(group.getGroupId());
        }
        // An instance without security groups makes no EC2 call and falls through to the default.
        if (!groupIds.isEmpty()) {
            AwsDiscoveryItem di = ec2Instance.getDiscoveryItem();
            // The client uses the instance's own account keys and region, not those of a
            // transporter.
            try (Ec2Client ec2 = AwsUtils.createAmazonEC2(di.getAccessKey(), di.getSecretAccessKey(), ec2Instance.getRegion().getUuid())) {
                ec2.describeSecurityGroups(DescribeSecurityGroupsRequest.builder().groupIds(groupIds).build())
                        .securityGroups()
                        .forEach(group -> {
                            for (IpPermission permission : group.ipPermissions()) {
                                for (IpRange range : permission.ipRanges()) {
                                    ranges.add(range.cidrIp());
                                }
                            }
                        });
            }
        }
        if (ranges.isEmpty()) {
            ranges.add(AwsTransporterDeploymentConstants.DEFAULT_INBOUND_FILTER);
        }
        return new ArrayList<>(ranges);
    }

    /**
     * A zip with the SSH key of the transporter's instance, its connection details and a readme;
     * the caller removes the file once sent.
     */
    public File createMetadata(TransporterHost th) throws IOException {
        AwsDeploymentInfo info = th.getAwsDeploymentInfo();
        // A host that was not deployed in EC2 gets an IOException, the method's only declared
        // failure type.
        if (info == null) {
            throw new IOException("transporter " + th.getName() + " is not deployed in Amazon EC2");
        }
        Ec2Instance instance = info.getEc2Instance();
        // Missing values are written as empty strings, and the SSH user and port use the same
        // defaults as getSshConnectionInfo.
        StringBuilder metadata = new StringBuilder()
                .append("transporter=").append(th.getName()).append('\n')
                .append("host=").append(th.getHost()).append('\n');
        // The instance lines appear only once deploy has recorded an instance.
        if (instance != null) {
            metadata.append("instanceId=").append(instance.getInstanceId()).append('\n')
                    .append("region=").append(instance.getRegion() == null ? "" : instance.getRegion().getUuid()).append('\n')
                    .append("publicIp=").append(StringUtils.isEmpty(instance.getPublicIp()) ? "" : instance.getPublicIp()).append('\n')
                    .append("privateIp=").append(StringUtils.isEmpty(instance.getPrivateIp()) ? "" : instance.getPrivateIp()).append('\n');
        }
        metadata.append("instanceType=").append(info.getInstanceType() == null ? "" : info.getInstanceType()).append('\n')
                .append("keyPair=").append(info.getKeypairName() == null ? "" : info.getKeypairName()).append('\n')
                .append("sshUser=").append(StringUtils.isEmpty(info.getUserName()) ? DEFAULT_SSH_USER : info.getUserName()).append('\n')
                .append("sshPort=").append(info.getSshPort() == null ? DEFAULT_SSH_PORT : info.getSshPort()).append('\n');
        String readme = "Connection details of the transporter " + th.getName() + " deployed in Amazon EC2.\n"
                + AwsTransporterDeploymentConstants.FILE_SSH + ": the private key of the instance's key pair (ssh -i "
                + AwsTransporterDeploymentConstants.FILE_SSH + " user@host).\n"
                + AwsTransporterDeploymentConstants.FILE_METADATA + ": the instance, its addresses and the SSH user and port.\n";

        // The temp file name carries the host id, so packages of different transporters are told
        // apart.
        File zip = Files.createTempFile("transporter-" + th.getId() + "-", ".zip").toFile();
        // The catch also covers the zip's creation and closing, since try-with-resources passes
        // their IOExceptions to it; the partial file is deleted before the rethrow.
        try (ZipOutputStream zos = ZipUtils.create(zip)) {
            // The key file is added only when key material is stored, while the metadata and
            // readme are always added.
            if (!StringUtils.isEmpty(info.getKeyMaterial())) {
                ZipUtils.addFileToZip(zos, info.getKeyMaterial(), "", AwsTransporterDeploymentConstants.FILE_SSH, null);
            }
            ZipUtils.addFileToZip(zos, metadata.toString(), "", AwsTransporterDeploymentConstants.FILE_METADATA, null);
            ZipUtils.addFileToZip(zos, readme, "", AwsTransporterDeploymentConstants.FILE_README, null);
        } catch (IOException e) {
            Files.deleteIfExists(zip.toPath());
            throw e;
        }
        return zip;
    }
}
