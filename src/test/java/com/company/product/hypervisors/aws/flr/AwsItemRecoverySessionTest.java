package com.company.product.hypervisors.aws.flr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginBackupObject;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginSavepoint;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.bootstrap.RunningProgram;
import com.company.product.hypervisors.aws.discovery.core.AwsDiscoveryService;
import com.company.product.hypervisors.aws.discovery.core.call.CreateAwsDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.flr.FileLevelRecoverySessionTest;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import standins.aws.AwsStandInServer;

/**
 * From the console of the program started inside (the account and the backup are set up behind their licence
 * checks): an item recovery session on a recovery point of an EC2 instance names the instance it was taken of, found
 * in the account's inventory (refreshed from the AWS stand-in).
 */
class AwsItemRecoverySessionTest {

    @Test
    void aSessionOnAnEc2BackupNamesItsInstance() throws Exception {
        // Both unique per run; the instance is named name plus "-vm" so it can be found by name
        // after the refresh.
        String name = "aws-flr-" + System.nanoTime(), key = "AKIA" + System.nanoTime();
        AwsStandInServer aws = new AwsStandInServer("123456789012");
        aws.addKey(key, "secret");
        aws.addZone("eu-west-1", "eu-west-1a");
        aws.addVpc("eu-west-1", "vpc-f1", "vpc", "10.0.0.0/16");
        aws.addSubnet("eu-west-1", "subnet-f1", "vpc-f1", "eu-west-1a", "10.0.1.0/24");
        aws.addInstance("eu-west-1", "i-0f1r", name + "-vm", "t3.micro", "subnet-f1", null, null, 8);
        System.setProperty("aws.endpoint", aws.endpoint());
        AwsDiscoveryService service = ProgramInside.bean(AwsDiscoveryService.class);
        AwsDiscoveryItem di = ProgramInside.system(() -> service.create(new CreateAwsDiscoveryItemRequest().setName(name)
                .setType(AwsDiscoveryItem.TYPE.NORMAL).setRegions(List.of("eu-west-1")).setAccessKey(key).setSecretAccessKey("secret")));
        try {
            ProgramInside.system(() -> {
                // Synchronous, so the instance is stored before the lookup by name below.
                service.refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di).setAsync(false));
                return null;
            });
            // a backup of the instance (its recovery point is named after it)
            AwsPluginBackupObject pbo = new AwsPluginBackupObject();
            pbo.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
            AwsPluginSavepoint psp = new AwsPluginSavepoint();
            // The savepoint is placed in the object's list before backup is called with both.
            pbo.getSavepoints().add(psp);
            Savepoint sp = FileLevelRecoverySessionTest.backup(name, pbo, psp);
            String[] ids = ProgramInside.system(() -> {
                GenericResolver gr = ProgramInside.bean(GenericResolver.class);
                Ec2Instance instance = gr.getSingleByAttribute(Ec2Instance.class, null, "name", name + "-vm");
                // ids[0] is the backup object of the stored savepoint, the item the session opens;
                // ids[1] is the instance, which the session must name as its source.
                return new String[] {InventoryTypeService.toVid(ProgramInside.bean(BackupObjectService.class).getBackupObject(sp)),
                        InventoryTypeService.toVid(instance)};
            });
            RunningProgram c = RunningProgram.inside();
            // savepointId is a JSON number, so it is not quoted.
            String answer = c.rpc("ItemRecoveryManagement", "createSession", "{\"itemVid\":\"" + ids[0] + "\",\"savepointId\":" + sp.getId() + "}");
            JsonObject created = JsonParser.parseString(answer).getAsJsonObject().getAsJsonObject("result");
            assertTrue(created != null && created.has("sessionUuid"), answer);
            // String.valueOf on the JSON element yields its JSON text, quotes included, which
            // replace strips; a missing field reads as "null" and fails.
            assertEquals(name + "-vm", String.valueOf(created.get("sourceName")).replace("\"", ""), answer);
            assertEquals(ids[1], String.valueOf(created.get("sourceVid")).replace("\"", ""), answer);
            // The uuid is sent as a quoted JSON string; closing keeps the session from outliving
            // the test.
            c.rpc("ItemRecoveryManagement", "closeSession", "\"" + created.get("sessionUuid").getAsString() + "\"", "true");
        } finally {
            ProgramInside.system(() -> {
                service.remove(ProgramInside.bean(GenericResolver.class).get(AwsDiscoveryItem.class, di.getId()));
                return null;
            });
            System.clearProperty("aws.endpoint");
            aws.stop();
        }
    }
}
