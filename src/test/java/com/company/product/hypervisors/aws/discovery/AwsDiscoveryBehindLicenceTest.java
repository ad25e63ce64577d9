package com.company.product.hypervisors.aws.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.company.product.api.hypervisors.aws.discovery.dto.AwsDiscoveryItemDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.hypervisors.aws.discovery.core.AwsDiscoveryService;
import com.company.product.hypervisors.aws.discovery.core.call.CreateAwsDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.KeyPair;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.hypervisors.aws.discovery.facade.AwsDiscoveryFacade;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.i18n.Lang;

import standins.aws.AwsStandInServer;

/**
 * Behind the licence check of AwsDiscoveryFacade.create: an Amazon account added and refreshed through the
 * discovery service as the facade does, against a local EC2/S3/IAM server (a stand-in, pointed at by -Daws.endpoint).
 * The refresh stores the account's regions, zones, VPCs, subnets, key pairs, instances and the buckets of its regions;
 * an instance terminated later is marked gone by the next refresh. The account is removed at the end. An account
 * added with a wrong secret or an unknown access key gets no account id and its refresh does not end OK: its alert is
 * the program's own bad-credentials message. A replica's AMI (the form an AWS replica takes) refreshes alone through the
 * hypervisor discovery, and is marked not found once deregistered. An account that prevents modification is still shown.
 */
class AwsDiscoveryBehindLicenceTest {

    private static final String KEY = "AKIA" + System.nanoTime();
    private static AwsStandInServer aws;

    @BeforeAll
    static void start() throws Exception {
        aws = new AwsStandInServer("123456789012");
        aws.addKey(KEY, "secret");
        System.setProperty("aws.endpoint", aws.endpoint());
    }

    @AfterAll
    static void stop() {
        System.clearProperty("aws.endpoint");
        aws.stop();
    }

    @Test
    void refreshStoresTheAccountAndMarksATerminatedInstanceGone() throws Exception {
        // Two zones, one VPC whose single subnet lies in the second zone, and two instances of
        // sizes 8 and 100 (read back below in GiB), all in eu-west-1, the only region this account
        // is created with.
        aws.addZone("eu-west-1", "eu-west-1a");
        aws.addZone("eu-west-1", "eu-west-1b");
        aws.addVpc("eu-west-1", "vpc-1a2b", "prod-vpc", "10.0.0.0/16");
        aws.addSubnet("eu-west-1", "subnet-7c", "vpc-1a2b", "eu-west-1b", "10.0.1.0/24");
        aws.addSecurityGroup("eu-west-1", "sg-55", "web", "vpc-1a2b");
        aws.addKeyPair("eu-west-1", "ops-key", "1f:51:ae:28");
        aws.addInstance("eu-west-1", "i-0abc", "web-1", "t3.micro", "subnet-7c", "sg-55", "ops-key", 8);
        aws.addInstance("eu-west-1", "i-0def", "db-1", "m5.large", "subnet-7c", "sg-55", "ops-key", 100);
        // Only backups-eu lies in the account's region, so logs-us in us-east-1 must not appear
        // among the stored buckets.
        aws.addBucket("backups-eu", "eu-west-1", true);
        aws.addBucket("logs-us", "us-east-1", false);
        AwsDiscoveryService service = ProgramInside.bean(AwsDiscoveryService.class);
        AwsDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateAwsDiscoveryItemRequest().setName("aws-" + System.nanoTime())
                .setType(AwsDiscoveryItem.TYPE.NORMAL).setRegions(List.of("eu-west-1")).setAccessKey(KEY)
                .setSecretAccessKey("secret")));
        try {
            // The account id is filled by create itself, before any refresh.
            assertEquals("123456789012", di.getAccountId());
            AwsDiscoveryItem stored = refresh(di);
            // The alert is the assertion message, so a failed refresh shows its cause.
            assertEquals(Stateful.STATE.OK, stored.getState(), String.valueOf(stored.getStateInfo().getAlert()));
            assertEquals("[eu-west-1]", names(Region.class, Region::getUuid, di).toString());
            assertEquals("[eu-west-1a, eu-west-1b]", names(AvailabilityZone.class, AvailabilityZone::getName, di).toString());
            assertEquals("[prod-vpc]", names(Vpc.class, Vpc::getName, di).toString());
            assertEquals("[subnet-7c 10.0.1.0/24]", names(Subnet.class, s -> s.getSubnetId() + " " + s.getCidrBlock(), di).toString());
            assertEquals("[ops-key]", names(KeyPair.class, KeyPair::getName, di).toString());
            assertEquals("[backups-eu true]", names(Bucket.class, b -> b.getName() + " " + b.getSupportObjectLock(), di).toString());
            // names sorts, so db-1 comes first; the last field is the size in whole GiB, 100 and
            // 8.
            assertEquals("[db-1 RUNNING NORMAL 100, web-1 RUNNING NORMAL 8]", names(Ec2Instance.class, AwsDiscoveryBehindLicenceTest::instance, di).toString());

            aws.terminate("eu-west-1", "i-0abc");
            refresh(stored);
            assertEquals("[db-1 RUNNING NORMAL 100, web-1 TERMINATED INACCESSIBLE 8]",
                    names(Ec2Instance.class, AwsDiscoveryBehindLicenceTest::instance, di).toString());
        } finally {
            // the account goes (no later periodic refresh calls AWS's own addresses)
            ProgramInside.system(() -> {
                service.remove(ProgramInside.bean(GenericResolver.class).get(AwsDiscoveryItem.class, di.getId()));
                return null;
            });
        }
    }

    @Test
    void aReplicaAmiRefreshesAndOneDeregisteredIsMarkedNotFound() throws Exception {
        String amiId = "ami-" + System.nanoTime();
        // eu-west-2 is the region of this test's account, so the first refresh stores the image as
        // an Ami found by its id.
        aws.addImage("eu-west-2", amiId, "web-1-replica", "rep-" + KEY, 8);
        AwsDiscoveryService service = ProgramInside.bean(AwsDiscoveryService.class);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        AwsDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateAwsDiscoveryItemRequest().setName("aws-" + System.nanoTime())
                .setType(AwsDiscoveryItem.TYPE.NORMAL).setRegions(List.of("eu-west-2")).setAccessKey(KEY).setSecretAccessKey("secret")));
        try {
            refresh(di);
            Ami ami = gr.getSingleByAttribute(Ami.class, null, "amiId", amiId);
            HypervisorDiscoveryService hypervisors = ProgramInside.bean(HypervisorDiscoveryService.class);
            // the replica's AMI is read again from AWS through the hypervisor discovery, as for any replica
            aws.deregisterImage("eu-west-2", amiId);
            aws.addImage("eu-west-2", amiId, "web-1-replica-b", "rep-" + KEY, 16);
            Ami refreshed = (Ami) ProgramInside.system(() -> hypervisors.refresh(ami, null));
            // Size is in bytes: 16 GiB is 17179869184 bytes, and dividing by 1024 cubed gives 16.
            assertEquals("web-1-replica-b NORMAL 16", refreshed.getName() + " " + refreshed.getCondition() + " " + refreshed.getSize() / (1024L * 1024L * 1024L));
            aws.deregisterImage("eu-west-2", amiId);
            assertEquals(Hierarchical.CONDITION.NOT_FOUND, ((Ami) ProgramInside.system(() -> hypervisors.refresh(ami, null))).getCondition());
        } finally {
            ProgramInside.system(() -> {
                service.remove(gr.get(AwsDiscoveryItem.class, di.getId()));
                return null;
            });
        }
    }

    @Test
    void aWrongSecretOrAnUnknownKeyGetsNoAccount() throws Exception {
        AwsDiscoveryService service = ProgramInside.bean(AwsDiscoveryService.class);
        for (String[] key : new String[][] {{KEY, "wrong"}, {"AKIA-UNKNOWN", "secret"}}) {
            // create still returns an item with bad keys, only its account id stays null; each
            // item is removed before the next pair is tried.
            AwsDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateAwsDiscoveryItemRequest().setName("aws-" + System.nanoTime())
                    .setType(AwsDiscoveryItem.TYPE.NORMAL).setRegions(List.of("eu-west-1")).setAccessKey(key[0]).setSecretAccessKey(key[1])));
            try {
                assertNull(di.getAccountId());
                AwsDiscoveryItem refreshed = refresh(di);
                assertNotEquals(Stateful.STATE.OK, refreshed.getState());
                String alert = String.valueOf(refreshed.getStateInfo().getAlert());
                // The expected text comes from Lang, so it follows the program's message file
                // instead of a fixed string.
                assertTrue(alert.contains(Lang.get("aws.services.discovery.credentials.incorrect")), alert);
            } finally {
                ProgramInside.system(() -> {
                    service.remove(ProgramInside.bean(GenericResolver.class).get(AwsDiscoveryItem.class, di.getId()));
                    return null;
                });
            }
        }
    }

    @Test
    void anAccountThatPreventsModificationIsStillShown() throws Exception {
        AwsDiscoveryService service = ProgramInside.bean(AwsDiscoveryService.class);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        AwsDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateAwsDiscoveryItemRequest().setName("aws-" + System.nanoTime())
                .setType(AwsDiscoveryItem.TYPE.NORMAL).setRegions(List.of("eu-west-1")).setAccessKey(KEY).setSecretAccessKey("secret")));
        try {
            // The flag is set straight in the store, inside a write, without going through the
            // service.
            gr.write(() -> gr.save(gr.get(AwsDiscoveryItem.class, di.getId()).setPreventModification(true)));
            // Read through the facade, the path the console uses, to show the flag does not hide
            // the account.
            AwsDiscoveryItemDto shown = ProgramInside.system(() -> ProgramInside.bean(AwsDiscoveryFacade.class).getDiscoveryItem(di.getId()));
            assertEquals(di.getName() + " true", shown.getName() + " " + shown.isPreventModification());
        } finally {
            ProgramInside.system(() -> {
                service.remove(gr.get(AwsDiscoveryItem.class, di.getId()));
                return null;
            });
        }
    }

    /**
     * Label of an instance: name, state, condition and size in whole GiB; 8 GiB, 8589934592 bytes,
     * prints as 8, and the division drops any remainder.
     */
    private static String instance(Ec2Instance i) {
        return i.getName() + " " + i.getState() + " " + i.getCondition() + " " + i.getSize() / (1024L * 1024L * 1024L);
    }

    /**
     * Synchronous, so on return the stored objects hold the refresh's results, and errors go to
     * the item's alert; the returned item is read again by id, since di can be stale.
     */
    private static AwsDiscoveryItem refresh(AwsDiscoveryItem di) throws Exception {
        return ProgramInside.system(() -> {
            ProgramInside.bean(AwsDiscoveryService.class).refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest()
                    .setDiscoveryItem(di).setAsync(false).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT));
            return ProgramInside.bean(GenericResolver.class).get(AwsDiscoveryItem.class, di.getId());
        });
    }

    /** The named objects of the account's regions (subnets through their VPCs). */
    private static <T> List<String> names(Class<T> type, Function<T, String> name, AwsDiscoveryItem di) throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        List<String> names = new ArrayList<>();
        // All lookups run inside one resolver read, and the account is reloaded by id there.
        gr.read(() -> {
            for (Region region : gr.getMultipleByAttribute(Region.class, null, "discoveryItem", gr.get(AwsDiscoveryItem.class, di.getId()))) {
                // Regions list themselves; subnets hang on VPCs, not on regions, so they are
                // reached through each region's VPCs; every other type is looked up by its region
                // attribute.
                if (type == Region.class) {
                    names.add(name.apply(type.cast(region)));
                } else if (type == Subnet.class) {
                    gr.getMultipleByAttribute(Vpc.class, null, "region", region).forEach(vpc ->
                            gr.getMultipleByAttribute(type, null, "vpc", vpc).forEach(item -> names.add(name.apply(item))));
                } else {
                    gr.getMultipleByAttribute(type, null, "region", region).forEach(item -> names.add(name.apply(item)));
                }
            }
        });
        // Natural string order, so the expected lists are written sorted.
        names.sort(null);
        return names;
    }
}
