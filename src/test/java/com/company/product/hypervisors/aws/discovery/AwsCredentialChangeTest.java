package com.company.product.hypervisors.aws.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.ProgramInside;
import com.company.product.hypervisors.aws.discovery.core.AwsDiscoveryService;
import com.company.product.hypervisors.aws.discovery.core.call.CreateAwsDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.call.UpdateAwsDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.physical.transporter.core.call.AddPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.operations.ManagePhysicalTransporterOperation;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.CreateBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RemoveBackupRepositoryRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import standins.aws.AwsStandInServer;

/**
 * Behind the licence checks of AwsDiscoveryFacade.update and BackupFacade.create: an Amazon account (the
 * EC2/S3/IAM stand-in) holds an S3 repository on one of its buckets; new keys given to the account reach the
 * repository once the account's refresh applies them.
 */
class AwsCredentialChangeTest {

    /**
     * Unique per run, so the account, bucket and repository names built from it do not meet
     * leftovers of other runs in the same program; the bucket name uses its lower-case form
     * because S3 bucket names are lower case.
     */
    private static final String KEY = "AKIA" + System.nanoTime();
    private static AwsStandInServer aws;

    @BeforeAll
    static void start() throws Exception {
        aws = new AwsStandInServer("210987654321");
        aws.addKey(KEY, "secret");
        aws.addKey(KEY + "B", "secret-b");
        aws.addBucket("cred-" + KEY.toLowerCase(), "eu-west-3", false);
        // The program sends its AWS calls to this address, so it must be set before the first
        // create; stop clears it so later tests in the JVM do not reach a stopped server.
        System.setProperty("aws.endpoint", aws.endpoint());
    }

    @AfterAll
    static void stop() {
        System.clearProperty("aws.endpoint");
        aws.stop();
    }

    @Test
    void newKeysOfAnAccountReachItsS3Repository() throws Exception {
        AwsDiscoveryService service = ProgramInside.bean(AwsDiscoveryService.class);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        AwsDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateAwsDiscoveryItemRequest().setName("aws-" + KEY)
                .setType(AwsDiscoveryItem.TYPE.NORMAL).setRegions(List.of("eu-west-3")).setAccessKey(KEY).setSecretAccessKey("secret")));
        // A one-element array because the lambda below cannot assign a local; it stays null if
        // creating the repository fails, and the finally block then removes only the account.
        BackupRepository[] br = new BackupRepository[1];
        try {
            // This first refresh stores the bucket; without it the lookup by bucket name below
            // finds nothing.
            refresh(di);
            String host = "cred-" + System.nanoTime();
            br[0] = ProgramInside.system(() -> {
                TransporterHost th = ProgramInside.bean(ManagePhysicalTransporterOperation.class).add((AddPhysicalTransporterRequest)
                        new AddPhysicalTransporterRequest().setName(host).setHost(host).setPort(9446).setLocal(false).setLoadFactor(6))
                        .getTransporterHost();
                Bucket bucket = gr.getSingleByAttribute(Bucket.class, null, "name", "cred-" + KEY.toLowerCase());
                // as the repository facade fills an S3 repository: the account's keys, the bucket's address
                CreateBackupRepositoryRequest create = new CreateBackupRepositoryRequest();
                create.setTransporterId(th.getId()).setName(host).setType(BackupRepository.TYPE.AMAZON_S3).setBucketId(bucket.getId())
                        .setUsername(KEY).setPassword("secret").setPreventModification(false)
                        .setPath(AwsUtils.createEndpointAddress("eu-west-3", AwsDiscoveryItem.TYPE.NORMAL, true) + bucket.getName());
                return ProgramInside.bean(BackupService.class).create(create);
            });
            // The item is loaded again by id so the update works on the state the refresh stored,
            // not on the copy returned by create.
            ProgramInside.system(() -> service.update((UpdateAwsDiscoveryItemRequest) new UpdateAwsDiscoveryItemRequest()
                    .setDiscoveryItem(gr.get(AwsDiscoveryItem.class, di.getId())).setAccessKey(KEY + "B").setSecretAccessKey("secret-b")));
            refresh(di);
            // Read again from the store, since br[0] is the object as created and does not hold
            // what the second refresh wrote.
            BackupRepository stored = gr.get(BackupRepository.class, br[0].getId());
            assertEquals(KEY + "B secret-b", stored.getUsernameDesired() + " " + stored.getPasswordDesired());
        } finally {
            // the account goes (no later periodic refresh calls AWS's own addresses), after its repository
            ProgramInside.system(() -> {
                if (br[0] != null) {
                    ProgramInside.bean(BackupService.class).remove(new RemoveBackupRepositoryRequest().setBackupRepository(br[0]).setDestroy(false));
                }
                service.remove(gr.get(AwsDiscoveryItem.class, di.getId()));
                return null;
            });
        }
    }

    /**
     * Refreshes synchronously, so the stored objects are updated when the call returns, and errors
     * go to the item's alert; the item is reloaded by id each time, so a caller's stale copy is
     * not what gets refreshed.
     */
    private static void refresh(AwsDiscoveryItem di) throws Exception {
        ProgramInside.system(() -> {
            ProgramInside.bean(AwsDiscoveryService.class).refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest()
                    .setDiscoveryItem(ProgramInside.bean(GenericResolver.class).get(AwsDiscoveryItem.class, di.getId())).setAsync(false)
                    .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT));
            return null;
        });
    }
}
