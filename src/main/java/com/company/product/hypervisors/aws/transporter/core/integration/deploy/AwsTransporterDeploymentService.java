package com.company.product.hypervisors.aws.transporter.core.integration.deploy;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.StringUtils;
import com.company.product.utils.zip.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import org.springframework.stereotype.Service;

import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.DescribeSecurityGroupsRequest;
import software.amazon.awssdk.services.ec2.model.IpPermission;
import software.amazon.awssdk.services.ec2.model.IpRange;

/**
 * What the server needs of a transporter deployed as an EC2 instance: how to reach it over SSH,
 * which sources its security groups let in, and the info package (SSH key and connection details)
 * a user downloads for it.
 */
@Service
public class AwsTransporterDeploymentService {

    /**
     * The user of the transporter image (Ubuntu) when the deployment names none.
     */
    static final String DEFAULT_SSH_USER = "ubuntu";
    static final int DEFAULT_SSH_PORT = 22;

    /**
     * SSH access to the transporter's instance with the key pair it was deployed with; null when
     * the host is not an EC2 Linux instance with a key.
     */
    public SshConnectionInfo getSshConnectionInfo(TransporterHost th) {
        AwsDeploymentInfo info = th == null ? null : th.getAwsDeploymentInfo();
        if (info == null || StringUtils.isEmpty(info.getKeyMaterial()) || Boolean.TRUE.equals(info.getIsWindowsPlatform())) {
            return null;
        }
        String user = StringUtils.isEmpty(info.getUserName()) ? DEFAULT_SSH_USER : info.getUserName();
        return new SshConnectionInfo(th.getHost(), info.getSshPort() == null ? DEFAULT_SSH_PORT : info.getSshPort(),
                SshConnectionInfo.TARGET_OS.UBUNTU, new LinuxPkiCredentials(info.getKeyMaterial(), user, null));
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
        if (!groupIds.isEmpty()) {
            AwsDiscoveryItem di = ec2Instance.getDiscoveryItem();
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
        if (info == null) {
            throw new IOException("transporter " + th.getName() + " is not deployed in Amazon EC2");
        }
        Ec2Instance instance = info.getEc2Instance();
        StringBuilder metadata = new StringBuilder()
                .append("transporter=").append(th.getName()).append('\n')
                .append("host=").append(th.getHost()).append('\n');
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

        File zip = Files.createTempFile("transporter-" + th.getId() + "-", ".zip").toFile();
        try (ZipOutputStream zos = ZipUtils.create(zip)) {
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
