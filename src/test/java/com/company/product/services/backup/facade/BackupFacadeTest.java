package com.company.product.services.backup.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProgram;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Repository, backup and recovery point operations as the program runs them without a licence and without a transporter
 * (none can be added unlicensed): creating a repository or a federated one is refused for want of a licence, adding an
 * existing one or importing it is refused without a transporter and leaves no repository behind, the backup and
 * recovery point lists answer, the operations on a repository, backup or recovery point that does not exist are
 * refused.
 */
class BackupFacadeTest {

    private static JsonObject call(RunningProgram p, String action, String method, String... args) throws Exception {
        return JsonParser.parseString(p.rpc(action, method, args)).getAsJsonObject();
    }

    private static String error(RunningProgram p, String method, String... args) throws Exception {
        JsonObject r = call(p, "BackupManagement", method, args);
        assertEquals("exception", r.get("type").getAsString(), r.toString());
        return r.get("message").getAsString();
    }

    @Test
    void repositoriesNeedALicenceAndATransporter() throws Exception {
        RunningProgram p = RunningProgram.shared();
        String name = "bft-" + System.nanoTime();
        Path folder = Files.createDirectories(p.dir().resolve(name));
        String local = "{\"name\":\"" + name + "\",\"type\":\"LOCAL\",\"path\":\"" + folder.toString().replace("\\", "\\\\")
                + "\",\"dataStorageType\":\"FOREVER_INCREMENTAL\",\"encryption\":false}";

        assertEquals("Access Denied", error(p, "create", local));
        assertEquals("Access Denied", error(p, "createFederatedRepository",
                "{\"name\":\"" + name + "-f\",\"type\":\"FEDERATED\",\"encryption\":false}"));
        assertEquals("Error empty value", error(p, "open", local));
        JsonObject begin = call(p, "BackupImportManagement", "beginImport", local);
        assertEquals("exception", begin.get("type").getAsString(), begin.toString());
        assertFalse(p.rpc("BackupManagement", "getBackupRepositories", "{\"start\":0,\"limit\":500}").contains(name));

        // an import session that does not exist: no state, a decision is refused, a cancel does nothing
        assertTrue(p.rpc("BackupImportManagement", "getImportState", "\"" + name + "\"").contains("\"result\":null"));
        assertTrue(call(p, "BackupImportManagement", "completeImport", "\"" + name + "\"", "\"KEEP_FOREVER\"")
                .get("message").getAsString().contains(name));
        assertTrue(p.rpc("BackupImportManagement", "cancelImport", "\"" + name + "\"").contains("\"result\":null"));

        // no job depends on a repository that is not there
        assertTrue(p.rpc("BackupManagement", "getAffectedJobs", "[\"" + name + "\"]").contains("\"canProceed\":true"));
        assertEquals("Error empty value", error(p, "getAffectedJobs", "[]"));
    }

    @Test
    void refusesOperationsOnMissingRepositoriesBackupsAndRecoveryPoints() throws Exception {
        RunningProgram p = RunningProgram.shared();
        assertTrue(p.rpc("BackupManagement", "getBackupObjects",
                "{\"filter\":{\"criteria\":[{\"name\":\"NAME\",\"type\":\"LIKE\",\"value\":\"bft-\"}],\"sort\":\"NAME\"}}")
                .contains("\"result\":{\"items\":[],\"total\":0}"));
        assertTrue(p.rpc("BackupManagement", "listSavepoints", "{\"filter\":{\"criteria\":[{\"name\":\"BO_ID\","
                + "\"type\":\"EQ\",\"value\":\"-7\"}],\"sort\":\"encryption\"}}").contains("\"result\":{\"items\":[],\"total\":0}"));

        long id = 987654321L;
        for (String method : new String[] {"attach", "detach", "refresh", "getBackupRepository", "getBackupObject",
                "removeBackupObject", "stopMaintenance", "canStartBackupObjectVerification"}) {
            assertEquals("No item", error(p, method, String.valueOf(id)), method);
        }
        assertEquals("No item", error(p, "remove", String.valueOf(id), "true"));
        assertEquals("No item", error(p, "removeBackupObjectSavepoint", String.valueOf(id), String.valueOf(id)));
        assertEquals("No item", error(p, "startMaintenance", "{\"id\":" + id + ",\"selfHealing\":true}"));
        assertEquals("No item", error(p, "repair", "{\"repositoryId\":" + id + "}"));
        assertEquals("No item", error(p, "migrateFederatedRepositoryMember", String.valueOf(id), String.valueOf(id)));
        assertEquals("No item", error(p, "update", "{\"id\":" + id + ",\"name\":\"x\",\"type\":\"LOCAL\",\"encryption\":false}"));
        assertEquals("No item", error(p, "updateSavepointInfo", "{\"savePointId\":" + id + ",\"description\":\"x\"}"));
        assertEquals("Error valid vid", error(p, "getSavepoints", "\"no-vid\""));
        // a recovery point that is not there is skipped, not unlocked
        assertTrue(p.rpc("BackupManagement", "providePasswordEncryptedSavepoint",
                "{\"savepointIds\":[" + id + "],\"passwordId\":1}").contains("\"result\":[]"));
    }
}
