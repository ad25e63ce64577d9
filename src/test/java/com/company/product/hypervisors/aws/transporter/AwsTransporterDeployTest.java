package com.company.product.hypervisors.aws.transporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.company.product.bootstrap.ProgramInside;
import com.company.product.hypervisors.aws.discovery.core.AwsDiscoveryService;
import com.company.product.hypervisors.aws.discovery.core.call.CreateAwsDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.aws.discovery.facade.AwsDiscoveryFacade;
import com.company.product.hypervisors.aws.transporter.core.AwsTransporterService;
import com.company.product.hypervisors.aws.transporter.core.call.DeployAwsTransporterRequest;
import com.company.product.hypervisors.aws.transporter.core.call.UpdateAwsTransporterRequest;
import com.company.product.hypervisors.aws.transporter.core.integration.deploy.AwsTransporterDeploymentConstants;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.core.event.TransporterDeployedEvent;
import com.company.product.services.transporter.facade.TransporterFacade;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.InstanceStateName;
import standins.aws.AwsStandInServer;

/**
 * Behind the licence check: an EC2 transporter deployed on a stand-in AWS account, recorded as the console's
 * deploy records it, whose first try fails at the SSH install (no login yet), its login given through the console's
 * update and then discovered, gets its key pair, security group and instance (with an address of its /30 subnet, here a
 * loopback block) in place of the first try's, is installed over SSH with the pair's key (an sshd of the test's own on
 * that address, which authorizes the keys of the instances the stand-in runs, for a user made for the run and removed
 * after it) and discovered OK; its info package, downloaded as the console does, holds the key; the console's remove
 * with destroy leaves no instance, key pair or security group in the account.
 */
class AwsTransporterDeployTest {

    private static final String ADDRESS = "127.0.0.65";
    private static final String USER = "ec2" + System.nanoTime() % 1_000_000;

    @Test
    void deploysInstallsDiscoversAndDestroysTheTransporterInstance(@TempDir Path dir) throws Exception {
        assumeTrue(new File("/usr/sbin/sshd").canExecute() && "root".equals(System.getProperty("user.name")));
        String key = "AKIA" + System.nanoTime();
        AwsStandInServer aws = new AwsStandInServer("210987654321");
        aws.addKey(key, "secret");
        aws.addZone("eu-west-1", "eu-west-1a");
        aws.addVpc("eu-west-1", "vpc-dep", "dep-vpc", "127.0.0.0/8");
        aws.addSubnet("eu-west-1", "subnet-dep", "vpc-dep", "eu-west-1a", "127.0.0.64/30");
        aws.setAuthorizedKeysFile(dir.resolve("authorized_keys"));
        System.setProperty("aws.endpoint", aws.endpoint());
        int sshPort = sshd(dir);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        AwsDiscoveryService service = ProgramInside.bean(AwsDiscoveryService.class);
        AwsDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateAwsDiscoveryItemRequest().setName("aws-dep-" + System.nanoTime())
                .setType(AwsDiscoveryItem.TYPE.NORMAL).setRegions(List.of("eu-west-1")).setAccessKey(key).setSecretAccessKey("secret")));
        Long[] transporterId = new Long[1];
        try {
            ProgramInside.system(() -> {
                service.refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di).setAsync(false)
                        .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT));
                return null;
            });
            File packages = ProgramInside.bean(PackageStorageService.class).getStorageFolder();
            Files.writeString(packages.toPath().resolve("transporter-linux-x86-64.sh"), "exit 0\n"); // an installer that runs
            Subnet subnet = ProgramInside.system(() -> gr.getSingleByAttribute(Subnet.class, null, "subnetId", "subnet-dep"));
            Long[] ids = new Long[2];
            gr.read(() -> {
                AvailabilityZone zone = gr.getMultipleByAttribute(AvailabilityZone.class, null, "name", "eu-west-1a").stream()
                        .filter(z -> z.getRegion().getDiscoveryItem().getId().equals(di.getId())).findFirst().orElseThrow();
                ids[0] = zone.getRegion().getId();
                ids[1] = zone.getId();
            });
            DeployAwsTransporterRequest request = new DeployAwsTransporterRequest().setRegionId(ids[0]).setSubnetId(subnet.getId())
                    .setAvailabilityZoneId(ids[1]).setOperationMode(AwsDeploymentInfo.OPERATION_MODE.ALWAYS_RUNNING).setInstanceType("t3.small")
                    .setInboundFilter("127.0.0.0/8").setAutoConfigureVpc(false).setIsWindowsPlatform(false);
            request.setName("ec2-dep-tr").setPort(9446).setDataPortRangeStart(9448).setDataPortRangeEnd(10000).setLoadFactor(6)
                    .setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO).setLocal(false).setPreventModification(false).setFirewalled(false);
            TransporterHost recorded = ProgramInside.system(() -> ProgramInside.bean(AwsTransporterService.class).deploy(request).getTransporterHost());
            transporterId[0] = recorded.getId();
            discover(gr, recorded.getId()); // the first try: nothing answers SSH on the default port
            // the appliance's user and SSH port, those of the test's sshd, given through the console's update
            AwsDiscoveryFacade facade = ProgramInside.bean(AwsDiscoveryFacade.class);
            ProgramInside.system(() -> {
                facade.updateTransporter((UpdateAwsTransporterRequest) new UpdateAwsTransporterRequest().setUsername(USER).setSshPort(sshPort)
                        .setOperationMode(AwsDeploymentInfo.OPERATION_MODE.ALWAYS_RUNNING).setInstanceType("t3.small").setId(recorded.getId()));
                return null;
            });
            discover(gr, recorded.getId());
            TransporterHost th = ProgramInside.system(() -> gr.get(TransporterHost.class, recorded.getId()));
            AwsDeploymentInfo info = th.getAwsDeploymentInfo();
            assertEquals(Stateful.STATE.OK, th.getStateInfo().getState(), String.valueOf(th.getStateInfo().getAlert()));
            assertEquals(ADDRESS, th.getHost());
            assertNotNull(info.getSecurityGroupId());
            assertTrue(info.getKeyMaterial().startsWith("-----BEGIN RSA PRIVATE KEY-----"), info.getKeypairName());
            String instanceId = info.getEc2Instance().getInstanceId();
            assertEquals("running", aws.stateOf("eu-west-1", instanceId));
            assertEquals(List.of(1, 1, 1), held(key), "one instance, key pair and security group: not also the first try's");
            List<Event> deployed = ProgramInside.system(() -> gr.getMultipleByAttribute(Event.class, null, "name",
                    EventService.getName(TransporterDeployedEvent.class)));
            assertTrue(deployed.stream().anyMatch(e -> String.valueOf(e.getDescription()).contains("ec2-dep-tr")), "the DEPLOYED event");

            File infoPackage = ProgramInside.system(() -> facade.downloadTransporterInfoPackage(th.getId()));
            try (ZipFile zip = new ZipFile(infoPackage)) {
                assertEquals(info.getKeyMaterial(), new String(zip.getInputStream(zip.getEntry(AwsTransporterDeploymentConstants.FILE_SSH))
                        .readAllBytes(), StandardCharsets.UTF_8));
            } finally {
                Files.delete(infoPackage.toPath());
            }

            ProgramInside.system(() -> {
                ProgramInside.bean(TransporterFacade.class).removeTransporter(th.getId(), true);
                return null;
            });
            assertEquals(List.of(0, 0, 0), held(key), "no instance, key pair or security group left");
        } finally {
            new ProcessBuilder("sh", "-c", "kill $(cat sshd.pid)").directory(dir.toFile()).start().waitFor();
            new ProcessBuilder("userdel", "-f", USER).start().waitFor();
            ProgramInside.system(() -> {
                TransporterHost left = transporterId[0] == null ? null : gr.get(TransporterHost.class, transporterId[0]);
                if (left != null) {
                    ProgramInside.bean(TransporterService.class).remove(new RemoveTransporterRequest().setInstance(left));
                }
                service.remove(gr.get(AwsDiscoveryItem.class, di.getId()));
                return null;
            });
            System.clearProperty("aws.endpoint");
            aws.stop();
        }
    }

    /**
     * A retry after the first try's instance was terminated outside (the account's refresh finds it terminated) deletes
     * that try's key pair and security group before it makes its own; no sshd answers, so each try ends at the SSH install.
     */
    @Test
    void aRetryAfterTheInstanceIsTerminatedLeavesNoEarlierKeyPairOrSecurityGroup() throws Exception {
        String key = "AKIA" + System.nanoTime();
        AwsStandInServer aws = new AwsStandInServer("210987654322");
        aws.addKey(key, "secret");
        aws.addZone("eu-west-1", "eu-west-1a");
        aws.addVpc("eu-west-1", "vpc-ret", "ret-vpc", "127.0.0.0/8");
        aws.addSubnet("eu-west-1", "subnet-ret", "vpc-ret", "eu-west-1a", "127.0.0.68/30");
        System.setProperty("aws.endpoint", aws.endpoint());
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        AwsDiscoveryService service = ProgramInside.bean(AwsDiscoveryService.class);
        AwsDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateAwsDiscoveryItemRequest().setName("aws-ret-" + System.nanoTime())
                .setType(AwsDiscoveryItem.TYPE.NORMAL).setRegions(List.of("eu-west-1")).setAccessKey(key).setSecretAccessKey("secret")));
        Long[] transporterId = new Long[1];
        try {
            ProgramInside.system(() -> {
                service.refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di).setAsync(false));
                return null;
            });
            Subnet subnet = ProgramInside.system(() -> gr.getSingleByAttribute(Subnet.class, null, "subnetId", "subnet-ret"));
            Long[] ids = new Long[2];
            gr.read(() -> {
                ids[0] = gr.reattach(subnet).getVpc().getRegion().getId();
                ids[1] = gr.getMultipleByAttribute(AvailabilityZone.class, null, "name", "eu-west-1a").stream()
                        .filter(z -> z.getRegion().getId().equals(ids[0])).findFirst().orElseThrow().getId();
            });
            DeployAwsTransporterRequest request = new DeployAwsTransporterRequest().setRegionId(ids[0]).setSubnetId(subnet.getId())
                    .setAvailabilityZoneId(ids[1]).setOperationMode(AwsDeploymentInfo.OPERATION_MODE.ALWAYS_RUNNING).setInstanceType("t3.small")
                    .setInboundFilter("127.0.0.0/8").setAutoConfigureVpc(false).setIsWindowsPlatform(false);
            request.setName("ec2-ret-tr").setPort(9446).setDataPortRangeStart(9448).setDataPortRangeEnd(10000).setLoadFactor(6)
                    .setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO).setLocal(false).setPreventModification(false).setFirewalled(false);
            transporterId[0] = ProgramInside.system(() -> ProgramInside.bean(AwsTransporterService.class).deploy(request).getTransporterHost()).getId();
            discover(gr, transporterId[0]);
            String first = ProgramInside.system(() -> gr.get(TransporterHost.class, transporterId[0]).getAwsDeploymentInfo().getEc2Instance().getInstanceId());
            aws.terminate("eu-west-1", first);
            ProgramInside.system(() -> {
                service.refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(gr.get(AwsDiscoveryItem.class, di.getId()))
                        .setAsync(false));
                return null;
            });
            discover(gr, transporterId[0]);
            assertEquals(List.of(1, 1, 1), held(key), "the retry's instance, key pair and security group only");
        } finally {
            ProgramInside.system(() -> {
                TransporterHost left = transporterId[0] == null ? null : gr.get(TransporterHost.class, transporterId[0]);
                if (left != null) {
                    ProgramInside.bean(TransporterService.class).remove(new RemoveTransporterRequest().setInstance(left));
                }
                service.remove(gr.get(AwsDiscoveryItem.class, di.getId()));
                return null;
            });
            System.clearProperty("aws.endpoint");
            aws.stop();
        }
    }

    private static void discover(GenericResolver gr, Long id) throws Exception {
        ProgramInside.system(() -> {
            try {
                ProgramInside.bean(TransporterService.class).discover(new DiscoverTransporterRequest().setTransporterHost(gr.get(TransporterHost.class, id)));
            } catch (Exception failed) {
                // the transporter's state tells
            }
            return null;
        });
    }

    /**
     * The account's instances not terminated, its key pairs and its security groups, as EC2 lists them.
     */
    private static List<Integer> held(String key) {
        try (Ec2Client ec2 = AwsUtils.createAmazonEC2(key, "secret", "eu-west-1")) {
            return List.of((int) ec2.describeInstances().reservations().stream().flatMap(r -> r.instances().stream())
                    .filter(i -> i.state().name() != InstanceStateName.TERMINATED).count(),
                    ec2.describeKeyPairs().keyPairs().size(), ec2.describeSecurityGroups().securityGroups().size());
        }
    }

    /**
     * An sshd of the test's own on the address and a free port, for a user made for the run, signed in with the keys
     * the stand-in authorizes (as the real-time replication run test starts its own); the user's sudo runs the command
     * as the user.
     */
    private static int sshd(Path dir) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName(ADDRESS))) {
            port = s.getLocalPort();
        }
        assertEquals(0, new ProcessBuilder("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-m", "PEM", "-N", "", "-f",
                dir.resolve("host").toString()).redirectErrorStream(true).start().waitFor());
        Path home = Files.createDirectories(dir.resolve("home"));
        assertEquals(0, new ProcessBuilder("useradd", "-M", "-N", "-s", "/bin/sh", "-d", home.toString(), USER).inheritIO().start().waitFor());
        Process chpasswd = new ProcessBuilder("chpasswd").start();
        chpasswd.getOutputStream().write((USER + ":" + UUID.randomUUID() + "\n").getBytes());
        chpasswd.getOutputStream().close();
        assertEquals(0, chpasswd.waitFor());
        Path bin = Files.createDirectories(home.resolve("bin"));
        Files.writeString(bin.resolve("sudo"), String.join("\n", "#!/bin/sh", "[ \"$1 $2 $3\" = \"-S -p \" ] || exit 1", "shift 3",
                "read p", "exec \"$@\"", ""));
        bin.resolve("sudo").toFile().setExecutable(true, false);
        dir.toFile().setExecutable(true, false);
        assertEquals(0, new ProcessBuilder("chown", "-R", USER, home.toString()).start().waitFor());
        Files.createDirectories(Path.of("/run/sshd"));
        Files.writeString(dir.resolve("sshd_config"), String.join("\n", "Port " + port, "ListenAddress " + ADDRESS,
                "HostKey " + dir.resolve("host"), "PidFile " + dir.resolve("sshd.pid"), "AuthorizedKeysFile " + dir.resolve("authorized_keys"),
                "StrictModes no", "UsePAM no", "PasswordAuthentication no", "KbdInteractiveAuthentication no", "PermitRootLogin no",
                "AllowUsers " + USER, "SetEnv PATH=" + bin + ":/usr/bin:/bin", "KexAlgorithms +diffie-hellman-group14-sha1",
                "HostKeyAlgorithms +ssh-rsa", "PubkeyAcceptedAlgorithms +ssh-rsa", "MACs +hmac-sha1", ""));
        assertEquals(0, new ProcessBuilder("/usr/sbin/sshd", "-f", dir.resolve("sshd_config").toString()).inheritIO().start().waitFor());
        for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(100)) {
            try (Socket s = new Socket(ADDRESS, port)) {
                return port;
            } catch (java.io.IOException notYet) {
                assertTrue(System.currentTimeMillis() < end, "sshd does not answer");
            }
        }
    }
}
