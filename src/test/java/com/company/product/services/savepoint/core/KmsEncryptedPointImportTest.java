package com.company.product.services.savepoint.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginSavepoint;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;
import com.company.product.hypervisors.aws.discovery.core.AwsDiscoveryService;
import com.company.product.hypervisors.aws.discovery.core.call.CreateAwsDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.JobDtoConversionService;
import com.company.product.services.job.run.jobRunner.VmwareBehindLicenceRunTest;
import com.company.product.services.savepoint.core.model.Savepoint;

import standins.aws.AwsStandInServer;

/**
 * Behind the repository licence check: a backup whose hash AWS KMS wrapped, found by a repository's
 * refresh, opens without the password: its point keeps the hash that the account's KMS key unwraps; a point whose hash the
 * KMS refuses is recorded needing the password.
 */
class KmsEncryptedPointImportTest {

    @Test
    void aKmsEncryptedPointFoundByARefreshNeedsNoPassword() throws Exception {
        // The nanoTime suffix makes the discovery item, repository and object names unique to this
        // run, so tests that share the running program do not collide.
        String name = "kms" + System.nanoTime();
        AwsStandInServer aws = new AwsStandInServer("210987654321");
        aws.addKey("AKIA" + name, "secret");
        System.setProperty("aws.endpoint", aws.endpoint());
        try {
            ProgramInside.system(() -> ProgramInside.bean(AwsDiscoveryService.class).create(new CreateAwsDiscoveryItemRequest().setName(name)
                    .setType(AwsDiscoveryItem.TYPE.NORMAL).setRegions(List.of("eu-west-1")).setAccessKey("AKIA" + name).setSecretAccessKey("secret")));
            // the backup as a run with KMS encryption left it in the repository
            BackupRepository br = VmwareBehindLicenceRunTest.repository(name);
            // No plain hash is set in this test, so the hash asserted at the end can only come
            // from unwrapping kHash.
            BackupEncryptionInfo info = new BackupEncryptionInfo();
            info.setUseBackupEncryption(true);
            info.setSalt("c2FsdA==");
            info.setIv("aXY=");
            info.setCompressionFlag(0);
            info.setKHash(aws.kmsEncrypt("kms-key-1", "the-backup-hash"));
            info.setKmsUuid(base64("kms-key-1"));
            info.setAccountUuid(base64("210987654321"));
            info.setRegionUuid(base64("eu-west-1"));
            // The emulator reads and writes the repository's metadata directly, as a backup run
            // would, without going through the program's services.
            UniversalRepositoryServiceEmulator emulator = new UniversalRepositoryServiceEmulator(null, null, null);
            // The uuid and path are copied from the program's repository, so what updateRepo
            // writes is exactly what discover later finds.
            PluginBackupRepository pbr = new PluginBackupRepository().setUuid(br.getUuid()).setType("LOCAL").setPath(br.getPath());
            BackupEmulatorMetadata metadata = emulator.getMetadata(pbr).getOne();
            VmwarePluginBackupObject bo = new VmwarePluginBackupObject();
            bo.setUuid(UUID.randomUUID().toString());
            bo.setName(name + "-vm");
            bo.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
            VmwarePluginSavepoint sp = new VmwarePluginSavepoint().setVmIdentifier("vm-1");
            sp.setUuid(UUID.randomUUID().toString()).setName(bo.getName()).setCreated(DateTime.now().minusHours(1))
                    .setType(RepositoryConstants.SAVEPOINT_TYPE.FULL).setConsumedSize(1000L);
            // The encryption info is embedded as JSON under "backupEncryptionInfo" in the point's
            // source item metadata, serialized with the shared Gson instance; this is the only
            // place the refresh can read it from.
            sp.setSourceItemMetadata(("{\"backupEncryptionInfo\":" + com.company.product.utils.serialization.SerializationUtils.getSharedGsonInstance().toJson(info) + "}").getBytes(StandardCharsets.UTF_8));
            bo.getSavepoints().add(sp);
            metadata.addOrUpdateObject(bo);
            // If updateRepo failed, discover would find no object and the get(0) calls below would
            // throw instead of reporting the real cause.
            assertTrue(emulator.updateRepo(pbr, metadata).isSuccess());

            // The repository is reloaded by id from the resolver rather than reusing br, so
            // discover and the lookups work on the program's stored copy inside one system
            // context.
            BackupEncryptionInfo found = ProgramInside.system(() -> {
                ProgramInside.bean(BackupService.class).discover(new DiscoverBackupRepositoryRequest()
                        .setBr(ProgramInside.bean(GenericResolver.class).get(BackupRepository.class, br.getId())));
                // get(0) relies on this repository holding only the one backup object this test
                // wrote.
                BackupObject stored = ProgramInside.bean(BackupObjectService.class).getByRepository(
                        ProgramInside.bean(GenericResolver.class).get(BackupRepository.class, br.getId())).get(0);
                Savepoint point = ProgramInside.bean(BackupObjectService.class).getSavepoints(stored).get(0);
                // The second argument is null, so no password is supplied; needPassword false
                // together with the plaintext hash means the KMS alone opened the point.
                return ProgramInside.bean(SavepointEncryptionOptionsService.class).getSavepointEncryptionInfo(point, null);
            });
            assertFalse(found.isNeedPassword());
            assertEquals("the-backup-hash", found.getHash());
        } finally {
            System.clearProperty("aws.endpoint");
            aws.stop();
        }
    }

    /**
     * A point whose wrapped hash the KMS refuses is recorded beside the opened one, needing the password.
     */
    @Test
    void aPointTheKmsRefusesIsRecordedNeedingThePassword() throws Exception {
        // A different prefix and account number from the first test keep the two tests' accounts
        // and discovery items apart.
        String name = "kmsno" + System.nanoTime();
        AwsStandInServer aws = new AwsStandInServer("210987654322");
        aws.addKey("AKIA" + name, "secret");
        System.setProperty("aws.endpoint", aws.endpoint());
        try {
            ProgramInside.system(() -> ProgramInside.bean(AwsDiscoveryService.class).create(new CreateAwsDiscoveryItemRequest().setName(name)
                    .setType(AwsDiscoveryItem.TYPE.NORMAL).setRegions(List.of("eu-west-1")).setAccessKey("AKIA" + name).setSecretAccessKey("secret")));
            BackupRepository br = VmwareBehindLicenceRunTest.repository(name);
            UniversalRepositoryServiceEmulator emulator = new UniversalRepositoryServiceEmulator(null, null, null);
            PluginBackupRepository pbr = new PluginBackupRepository().setUuid(br.getUuid()).setType("LOCAL").setPath(br.getPath());
            BackupEmulatorMetadata metadata = emulator.getMetadata(pbr).getOne();
            VmwarePluginBackupObject bo = new VmwarePluginBackupObject();
            bo.setUuid(UUID.randomUUID().toString());
            bo.setName(name + "-vm");
            bo.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
            // as a run writes it: the password's hash and that hash wrapped by the account's KMS key (for the newer point a
            // ciphertext that the KMS refuses)
            for (String kHash : new String[] {aws.kmsEncrypt("kms-key-1", "the-backup-hash"), base64("not-wrapped-by-this-kms")}) {
                BackupEncryptionInfo info = new BackupEncryptionInfo();
                info.setUseBackupEncryption(true);
                // Both points also carry the plain hash, so the test shows that a refused kHash
                // still leaves the point needing the password despite the hash being present.
                info.setHash("the-backup-hash");
                info.setSalt("c2FsdA==");
                info.setIv("aXY=");
                info.setCompressionFlag(0);
                info.setKHash(kHash);
                info.setKmsUuid(base64("kms-key-1"));
                info.setAccountUuid(base64("210987654322"));
                info.setRegionUuid(base64("eu-west-1"));
                VmwarePluginSavepoint sp = new VmwarePluginSavepoint().setVmIdentifier("vm-1");
                // minusHours(3 - size) dates the first point 3 hours ago and the second 2 hours
                // ago, so sorting by creation below puts the KMS-wrapped point first.
                sp.setUuid(UUID.randomUUID().toString()).setName(bo.getName()).setCreated(DateTime.now().minusHours(3 - bo.getSavepoints().size()))
                        .setType(RepositoryConstants.SAVEPOINT_TYPE.FULL).setConsumedSize(1000L);
                sp.setSourceItemMetadata(("{\"backupEncryptionInfo\":" + com.company.product.utils.serialization.SerializationUtils.getSharedGsonInstance().toJson(info) + "}").getBytes(StandardCharsets.UTF_8));
                bo.getSavepoints().add(sp);
            }
            metadata.addOrUpdateObject(bo);
            assertTrue(emulator.updateRepo(pbr, metadata).isSuccess());

            List<Boolean> needPassword = ProgramInside.system(() -> {
                ProgramInside.bean(BackupService.class).discover(new DiscoverBackupRepositoryRequest()
                        .setBr(ProgramInside.bean(GenericResolver.class).get(BackupRepository.class, br.getId())));
                BackupObject stored = ProgramInside.bean(BackupObjectService.class).getByRepository(
                        ProgramInside.bean(GenericResolver.class).get(BackupRepository.class, br.getId())).get(0);
                List<Boolean> needs = new java.util.ArrayList<>();
                // The points are sorted oldest first so the result order matches the loop above;
                // the expected list then reads [wrapped point, refused point].
                for (Savepoint point : ProgramInside.bean(BackupObjectService.class).getSavepoints(stored).stream()
                        .sorted((a, b) -> a.getCreated().compareTo(b.getCreated())).toList()) {
                    needs.add(ProgramInside.bean(SavepointEncryptionOptionsService.class).getSavepointEncryptionInfo(point, null).isNeedPassword());
                }
                return needs;
            });
            // The wrapped point opens without a password (false); the refused point is recorded
            // needing one (true).
            assertEquals(List.of(false, true), needPassword);
        } finally {
            System.clearProperty("aws.endpoint");
            aws.stop();
        }
    }

    /**
     * The point of an encrypted backup that a refresh found is shown encrypted, as is its encryption state.
     */
    @Test
    void anEncryptedPointIsShownEncrypted() throws Exception {
        String name = "encdto" + System.nanoTime();
        BackupRepository br = VmwareBehindLicenceRunTest.repository(name);
        BackupEncryptionInfo info = new BackupEncryptionInfo();
        info.setUseBackupEncryption(true);
        info.setHash("the-backup-hash");
        info.setSalt("c2FsdA==");
        info.setIv("aXY=");
        info.setCompressionFlag(0);
        UniversalRepositoryServiceEmulator emulator = new UniversalRepositoryServiceEmulator(null, null, null);
        PluginBackupRepository pbr = new PluginBackupRepository().setUuid(br.getUuid()).setType("LOCAL").setPath(br.getPath());
        BackupEmulatorMetadata metadata = emulator.getMetadata(pbr).getOne();
        VmwarePluginBackupObject bo = new VmwarePluginBackupObject();
        bo.setUuid(UUID.randomUUID().toString());
        bo.setName(name + "-vm");
        bo.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
        VmwarePluginSavepoint sp = new VmwarePluginSavepoint().setVmIdentifier("vm-1");
        sp.setUuid(UUID.randomUUID().toString()).setName(bo.getName()).setCreated(DateTime.now().minusHours(1))
                .setType(RepositoryConstants.SAVEPOINT_TYPE.FULL).setConsumedSize(1000L);
        sp.setSourceItemMetadata(("{\"backupEncryptionInfo\":" + com.company.product.utils.serialization.SerializationUtils.getSharedGsonInstance().toJson(info) + "}").getBytes(StandardCharsets.UTF_8));
        bo.getSavepoints().add(sp);
        metadata.addOrUpdateObject(bo);
        assertTrue(emulator.updateRepo(pbr, metadata).isSuccess());

        SavepointDto dto = ProgramInside.system(() -> {
            ProgramInside.bean(BackupService.class).discover(new DiscoverBackupRepositoryRequest()
                    .setBr(ProgramInside.bean(GenericResolver.class).get(BackupRepository.class, br.getId())));
            BackupObject stored = ProgramInside.bean(BackupObjectService.class).getByRepository(
                    ProgramInside.bean(GenericResolver.class).get(BackupRepository.class, br.getId())).get(0);
            Savepoint point = ProgramInside.bean(BackupObjectService.class).getSavepoints(stored).get(0);
            // The DTO is built from the stored point after the refresh, so the assertions check
            // that the encryption info written above reaches both the encryption state and the
            // encrypted flag a client sees.
            return ProgramInside.bean(JobDtoConversionService.class).create(point, true, DateTime.now(), DateTime.now(), null);
        });
        assertEquals(SavepointDto.ENCRYPTION_STATE.ENCRYPTED, dto.getEncryptionState());
        assertTrue(dto.isEncrypted());
    }

    /**
     * Encodes the UTF-8 bytes as standard base64 with padding; it is used for the key id, account
     * and region fields, and in the second test for the ciphertext the KMS refuses.
     */
    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
