package com.company.product.hypervisors.aws.transporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.ProgramInside;
import com.company.product.emulation.plugin.universal.transporter.TransporterServiceEmulator;
import com.company.product.hypervisors.aws.discovery.core.AwsDiscoveryService;
import com.company.product.hypervisors.aws.discovery.core.call.CreateAwsDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.facade.AwsDiscoveryFacade;
import com.company.product.hypervisors.aws.transporter.core.call.AddAwsTransporterRequest;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.hypervisors.physical.transporter.core.call.AddPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.operations.ManagePhysicalTransporterOperation;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;

import standins.aws.AwsStandInServer;

/**
 * The console's entry that adds an EC2 instance of a stand-in AWS account as a transporter, called as the
 * console calls it. The transporter on the instance holds a pre-shared key: the instance is added with that key and
 * discovered; with a wrong key it is refused with the program's message.
 */
class AwsTransporterConsoleTest {

    @Test
    void ec2TransporterIsAddedWithItsKeyAndRefusedWithAWrongOne() throws Exception {
        // The nanoTime suffix keeps this access key, and the instance id below, apart from those
        // of other tests in the same running program.
        String key = "AKIA" + System.nanoTime();
        AwsStandInServer aws = standIn(key, "i-0tr" + System.nanoTime(), "transporter-1");
        AwsDiscoveryService service = ProgramInside.bean(AwsDiscoveryService.class);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        AwsDiscoveryItem di = ProgramInside.system(() -> service.create(account(key)));
        // keyFile and id stay null until their step succeeds, so the finally block deletes or
        // removes only what was actually created.
        Path keyFile = null;
        Long id = null;
        try {
            ProgramInside.system(() -> {
                // setAsync(false) makes the refresh finish before the next line looks the instance
                // up by name; refresh errors go to alerts.
                service.refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di).setAsync(false)
                        .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT));
                return null;
            });
            Ec2Instance instance = ProgramInside.system(() -> gr.getSingleByAttribute(Ec2Instance.class, null, "name", "transporter-1"));
            // The key file lives in the emulator folder named after the instance's host name or
            // IP, so the emulated transporter at that host holds "the-ec2-key"; createDirectories
            // is needed in case the folder does not exist yet.
            keyFile = TransporterServiceEmulator.getTransporterEmulatorFolder(instance.getHostNameOrIp()).toPath().resolve(TransporterServiceEmulator.KEY_FILE);
            Files.createDirectories(keyFile.getParent());
            Files.writeString(keyFile, "the-ec2-key");
            AwsDiscoveryFacade facade = ProgramInside.bean(AwsDiscoveryFacade.class);

            AddAwsTransporterRequest wrong = add(instance, "a-wrong-key");
            // The whole stack trace is searched because the localized missing-key message may sit
            // in a wrapped cause rather than the top exception; the root cause message is shown if
            // the check fails.
            Exception refused = assertThrows(Exception.class, () -> ProgramInside.system(() -> facade.addTransporter(wrong)));
            assertTrue(ExceptionUtils.getStackTrace(refused).contains(Lang.get("services.transporter.reason.pre.shared.key.missing")),
                    ExceptionUtils.getRootCauseMessage(refused));

            id = ProgramInside.system(() -> facade.addTransporter(add(instance, "the-ec2-key")));
            // The lambda below needs an effectively final copy of id, which is reassigned here.
            Long addedId = id;
            TransporterHost th = ProgramInside.system(() -> gr.get(TransporterHost.class, addedId));
            assertEquals(TransporterHost.TYPE.AWS, th.getType());
            assertEquals(instance.getHostNameOrIp(), th.getHost());
            assertEquals("the-ec2-key", th.getRuntimeInfo().getKey());
            // The alert is printed as the failure message so a non-OK state shows why.
            assertEquals(Stateful.STATE.OK, th.getStateInfo().getState(), String.valueOf(th.getStateInfo().getAlert()));
        } finally {
            // If the add never succeeded, added is null and only the account is removed.
            Long added = id;
            ProgramInside.system(() -> {
                if (added != null) {
                    ProgramInside.bean(TransporterService.class).remove(new RemoveTransporterRequest().setInstance(gr.get(TransporterHost.class, added)));
                }
                service.remove(gr.get(AwsDiscoveryItem.class, di.getId()));
                return null;
            });
            if (keyFile != null) {
                Files.deleteIfExists(keyFile);
            }
            // standIn set this property for the whole JVM; clearing it keeps later code from
            // reading the endpoint of the server stopped next.
            System.clearProperty("aws.endpoint");
            aws.stop();
        }
    }

    /**
     * With the on-board transporter created automatically, the refresh of the account holding the server's own
     * instance (the instance id it was configured with) imports the local transporter as that instance's.
     */
    @Test
    void onboardTransporterIsImportedOnceTheAccountRefreshFindsTheServersInstance() throws Exception {
        String key = "AKIA" + System.nanoTime();
        String instanceId = "i-0self" + System.nanoTime();
        AwsStandInServer aws = standIn(key, instanceId, "this-server");
        AwsDiscoveryService service = ProgramInside.bean(AwsDiscoveryService.class);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        SettingsService settings = ProgramInside.context().getBean("SettingsService", SettingsService.class);
        // Index 0 holds the account id and index 1 the local transporter id; an array lets the
        // lambda set them and lets finally skip whatever stayed null.
        Long[] ids = new Long[2];
        try {
            TransporterHost local = ProgramInside.system(() -> {
                // Both settings are given as key/value pairs before the account is created, so the
                // refresh already sees auto-create on and the configured instance id.
                settings.setValues(SettingsConstants.SYSTEM_TRANSPORTER_ONBOARD_AUTO_CREATE, "true",
                        SettingsConstants.SYSTEM_METADATA_EC2_INSTANCE_ID, instanceId);
                // A local transporter is added only when none exists, so the check below always
                // has one to read.
                if (gr.getMultipleByAttribute(TransporterHost.class, null, "local", Boolean.TRUE).isEmpty()) {
                    ProgramInside.bean(ManagePhysicalTransporterOperation.class).add((AddPhysicalTransporterRequest) new AddPhysicalTransporterRequest()
                            .setName("onboard").setHost("onboard-" + instanceId).setPort(9446).setDataPortRangeStart(9448).setDataPortRangeEnd(10000)
                            .setLoadFactor(6).setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO).setLocal(true).setPreventModification(false)
                            .setFirewalled(false));
                }
                AwsDiscoveryItem di = service.create(account(key));
                ids[0] = di.getId();
                service.refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di).setAsync(false)
                        .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT));
                // getFirst throws if the refresh left no local transporter, which fails the test
                // inside the system call.
                return gr.getMultipleByAttribute(TransporterHost.class, null, "local", Boolean.TRUE).getFirst();
            });
            ids[1] = local.getId();
            assertEquals(TransporterHost.TYPE.AWS, local.getType());
            // The match goes through the transporter's deployment info to the discovered instance,
            // whose id must equal the configured setting.
            assertEquals(instanceId, local.getAwsDeploymentInfo().getEc2Instance().getInstanceId());
        } finally {
            ProgramInside.system(() -> {
                // Auto-create is switched back off and the instance id setting is given null,
                // undoing the values set at the start of the test.
                settings.setValues(SettingsConstants.SYSTEM_TRANSPORTER_ONBOARD_AUTO_CREATE, "false", SettingsConstants.SYSTEM_METADATA_EC2_INSTANCE_ID, null);
                if (ids[1] != null) {
                    ProgramInside.bean(TransporterService.class).remove(new RemoveTransporterRequest().setInstance(gr.get(TransporterHost.class, ids[1])));
                }
                if (ids[0] != null) {
                    service.remove(gr.get(AwsDiscoveryItem.class, ids[0]));
                }
                return null;
            });
            System.clearProperty("aws.endpoint");
            aws.stop();
        }
    }

    /** A stand-in AWS account with one instance in eu-west-1, which the program is pointed at. */
    private static AwsStandInServer standIn(String key, String instanceId, String instanceName) throws Exception {
        // Every resource is in eu-west-1, the only region the account made by account() lists; the
        // instance is wired to the subnet, security group and key pair added before it.
        AwsStandInServer aws = new AwsStandInServer("210987654321");
        aws.addKey(key, "secret");
        aws.addZone("eu-west-1", "eu-west-1a");
        aws.addVpc("eu-west-1", "vpc-tr", "tr-vpc", "10.0.0.0/16");
        aws.addSubnet("eu-west-1", "subnet-tr", "vpc-tr", "eu-west-1a", "10.0.0.0/24");
        aws.addSecurityGroup("eu-west-1", "sg-tr", "transporter", "vpc-tr");
        aws.addKeyPair("eu-west-1", "tr-key", "2a:61:bf:39");
        aws.addInstance("eu-west-1", instanceId, instanceName, "t3.large", "subnet-tr", "sg-tr", "tr-key", 20);
        // Callers must clear this property and stop the server when they are done, as both tests
        // do in finally.
        System.setProperty("aws.endpoint", aws.endpoint());
        return aws;
    }

    private static CreateAwsDiscoveryItemRequest account(String key) {
        // The name is unique per call, and the secret matches the one registered with addKey in
        // standIn.
        return new CreateAwsDiscoveryItemRequest().setName("aws-tr-" + System.nanoTime()).setType(AwsDiscoveryItem.TYPE.NORMAL)
                .setRegions(List.of("eu-west-1")).setAccessKey(key).setSecretAccessKey("secret");
    }

    private static AddAwsTransporterRequest add(Ec2Instance instance, String key) {
        // Only the pre-shared key varies between calls; the first test passes a wrong one and then
        // the key written to the emulator's file.
        AddAwsTransporterRequest request = new AddAwsTransporterRequest().setEc2InstanceId(instance.getId())
                .setOperationMode(AwsDeploymentInfo.OPERATION_MODE.ALWAYS_RUNNING).setSshPort(22).setUserName("ec2-user");
        // The port, data port range and load factor match those used for the onboard transporter
        // in the second test.
        request.setName("ec2-transporter").setPort(9446).setDataPortRangeStart(9448).setDataPortRangeEnd(10000).setLoadFactor(6)
                .setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO).setLocal(false).setPreventModification(false).setFirewalled(false)
                .setPreSharedKey(key);
        return request;
    }
}
